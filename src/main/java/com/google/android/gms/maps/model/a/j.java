/*
 * Declares a binder interface of 21 methods, each able to throw RemoteException. Ten return
 * nothing and take nothing, one float, two floats, a c, a LatLng, a LatLngBounds or a boolean. The
 * other eleven return a String, a LatLng, a LatLngBounds, a boolean, an int or a float, and all
 * but a(j) take no argument.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.a.c;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public abstract interface j
  extends IInterface
{
  public abstract void a()
    throws RemoteException;
  
  public abstract void a(float value)
    throws RemoteException;
  
  /**
   * The only method taking two values; both are floats and are passed in this order.
   */
  public abstract void a(float first, float second)
    throws RemoteException;
  
  public abstract void a(c wrapper)
    throws RemoteException;
  
  public abstract void a(LatLng position)
    throws RemoteException;
  
  public abstract void a(LatLngBounds bounds)
    throws RemoteException;
  
  public abstract void a(boolean flag)
    throws RemoteException;
  
  /**
   * Takes another j and returns a boolean; it is the only method whose argument is this same
   * interface.
   */
  public abstract boolean a(j other)
    throws RemoteException;
  
  public abstract String b()
    throws RemoteException;
  
  public abstract void b(float value)
    throws RemoteException;
  
  public abstract LatLng c()
    throws RemoteException;
  
  public abstract void c(float value)
    throws RemoteException;
  
  public abstract float d()
    throws RemoteException;
  
  public abstract void d(float value)
    throws RemoteException;
  
  public abstract float e()
    throws RemoteException;
  
  public abstract LatLngBounds f()
    throws RemoteException;
  
  public abstract float g()
    throws RemoteException;
  
  public abstract float h()
    throws RemoteException;
  
  public abstract boolean i()
    throws RemoteException;
  
  public abstract float j()
    throws RemoteException;
  
  public abstract int k()
    throws RemoteException;
}
