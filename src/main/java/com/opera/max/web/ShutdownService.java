/*
 * Bound service that tells clients, through their reply Messengers, when the app's services have
 * shut down. The first what=1 registration adds a ShutdownListener to ShutdownCoordinator. If no
 * services are pending it replies success at once; otherwise it starts a 10 s timeout that replies
 * failure. onServicesShutdown replies success. Every reply clears the client list and unregisters,
 * so the next registration starts the process over.
 */
package com.opera.max.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShutdownService extends Service implements ShutdownCallback {
	private final Messenger messenger = new Messenger(new ShutdownHandler(this));
	private List clients;
	private final Handler handler = new Handler();
	private final Runnable timeoutRunnable = new ShutdownTimeoutRunnable(this);
	private boolean started;
	private boolean timeoutPending;

	public ShutdownService() {
		clients = new ArrayList();
	}

	static void notifyShutdownTimedOut(ShutdownService service) {
		service.notifyClientsAndStop(false);
	}

	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public void onCreate() {}

	public void onDestroy() {
		clients.clear();
		unregisterAndReset();
	}

	public final void handleClientMessage(Message message) {
		switch (message.what) {
			case 1 :
				// Clients that register after the start are added too, so they get the same final
				// reply.
				clients.add(message.replyTo);
				if (!started) {
					started = true;
					ShutdownCoordinator coordinator = ShutdownCoordinator.getInstance(this);
					coordinator.listeners.add(new ShutdownListener(this));
					if (coordinator.hasPendingServices()) {
						// Any earlier timeout is removed before posting, so at most one timeout is
						// pending.
						cancelTimeout();
						handler.postDelayed(timeoutRunnable, 10000L);
						timeoutPending = true;
					}
					else {
						notifyClientsAndStop(true);
					}
				}
				break;
			case 2 :
				// A what=2 message removes the sender's reply Messenger; when the last client
				// leaves, the timeout is cancelled and the service unregisters.
				clients.remove(message.replyTo);
				if (clients.isEmpty()) unregisterAndReset();
				break;
			default:
				break;
		}
	}

	@Override
	public final void onServicesShutdown() {
		notifyClientsAndStop(true);
	}

	private void notifyClientsAndStop(boolean success) {
		for (Iterator itr = clients.iterator(); itr.hasNext();) {
			// arg1 is 0 for success and -1 for failure; a client whose send fails is skipped.
			Message message = Message.obtain(null, 1, success ? 0 : -1, 0);
			try {
				((Messenger) itr.next()).send(message);
			}
			catch (RemoteException exception) {}
		}

		clients.clear();
		unregisterAndReset();
	}

	private void unregisterAndReset() {
		cancelTimeout();
		ShutdownCoordinator.getInstance(this).listeners.cancelByToken(this);
		started = false;
	}

	private void cancelTimeout() {
		if (timeoutPending) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutPending = false;
		}
	}
}
