/*
 * Checks in the background whether this client version is allowed, with a HEAD request to the VPN
 * server host, and acts on the status code on the main thread: success schedules the next check in
 * a day, status 299 blocks updates and turns direct mode on, and anything else retries in ten
 * minutes.
 */
package com.opera.max.web;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.opera.max.ui.v2.SettingKey;

import java.net.HttpURLConnection;
import java.net.URL;

final class UpdateCheckTask extends AsyncTask {
    private final UpdateChecker owner;

    private UpdateCheckTask(UpdateChecker owner) {
        this.owner = owner;
    }

    UpdateCheckTask(UpdateChecker owner, byte b) {
        this(owner);
    }

    private Integer checkServer() {
        com.opera.max.vpn.BoostConfig config = com.opera.max.vpn.BoostConfig.getInstance();
        if (config == null) {
            return 1;
        } else {
            String serverUrl = config.server.getAddress();
            // Drops a port suffix; a colon at index 0 is left in place.
            int colonPos = serverUrl.indexOf(':');
            if (colonPos > 0) {
                serverUrl = serverUrl.substring(0, colonPos);
            }

            HttpURLConnection connection = null;
            int responseCode;
            try {
                URL versionUrl = new URL("http://" + serverUrl + "/clientupdate/" + owner.versionName);
                connection = (HttpURLConnection) versionUrl.openConnection();
                connection.setRequestMethod("HEAD");
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
                // Any failure, like a missing config, becomes status 1 and so takes the ten-minute
                // retry.
                responseCode = 1;
            }

            if (connection != null) {
                connection.disconnect();
            }

            return responseCode;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.checkServer();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Integer status = (Integer) result;
        // Cleared first so periodicCheck can start another task later.
        owner.checkTask = null;

        switch (status) {
            case 200:
                owner.lastCheckTime = SystemClock.elapsedRealtime();
                owner.scheduleCheck(24 * 60 * 60 * 1000L);
                break;
            case 299:
                UpdateChecker.updateBlocked = true;
                // Must run before stop, which sets stateNotifier to null.
                owner.stateNotifier.setOption(SettingKey.VPN_DIRECT_MODE, true);
                owner.stop();
                break;
            default:
                owner.scheduleCheck(10 * 60 * 1000L);
                break;
        }
    }
}
