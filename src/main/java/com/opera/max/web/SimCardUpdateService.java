/*
 * Started service that reads the SIM card id and passes it to InteropBridge. While SimCardUtils
 * returns -1, it retries every 3 s through a Handler on the main thread. Any other result ends the
 * service, and -2 ends it without passing on an id.
 */
package com.opera.max.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.util.SimCardUtils;

public class SimCardUpdateService extends Service {
	private class SimCardRetryTask implements Runnable {

		@Override
		public void run() {
			int cardResult = SimCardUtils.getSimCardId(SimCardUpdateService.this);
			if (cardResult == -1) {
				// Removing before posting keeps a single retry queued, even when a new start has
				// posted one too.
				handler.removeCallbacks(this);
				handler.postDelayed(this, 3000);
			}
			else {
				if (cardResult != -2) {
					handler.removeCallbacks(this);
					InteropBridge.setSimCardId(cardResult);
				}
				stopSelf();
			}
		}
	}

	private final Handler handler;

	private final SimCardRetryTask retryTask;

	public SimCardUpdateService() {
		handler = new Handler();
		retryTask = new SimCardRetryTask();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		int cardResult = SimCardUtils.getSimCardId(this);
		if (cardResult == -1) {
			handler.removeCallbacks(retryTask);
			handler.postDelayed(retryTask, 3000);
		}
		else {
			if (cardResult != -2) {
				handler.removeCallbacks(retryTask);
				InteropBridge.setSimCardId(cardResult);
			}
			stopSelf();
		}
		return 2;
	}
}
