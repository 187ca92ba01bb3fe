/*
 * Sends a crash log to a URL as a multipart/form-data POST. The constructor opens the connection.
 * It routes it through the BoostConfig server as an HTTP proxy when a config instance exists, and
 * connects directly otherwise. The caller then streams the prepared body with redirectStream,
 * reads getResponseCode and ends with disconnect, in that order.
 */
package com.opera.max.crashhandler;

import com.opera.max.vpn.BoostConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Posts one stored crash log file as a multipart/form-data body, through the configured server
 * as an HTTP proxy like the app's other requests.
 */
public class CATCrashChannel {
    private final HttpURLConnection connection;

    /**
     * boundary must match the one the body was written with, or the server cannot split the parts.
     */
    public CATCrashChannel(String url, String boundary) throws IOException {
        BoostConfig config = BoostConfig.getInstance();
        if (config != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.server.getHost(), config.server.getPort()));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
            connection = (HttpURLConnection) new URL(url).openConnection();
        }
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
    }

    public void redirectStream(DataInputStream inputStream) throws IOException {
        OutputStream out = connection.getOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read returns -1. The input stream is left open for the
        // caller, while closing out ends the request body.
        for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
            out.write(buffer, 0, read);
        }
        out.close();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
