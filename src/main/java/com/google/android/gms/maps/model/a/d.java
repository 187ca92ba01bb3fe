/*
 * Declares a binder interface of seven methods, each returning a c and able to throw
 * RemoteException. They take nothing, a float, an int, a Bitmap, or a String; three take a String.
 */
package com.google.android.gms.maps.model.a;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.a.c;

public abstract interface d
  extends IInterface
{
  public abstract c a()
    throws RemoteException;
  
  public abstract c a(float value)
    throws RemoteException;
  
  public abstract c a(int value)
    throws RemoteException;
  
  public abstract c a(Bitmap bitmap)
    throws RemoteException;
  
  public abstract c a(String name)
    throws RemoteException;
  
  public abstract c b(String name)
    throws RemoteException;
  
  public abstract c c(String name)
    throws RemoteException;
}
