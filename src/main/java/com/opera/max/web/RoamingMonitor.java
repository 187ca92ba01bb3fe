/*
 * Process-wide singleton that tracks roaming from telephony service-state callbacks. On a change
 * of state it first passes the current network to WebTrafficManager's network-state object. It
 * then posts onRoamingChanged to each registered listener on the thread that registered it.
 * roamingState is volatile so other threads can read it without locking, and the listener list is
 * guarded by its own monitor.
 */
package com.opera.max.web;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RoamingMonitor {

	private static RoamingMonitor instance;

	final List listeners = new ArrayList();
	final Context appContext;
	final ConnectivityMonitor connectivityMonitor;
	private final TelephonyManager telephonyManager;
	/**
	 * Stays ROAMING_UNKNOWN until the first service-state callback arrives.
	 */
	volatile RoamingState2 roamingState = RoamingState2.ROAMING_UNKNOWN;

	private RoamingMonitor(final Context context) {
		this.appContext = context.getApplicationContext();
		this.connectivityMonitor = ConnectivityMonitor.getInstance(context);
		// The telephony listener is registered in the constructor, so monitoring begins with the
		// first getInstance() call.
		this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		telephonyManager.listen(new PhoneStateListener() {

			@Override
			public final void onServiceStateChanged(ServiceState serviceState) {
				boolean changed = false;
				RoamingState2 newState;

				// Roaming is only known while in service; any other service state, such as out of
				// service, maps to ROAMING_UNKNOWN.
				if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
					if (serviceState.getRoaming()) {
						newState = RoamingState2.ROAMING_YES;
					} else {
						newState = RoamingState2.ROAMING_NO;
					}
				} else {
					newState = RoamingState2.ROAMING_UNKNOWN;
				}

				if (roamingState != newState) {
					roamingState = newState;
					changed = true;
				}

				if (changed) {
					// The network-state object is informed of the current network before any
					// listener is notified.
					WebTrafficManager.getOrCreate(appContext).getNetworkState().onNetworkChanged(connectivityMonitor.activeNetwork);

					synchronized (listeners) {
						for (final ListenerHolder holder2 : (List<ListenerHolder>)listeners) {
							// Each callback is posted to its listener's own Handler, so it runs
							// later on the registering thread, outside the lock on listeners.
							holder2.handler.post(new Runnable() {

								@Override
								public final void run() {
									holder2.listener.onRoamingChanged();
								}

							});
						}
					}
				}

			}
		}
		, PhoneStateListener.LISTEN_SERVICE_STATE)
		;
	}

	/**
	 * Created on the first call only; later calls ignore their context argument.
	 */
	public static synchronized RoamingMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new RoamingMonitor(context);
		}

		return instance;
	}

	/**
	 * Adding the same listener twice creates two holders, so it is called twice. removeListener()
	 * drops only the first matching holder.
	 */
	public final void addListener(RoamingListener listener) {
		synchronized (listeners) {
			listeners.add(new ListenerHolder(listener));
		}
	}

	public final void removeListener(RoamingListener listener) {
		synchronized (listeners) {
			Iterator iterator = listeners.iterator();

			while (iterator.hasNext()) {
				if (((ListenerHolder)iterator.next()).listener == listener) {
					iterator.remove();
					break;
				}
			}

		}
	}

}
