/*
 * Turns incoming binder transactions into calls on the interface d and leaves the method bodies to
 * subclasses. The static a(IBinder) gives callers a d for any binder. For each numbered code,
 * onTransact checks the descriptor and reads the arguments in the order the caller wrote them. It
 * then calls the matching method of d and writes back the resulting c as a strong binder.
 */
package com.google.android.gms.maps.model.a;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.a.c;

public abstract class e
  extends Binder
  implements d
{
  /**
   * Returns null for a null binder. If the binder lives in this process and its local interface is
   * a d, that object is used directly; otherwise the binder is passed to a new f.
   */
  public static d a(IBinder binder)
  {
    d delegate;
    if (binder == null) {
      delegate = null;
    } else {
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      if ((localInterface != null) && ((localInterface instanceof d))) {
        delegate = (d)localInterface;
      } else {
        delegate = new f(binder);
      }
    }
    return delegate;
  }
  
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled;
    c result;
    switch (code)
    {
    // Codes map to methods as follows: 1 to a(int), 2 to a(String), 3 to b(String), 4 to a(), 5 to
    // a(float), 6 to a(Bitmap) and 7 to c(String).
    case 1: 
      // enforceInterface throws when the parcel was not written for this descriptor, so no
      // argument is read from a foreign parcel.
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      result = a(data.readInt());
      reply.writeNoException();
      // A null result is written as a null binder, so the caller receives null rather than an
      // error.
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    case 2: 
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      result = a(data.readString());
      reply.writeNoException();
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    case 3: 
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      result = b(data.readString());
      reply.writeNoException();
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    case 4: 
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      result = a();
      reply.writeNoException();
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    case 5: 
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      result = a(data.readFloat());
      reply.writeNoException();
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    case 6: 
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      // The Bitmap comes after an int flag: zero means null, and any other value means a Bitmap
      // parcel follows.
      result = a(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
      reply.writeNoException();
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    case 7: 
      data.enforceInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      result = c(data.readString());
      reply.writeNoException();
      reply.writeStrongBinder(result != null ? result.asBinder() : null);
      handled = true;
      break;
    // This value equals IBinder.INTERFACE_TRANSACTION; the reply is only the descriptor, and no
    // interface check is made.
    case 1598968902: 
      reply.writeString("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      handled = true;
      break;
    default: 
      // Any other code gets Binder's own handling.
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
