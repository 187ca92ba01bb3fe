/*
 * Asks the server behind the configured boost proxy for per-app average savings and reports the
 * outcome to a listener. onPreExecute prepares shared singletons on the calling thread,
 * doInBackground posts the flagged apps' names and turns the reply into the status and results
 * fields, and onPostExecute hands both to the listener. Status 0 means success, 1 a 503 whose info
 * header holds e=3, and 2 any other outcome.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.opera.max.util.IoUtils;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class AvgSavingsTask extends AsyncTask<Object, Object, Void> {
    private Context context;
    private AvgSavingsListener listener;
    private int status;
    /**
     * Stays null unless the reply was 200 and parsed without error, so the listener can receive a
     * null list.
     */
    private List/*<AppSavings>*/ results;

    public AvgSavingsTask(Context context, AvgSavingsListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected final Void doInBackground(Object[] objects) {
        HttpURLConnection con = null;

        try {
            // Set first so any path that reaches no known outcome, including an exception caught
            // below, reports 2.
            status = 2;

            String proxyAddr = BoostConfig.getInstance().server.getHost();
            int proxyPort = BoostConfig.getInstance().server.getPort();

            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyAddr, proxyPort));

            // The request is sent to the proxy at host and port; the URL names the same host with
            // no port.
            URL url = new URL("http://" + proxyAddr + "/app_avg_savings?ver=1");
            con = (HttpURLConnection)url.openConnection(proxy);

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            String reqBody = buildRequestBody();

            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
            writer.write(reqBody);
            writer.close();

            int responseCode = con.getResponseCode();
            switch (responseCode) {
                case 200:
                    results = parseResponse(con.getInputStream());

                    Collections.sort(results, new Comparator<AppSavings>() {
                        @Override
                        public int compare(AppSavings lhs, AppSavings rhs) {
                            return Float.compare(rhs.savingsRatio, lhs.savingsRatio);
                        }
                    });

                    // Keeps at most five: 8 entries leave indices 0 to 4, and 3 entries stay as
                    // they are.
                    results = results.subList(0, Math.min(results.size(), 5));
                    status = 0;
                    break;

                case 503:
                    String header = con.getHeaderField("X-Opera-Info");
                    // A 503 without this header, or without e=3 in it, leaves status at 2.
                    if (header != null && header.contains("e=3")) {
                        status = 1;
                    }
                    break;

                default:
                    status = 2;
                    break;
            }
        } catch (Exception any) {
            // Ignore
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return null;
    }

    /**
     * Reads one JSON object whose member names become package names and whose numbers become
     * ratios, so {"a":0.4} yields one entry. The reader is closed whether parsing succeeds or
     * throws, and a throw ends in doInBackground's catch.
     */
    private static List/*<AppSavings>*/parseResponse(InputStream stream) throws IOException {
        JsonReader reader = null;
        try {
            List results = new ArrayList();

            reader = new JsonReader(new InputStreamReader(
                    new BufferedInputStream(stream), "UTF-8"));
            reader.setLenient(true);

            reader.beginObject();
            while (reader.hasNext()) {
                String packageName = reader.nextName();
                float savingsRatio = (float) reader.nextDouble();
                results.add(new AppSavings(packageName, savingsRatio));
            }
            reader.endObject();

            return results;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Collects display names of the apps from getApps(0) that are flagged and writes them as a
     * JSON array, such as ["A","B"], followed by a newline.
     */
    private String buildRequestBody() {
        ApplicationManager appManager = ApplicationManager.getInstance(context);
        Set apps = appManager.getApps(0);
        List pkgList = new ArrayList(apps.size());

        Iterator it = apps.iterator();
        while (it.hasNext()) {
            AppEntry app = (AppEntry) it.next();
            if (app.isFlagged()) {
                pkgList.add(app.getDisplayName());
            }
        }

        JSONArray jsonArray = new JSONArray();
        it = pkgList.iterator();
        while (it.hasNext()) {
            jsonArray.put((String) it.next());
        }

        return jsonArray.toString() + '\n';
    }

    @Override
    protected final void onPreExecute() {
        // Runs on the main thread before doInBackground, so both singletons get the context here
        // before the background code calls BoostConfig.getInstance without one.
        ApplicationManager.getInstance(context);
        BoostConfig.init(context);
    }

    @Override
    protected final void onPostExecute(Void param) {
        if (listener != null) {
            listener.onResult(status, results);
        }
    }
}
