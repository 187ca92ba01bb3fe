/*
 * Builds a one-off diagnostics report in the cache file "diagnostics" as an AsyncTask.
 * onPreExecute, on the UI thread, asks the interop client (if there is one) to write its own dump
 * to "diagnostics_native" and records this in hasNative. doInBackground then writes app state,
 * 30-day cellular usage per app, device and network details and the /proc/net tables through a
 * BlowfishCipherHelper-wrapped stream, and appends the native dump last. Any exception while
 * writing deletes the output file, and onPostExecute then marks the task finished and calls the
 * callback.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.opera.max.interop.bridge.InteropListener;
import com.opera.max.interop.service.ServiceControl;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.IntSettingKey;
import com.opera.max.ui.v2.MasterNotificationManager;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppEntry;
import com.opera.max.web.CarrierType;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebTrafficManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public final class DiagnosticsTask extends AsyncTask {
	private final Context context;
	private final ActionCallback callback;
	/**
	 * Opened only in collectDiagnostics; every write helper below uses it, so they can run only
	 * from there.
	 */
	private OutputStreamWriter writer;
	/**
	 * Becomes true only in onPostExecute, after the report file has been fully written or deleted.
	 */
	private boolean finished;
	/**
	 * Set in onPreExecute, which AsyncTask runs before doInBackground, so collectDiagnostics sees
	 * the final value.
	 */
	private boolean hasNative;

	public DiagnosticsTask(final Context context, final ActionCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	private void writeSection(String section) throws IOException {
		writer.write("\n### " + section + " ###\n");
	}

	/**
	 * A null value prints as the text "null"; for example, an unset proxy gives "proxy;null:null".
	 */
	private void writeLine(String key, String value) throws IOException {
		writer.write(key + ";" + value + "\n");
	}

	/**
	 * With usage the line is "flags;package;sent;received;overhead;excessSent;percent%"; without a
	 * record it ends right after the semicolon that follows the package name.
	 */
	private void writeAppLine(String flags, String packageName,
		TrafficCounter usage) throws IOException {
		writer.write(flags + ";" + packageName + ";");
		if (usage != null) {
			writer.write(usage.getSent() + ";" + usage.getReceived() + ";" +
				usage.getOverhead() + ";" + usage.getExcessSent() + ";" +
				usage.getPercent() + "%\n");
		} else {
			writer.write("\n");
		}
	}

	/**
	 * A missing file is ignored, which leaves its section header with nothing under it. Any other
	 * IOException propagates and aborts the whole report.
	 */
	private void copyFile(String infile) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(infile));
			String line = reader.readLine();
			while (line != null) {
				writer.write(line + "\n");
				line = reader.readLine();
			}
		} catch (FileNotFoundException ignore) {
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

	private void writeDataUsage() throws IOException {
		writeSection("data (uid/package original/received/sent/free/savings)");
		// The window is the last 2592000000 ms (30 × 86400000 ms) ending now, and only cellular
		// traffic is counted.
		TimeRange monthlySlot = new TimeRange(TimeRange.now() - 2592000000L,
				2592000000L);
		TrafficSelector selectMobile = TrafficSelector.forHosts(new CarrierType[] { CarrierType.CARRIER_CELLULAR });
		WebTrafficManager manager = WebTrafficManager.getOrCreate(context);
		writeAppLine("", "total", manager.requestApplicationUsage(monthlySlot,
				selectMobile, null).detach());
		ApplicationManager applications = ApplicationManager.getInstance(context);
		Set<AppEntry> registeredApps = applications.getApps(3);
		UidTrafficStore apps = manager.requestUsage(monthlySlot,
				selectMobile, null);
		for (AppEntry app : registeredApps) {
			// When find yields null for an app with no cellular traffic, writeAppLine prints only
			// the flags and the package name.
			writeAppLine(String.valueOf(app.getFlags()), app.getPackageName(),
					apps.find(app.getUid()));
		}
	}

	/**
	 * Up interfaces get one line per address and down ones a single "down" line. A null
	 * enumeration or a SocketException ends the section early without failing the report.
	 */
	private void writeInterfaces() throws IOException {
		writeSection("interfaces");
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			if (nics == null) return;
			while (nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				String name = nic.getName();
				if (nic.isUp()) {
					List<InterfaceAddress> addresses = nic.getInterfaceAddresses();
					for (InterfaceAddress ip : addresses) {
						InetAddress address = ip.getAddress();
						if (address != null) {
							writeLine(name, address.toString());
						}
					}
				} else {
					writeLine(name, "down");
				}
			}
		} catch (SocketException ignore) { }
	}

	/**
	 * Polls for the file the native side was asked to write: four checks 500 ms apart, so about 2
	 * s of sleeping (4 × 500 ms) before giving up.
	 */
	private void writeNativeDiagnostics() throws IOException {
		final int timeRetry = 500;
		final int maxRetries = 4;
		File infile = new File(context.getCacheDir(), "diagnostics_native");
		int retries = 0;
		// Give up without writing anything when the native file does not show up in time
		while (true) {
			if (retries >= maxRetries) {
				return;
			}
			if (infile.exists()) {
				break;
			}
			retries++;
			try {
				Thread.sleep(timeRetry);
			} catch (InterruptedException ignore) { }
		}
		writeSection("native diagnostics");
		copyFile(infile.getAbsolutePath());
		// Existence is the readiness signal, so the file is removed after copying; otherwise the
		// next run would copy this old dump at once.
		infile.delete();
	}

	/**
	 * Sections are written in a fixed order: max, data, system, interfaces, the five /proc/net
	 * tables, then native. The method always returns null, and success shows only in the file
	 * surviving.
	 */
	private Void collectDiagnostics() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore) { }
		File outfile = new File(context.getCacheDir(), "diagnostics");
		boolean error = false;
		try {
			FileOutputStream file = new FileOutputStream(outfile);
			OutputStream out = BlowfishCipherHelper.wrapOutputStream(file);
			writer = new OutputStreamWriter(out);
			// Max
			writeSection("max");
			String version;
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException ignore) {
				version = "not available";
			}
			writeLine("version", version);
			VpnStateManager manager = VpnStateManager.getInstance(context);
			writeLine("state", manager.getState().name());
			writeLine("master notification", MasterNotificationManager.getSavingsState(context).name());
			AppSettings settings = AppSettings.getInstance(context);
			writeLine("direct mode", String.valueOf(settings.getOption(SettingKey.VPN_DIRECT_MODE)));
			writeLine("id", BoostConfig.getInstance().clientId);
			writeLine("cluster", BoostConfig.getInstance().server.getClusterName());
			writeLine("video quality", String.valueOf(settings.getIntOption(IntSettingKey.VIDEO_QUALITY)));
			// Milliseconds become seconds for formatElapsedTime; for example, 3725000 ms becomes
			// 3725 s and prints as "1:02:05".
			writeLine("up time", DateUtils.formatElapsedTime(TimeManager.getInstance().getElapsedTime() / 1000));
			writeDataUsage();
			// System
			writeSection("system");
			writeLine("up time", DateUtils.formatElapsedTime(SystemClock.elapsedRealtime() / 1000));
			String host = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");
			writeLine("proxy", host + ":" + port);
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// On CDMA phones the operator code and name are not queried and read "not available".
			boolean isCdma = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
			String mccmnc = (isCdma) ? "not available" : telephonyManager.getNetworkOperator();
			String name = (isCdma) ? "not available" : telephonyManager.getNetworkOperatorName();
			writeLine("MCC/MNC", mccmnc);
			writeLine("operator", name);
			writeLine("brand", Build.BRAND);
			writeLine("product", Build.PRODUCT);
			writeLine("model", Build.MODEL);
			writeLine("release", Build.VERSION.RELEASE);
			writeLine("version", System.getProperty("os.version"));
			writeLine("fingerprint", Build.FINGERPRINT);
			writeLine("description", System.getProperty("ro.build.description"));
			writeInterfaces();
			writeSection("/proc/net/route");
			copyFile("/proc/net/route");
			writeSection("/proc/net/tcp");
			copyFile("/proc/net/tcp");
			writeSection("/proc/net/tcp6");
			copyFile("/proc/net/tcp6");
			writeSection("/proc/net/udp");
			copyFile("/proc/net/udp");
			writeSection("/proc/net/udp6");
			copyFile("/proc/net/udp6");
			// Runs only when onPreExecute found an interop client; otherwise no native section is
			// written.
			if (hasNative) {
				writeNativeDiagnostics();
			}
		} catch (Exception e) {
			error = true;
			IoUtils.closeQuietly(writer);
			writer = null;
		} finally {
			IoUtils.closeQuietly(writer);
		}
		if (error) {
			outfile.delete();
		}
		return null;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return collectDiagnostics();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread after collectDiagnostics, so the file is complete or already gone
		// when onDone fires.
		finished = true;
		callback.onDone();
	}

	@Override
	protected void onPreExecute() {
		// With no client, hasNative stays false and collectDiagnostics skips the wait for the
		// native file.
		InteropListener client = ServiceControl.getClient();
		if (client != null) {
			File nativefile = new File(context.getCacheDir(), "diagnostics_native");
			client.writeDiagnostics(nativefile.getAbsolutePath());
			hasNative = true;
		}
	}
}
