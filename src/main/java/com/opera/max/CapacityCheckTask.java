/*
 * Runs one capacity check off the main thread. The request goes to path /fra on the configured
 * server host, using that same host and port as an HTTP proxy. The response code and headers are
 * mapped to a CapacityResult, and the call is padded to last at least 2.5 seconds. Back on the
 * main thread, onPostExecute updates the shared capacity preferences and the check alarm for OK or
 * queued results, then hands the result to the listener. A cleared listener suppresses both the
 * bookkeeping and the callback.
 */
package com.opera.max;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.opera.max.vpn.BoostConfig;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

final class CapacityCheckTask extends AsyncTask<Void, Void, CapacityResult> {
	private CapacityCallback listener;
	private final Context appContext;
	private final String host;
	private final int port;
	private final String installId;

	public CapacityCheckTask(Context context) {
		appContext = context.getApplicationContext();
		BoostConfig.init(context);
		final BoostConfig config = BoostConfig.getInstance();
		host = config.server.getHost();
		port = config.server.getPort();
		// Host, port and client id are read once here, so the request uses the config as it stood
		// at construction.
		installId = config.clientId;
	}

	private CapacityResult fetchCapacityStatus() {
		long startTime = System.currentTimeMillis();

		// This is the default outcome. Any response code other than 200 or 503, a 503 without
		// usable headers, or any exception keeps this network-error result.
		CapacityResult result = CapacityResult.NETWORK_ERROR_RESULT;
		HttpURLConnection connection = null;

		try {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
			connection = (HttpURLConnection) new URL("http://" + host + "/fra").openConnection(proxy);
			connection.setRequestProperty("x-opera-id", installId);
			try {
				connection.setRequestProperty("Connection", "close");
			} catch (Exception e) {
				(new Object[1])[0] = "Failed to set Connection: close";
			}

			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				result = CapacityResult.OK_RESULT;
				break;
			case HttpURLConnection.HTTP_UNAVAILABLE:
				String value = connection.getHeaderField("X-Opera-Info");
				if (value != null && value.contains("e=3")) {
					result = CapacityResult.GEO_IP_BLOCKED_RESULT;
					break;
				}

				value = connection.getHeaderField("X-Opera-Install-Ticket");
				if (value != null) {
					String[] parts = value.split("/");
					if (parts != null && parts.length == 2) {
						// A ticket such as 12/40 yields position 12 of 40. Non-numeric parts
						// throw, and the outer catch then keeps the network-error result.
						int queuePosition = Integer.parseInt(parts[0]);
						int queueLength = Integer.parseInt(parts[1]);
						result = new QueueCapacityResult(queuePosition, queueLength);
					}
				}
				break;
			}

			(new Object[1])[0] = result.toString();
		} catch (Exception e) {
			(new Object[1])[0] = e.getMessage();
		}

		if (connection != null) {
			connection.disconnect();
		}

		long minimumCheckDuration = 2500;

		long currentTime = System.currentTimeMillis();
		// Time left to reach the 2500 ms minimum: a request taking 800 ms sleeps 1700 ms, while
		// one taking 3000 ms gives -500 and does not sleep.
		long millis = minimumCheckDuration - (currentTime - startTime);

		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (Exception e) {
			}
		}

		return result;
	}

	public final void setListener(CapacityCallback listener) {
		this.listener = listener;
	}

	@Override
	protected CapacityResult doInBackground(Void... params) {
		return fetchCapacityStatus();
	}

	@Override
	protected void onPostExecute(CapacityResult result) {
		if (listener != null) {
			switch (result.getCode()) {
			case OK:
				Context context = appContext;

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				am.cancel(ServerCapacity.getCheckerPendingIntent(context));

				SharedPreferences.Editor editor = appContext.getApplicationContext()
						.getSharedPreferences("com.opera.boost.frs", Context.MODE_PRIVATE).edit();
				editor.putBoolean("capacity.server.allowed", true);
				editor.apply();
				break;
			case REACHED_CAPACITY:
				SharedPreferences prefs = appContext.getSharedPreferences("com.opera.boost.frs", Context.MODE_PRIVATE);

				int lastQueuePosition = prefs.getInt("capacity.server.queue.position", -1);
				QueueCapacityResult queueResult = (QueueCapacityResult) result;

				// Marked as advanced only when a positive position was stored and the new one is
				// lower, for example stored 50 and now 30.
				if (lastQueuePosition > 0 && lastQueuePosition > queueResult.getQueuePosition()) {
					queueResult.advanced = true;
				}

				// Keeps the lowest position seen: stored 30 and now 50 leaves 30. With nothing
				// stored (-1), the first position is saved without counting as advanced.
				if (lastQueuePosition == -1 || lastQueuePosition > queueResult.getQueuePosition()) {
					prefs.edit().putInt("capacity.server.queue.position", queueResult.getQueuePosition()).apply();
				}

				ServerCapacity.scheduleNextCheck(appContext);

				break;
			default:
				break;
			}

			listener.onResult(result);
		}
	}
}
