/*
 * A background thread that uploads its owner's pending report slots, oldest first. For each slot
 * it builds the text with ReportBuilder, adding up to ten apps from each of four usage queries. It
 * runs the text through the BlowfishCipherHelper cipher, Base64-encodes the result and POSTs it
 * via an HTTP proxy at the configured server to that host's stats URL. A slot is removed after a
 * 200 reply, or when its report is empty or the cipher rejects it; other failures stop the loop
 * and keep the slot. Every exit clears owner.sending.
 */
package com.opera.max.util;

import android.util.Base64;

import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.AppState;
import com.opera.max.web.CarrierType;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TrafficSample;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.UidTrafficStore;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class ReportSender extends Thread {
	final ReportManager owner;
	/**
	 * Orders by getReceived, largest first: for values 300 and 100, compare returns -1, so 300
	 * comes first.
	 */
	private final Comparator sizeOrder = new Comparator() {
		@Override
		public final int compare(Object a, Object b) {
			TrafficSample sa = (TrafficSample) a;
			TrafficSample sb = (TrafficSample) b;
			long savingsA = sa.getReceived();
			long savingsB = sb.getReceived();
			if (savingsA == savingsB) return 0;
			return (savingsA < savingsB) ? 1 : -1;
		}
	};
	private final CarrierType[] cellularCarriers = new CarrierType[] { CarrierType.CARRIER_CELLULAR };
	private final CarrierType[] wifiCarriers = new CarrierType[] { CarrierType.CARRIER_WIFI, CarrierType.CARRIER_OTHER };
	/**
	 * Holds the SIM operator string passed in by ReportManager, which fills the report's userId
	 * column.
	 */
	private final String clientId;

	public ReportSender(final ReportManager owner, String carrier) {
		this.owner = owner;
		this.clientId = carrier;
		setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Returns the HTTP status code, or -1 when url or body is null or anything throws. The
	 * connection is disconnected in every case.
	 */
	private static int post(URL url, Proxy proxy, byte[] encoded) {
		int code = -1;
		if ((url != null) && (encoded != null)) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) ((proxy == null) ? url.openConnection() : url.openConnection(proxy));
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", Integer.toString(encoded.length));
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
				writer.write(encoded);
				writer.flush();
				writer.close();
				code = connection.getResponseCode();
			} catch (Exception ignore) {
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return code;
	}

	private static URL getStatsUrl() {
		URL url = null;
		BoostConfig config = BoostConfig.getInstance();
		if (config != null) {
			try {
				String host = config.server.getHost();
				url = new URL("http://" + host + "/clientside_stats?ver=1");
			} catch (MalformedURLException ignore) { }
		}
		return url;
	}

	@SuppressWarnings("unchecked")
	private List<TrafficSample> topApps(TimeRange slot, CarrierType[] carriers, boolean originals) {
		TrafficSelector selector = new TrafficSelector(-3,
				originals, !originals, false, carriers, AppState.ANY);
		UidTrafficStore items = owner.usageStore.requestUsage(slot, selector, null);
		List<TrafficSample> apps = items.detach();
		Collections.sort(apps, sizeOrder);
		int end = apps.size() > 10 ? 10 : apps.size();
		return apps.subList(0, end);
	}

	/**
	 * Four passes in a fixed order: cellular totals, cellular samples, Wi-Fi totals, then Wi-Fi
	 * samples, where the Wi-Fi set also includes CARRIER_OTHER. Uids with no app entry are
	 * skipped, so a report has at most 40 rows.
	 */
	private void fillReport(TimeRange slot, ReportBuilder report) {
		for (TrafficSample sample : topApps(slot, cellularCarriers, true)) {
			if (owner.applicationManager.getApp(sample.getUid()) == null) continue;
			report.appendTotals(owner.applicationManager.getApp(sample.getUid()).getPackageName(), false,
					sample.getReceived(), sample.getSent());
		}
		for (TrafficSample sample : topApps(slot, cellularCarriers, false)) {
			if (owner.applicationManager.getApp(sample.getUid()) == null) continue;
			report.appendSample(owner.applicationManager.getApp(sample.getUid()).getPackageName(), false,
					sample.getReceived());
		}
		for (TrafficSample sample : topApps(slot, wifiCarriers, true)) {
			if (owner.applicationManager.getApp(sample.getUid()) == null) continue;
			report.appendTotals(owner.applicationManager.getApp(sample.getUid()).getPackageName(), true,
					sample.getReceived(), sample.getSent());
		}
		for (TrafficSample sample : topApps(slot, wifiCarriers, false)) {
			if (owner.applicationManager.getApp(sample.getUid()) == null) continue;
			report.appendSample(owner.applicationManager.getApp(sample.getUid()).getPackageName(), true,
					sample.getReceived());
		}
	}

	@Override
	public final void run() {
		Proxy proxy = null;
		BoostConfig config = BoostConfig.getInstance();
		if (config != null) {
			String host = config.server.getHost();
			int port = config.server.getPort();
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}
		Cipher cipher = BlowfishCipherHelper.createCipher();
		URL statsUrl = getStatsUrl();
		BoostConfig boostConfig = BoostConfig.getInstance();
		PreinstallHandler hanlder = PreinstallHandler.getInstance();
		if (proxy == null) {
			// Poor man's try again later
			owner.sending = false;
			return;
		}
		if ((statsUrl == null) || (boostConfig == null) || (cipher == null) || (hanlder == null)) {
			// We won't be able to serve these reports
			owner.pendingReports.clear();
			owner.sending = false;
			return;
		}
		boolean keepSending = true;
		while ((owner.pendingReports.size() > 0) && keepSending) {
			try {
				// getFirst only peeks; the slot leaves the queue only after a 200 reply or in the
				// drop handlers below.
				TimeRange slot = (TimeRange) owner.pendingReports.getFirst();
				ReportBuilder report = new ReportBuilder(owner);
				report.appendEntry(slot, boostConfig.clientId, owner.deviceName,
						clientId, hanlder.getPreinstallInfo(), "android");
				fillReport(slot, report);
				if (report.empty) {
					throw new EmptyReportException();
				}
				String reportText = report.builder.toString();
				if ((reportText != null) && (cipher != null)) {
					byte[] encrypted = cipher.doFinal(reportText.getBytes());
					byte[] encoded = Base64.encode(encrypted, Base64.NO_WRAP);
					keepSending = (post(statsUrl, proxy, encoded) == 200);
				} else {
					throw new IllegalArgumentException();
				}
				// A non-200 reply ends the loop with the slot still at the head, so a later sender
				// retries it.
				if (!keepSending) continue;
				owner.pendingReports.removeFirst();
			} catch (EmptyReportException dropEmptyReports) {
				owner.pendingReports.removeFirst();
				continue;
			} catch (IllegalBlockSizeException dropMalformedReports) {
				owner.pendingReports.removeFirst();
				continue;
			} catch (BadPaddingException dropWrongPaddedReports) {
				owner.pendingReports.removeFirst();
				continue;
			} catch (Exception e) {
				// Other errors, such as one thrown from fillReport, stop the loop without removing
				// the slot.
				keepSending = false;
			}
		}
		owner.sending = false;
	}
}
