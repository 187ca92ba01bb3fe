package com.opera.max.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.opera.max.util.DelayedTask;

/**
 * Asks ShutdownService (what=1 with a replyTo) to stop the app's services and reports the reply
 * (arg1 0 = stopped) to the callback; the watchdog reports a failure when no reply comes.
 */
final class MigrationShutdownHelper {
	/**
	 * The service has 15 seconds to answer before a failure is reported.
	 */
	private static final long WATCHDOG_TIMEOUT = 15000L;

	final Context context;
	final MigrationCallback callback;
	boolean bound;
	Messenger serviceMessenger;
	final Messenger replyMessenger;
	final DelayedTask watchdog;

	final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			// Each connection, a reconnect included, sends a new request.
			requestShutdown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The messenger is dropped when the service goes away; with no reply, the watchdog
			// then reports the failure.
			serviceMessenger = null;
		}
	};

	MigrationShutdownHelper(Context context, MigrationCallback callback) {
		this.context = context;
		this.callback = callback;
		// The no-argument Handler uses the looper of the thread making this helper, so replies and
		// callbacks arrive there.
		this.replyMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Cancelling first keeps the watchdog from reporting a second, false result
					// after the reply.
					watchdog.cancel();
					// arg1 0 means stopped; any other value is a failure.
					MigrationShutdownHelper.this.callback.onServicesShutdown(msg.arg1 == 0);
				}
			}
		});
		this.watchdog = new DelayedTask() {
			@Override
			protected void execute() {
				MigrationShutdownHelper.this.callback.onServicesShutdown(false);
			}
		};
	}

	/**
	 * Does nothing until the service is connected; the connection asks once it is.
	 */
	final void requestShutdown() {
		if (serviceMessenger != null) {
			Message message = Message.obtain(null, 1);
			message.replyTo = replyMessenger;
			try {
				serviceMessenger.send(message);
				// The watchdog is armed only after a successful send; a failed send reports at
				// once.
				watchdog.schedule(WATCHDOG_TIMEOUT);
			} catch (RemoteException e) {
				callback.onServicesShutdown(false);
			}
		}
	}

	final void unbind() {
		context.unbindService(connection);
		bound = false;
		serviceMessenger = null;
	}
}
