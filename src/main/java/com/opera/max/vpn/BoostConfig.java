/*
 * Keeps one process-wide set of boost settings: client id, cluster server, and a list of package
 * names with an expiry time and TTL. init builds the instance once from "boost.properties" in
 * app-private storage, seeding that file from the bundled asset of the same name the first time.
 * getInstance returns null until init has run. save merges the current field values into the
 * properties read back from disk and rewrites the file, so keys this class does not manage are
 * kept. Fields are public and volatile, so other threads can read and write them directly.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import com.opera.max.util.IoUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public final class BoostConfig
{

    /**
     * Stays null until init runs, so getInstance callers must handle null before that.
     */
    private static BoostConfig instance = null;
    public volatile boolean directEnabled;
    public volatile boolean enabled;
    public volatile boolean failed;
    public volatile long lastCheck;
    public volatile ClusterAddress server;
    public volatile String clientId;
    /**
     * Starts as an empty array so saveProperties can loop over it even when init took the
     * no-properties branch.
     */
    public volatile String directPackageNames[] = new String[0];
    public volatile long directExpiry;
    public volatile long directTtl;

    public BoostConfig()
    {
        // 86400000 ms is 24 hours, so the default expiry is one day from construction.
        directTtl = 86400000L;
        directExpiry = (new Date()).getTime() + directTtl;
    }

    public static synchronized BoostConfig getInstance()
    {
        return instance;
    }

    // Copies the bundled default properties into app storage and opens the copy.
    private static InputStream copyDefaultProperties(Context context)
    {
        // Copies in 1024-byte chunks until read returns -1.
        byte buffer[] = new byte[1024];
        FileInputStream copy = null;
        try {
            InputStream in = context.getResources().getAssets().open("boost.properties");
            OutputStream out = context.openFileOutput("boost.properties", 0);
            for(int read = in.read(buffer); read != -1; read = in.read(buffer))
                out.write(buffer, 0, read);

            out.close();
            in.close();
            // Returns a stream on the copied file, or null if the asset could not be opened or any
            // copy step threw.
            copy = context.openFileInput("boost.properties");
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return copy;
    }

    /**
     * Rereads the properties file on every call, and returns "" when it cannot be loaded or has no
     * referrer.id.
     */
    public static synchronized String getReferrerId(Context context)
    {
        String referrerId;
        referrerId = "";
        Properties properties = loadProperties(context);

        if(properties != null)
            referrerId = properties.getProperty("referrer.id", "");
        return referrerId;
    }

    public static synchronized void init(Context context)
    {
        // Runs only once; later calls return without changing the existing instance.
        if(instance == null)
        {
            instance = new BoostConfig();
            Properties properties = loadProperties(context);
            if(properties != null)
            {
                instance.clientId = properties.getProperty("turbo.clientId", null);
                boolean generatedClientId = false;
                if(instance.clientId == null)
                {
                    instance.clientId = ClientIdUtil.getDeviceClientId(context);
                    generatedClientId = true;
                }
                try {
                    // The default host list is parsed, cluster.name becomes the initial host if
                    // set, and custom.cluster.name the cluster name.
                    instance.server = new ClusterAddress("primary-cluster.example", properties.getProperty("cluster.name"), properties.getProperty("custom.cluster.name"));
                } catch (Exception e) {
                    System.exit(-1);
                }
                instance.lastCheck = 0L;
                try{
                    // Whitespace is stripped before splitting: " a.b , c.d " gives {"a.b","c.d"},
                    // while a missing or empty property gives {""}.
                    instance.directPackageNames = properties.getProperty("direct.package.names", "").replaceAll("\\s+", "").split(",");
                }catch (Exception e){
                    String message[] = new String[1];
                    message[0] = "Please check your direct.package.names propperty.";
                    System.exit(-1);
                }

                try {
                    String ttlValue = properties.getProperty("direct.time.expired.ttl", null);
                    // A missing TTL falls back to 24 hours, the constructor default.
                    instance.directTtl = ttlValue != null?Long.parseLong(ttlValue):86400000L;
                }catch (Exception e){
                    String message[] = new String[1];
                    message[0] = "Please check your direct.time.expired.tt propperty.";
                    System.exit(-1);
                }

                try{
                    String expiryValue = properties.getProperty("direct.time.expired", null);
                    // Must come after the TTL is read, because a missing expiry is computed as now
                    // plus that TTL.
                    instance.directExpiry = expiryValue != null?Long.parseLong(expiryValue):(new Date()).getTime() + instance.directTtl;
                } catch (Exception e){
                    String message[] = new String[1];
                    message[0] = "Please check your direct.time.expired propperty.";
                    System.exit(-1);
                }
                instance.enabled = false;
                instance.failed = false;
                // True only when the installed version name equals "0.1.0", or when the package
                // lookup fails.
                instance.directEnabled = isTestVersion(context);
                // The file is rewritten only when the client id was newly generated.
                if(generatedClientId)
                    instance.saveProperties(context, properties);
            } else
            {
                // With no readable properties, the server uses the first default host, and the
                // package list, TTL and expiry keep their constructor values.
                instance.enabled = false;
                instance.clientId = ClientIdUtil.getDeviceClientId(context);
                try {
                    instance.server = new ClusterAddress("primary-cluster.example", null, null);
                } catch (Exception e) {
                    System.exit(-1);
                }
                instance.lastCheck = 0L;
            }
        }
    }

    /**
     * Opens the private file, or copies the asset on FileNotFoundException. Returns null when
     * neither can be opened or load throws, and closes the stream once it is opened.
     */
    private static Properties loadProperties(Context context)
    {
        InputStream input;
        Object result = null;
        boolean loadFailed = false;
        try{
            input = context.openFileInput("boost.properties");
        }catch(FileNotFoundException fileNotFoundException){
            input = copyDefaultProperties(context);
        }
        if(input != null)
        {
            Properties properties = new Properties();
            try {
                properties.load(input);
            } catch (IOException e){
                loadFailed = true;
            }
            IoUtils.closeQuietly(input);
            if(!loadFailed)
            {
                result = properties;
            }
        }
        return ((Properties) (result));
    }

    public static synchronized void save(Context context)
    {
        // Reloads from disk so keys not set here, such as referrer.id and cluster.name, survive
        // the rewrite. Does nothing before init.
        Properties properties = loadProperties(context);
        BoostConfig config = getInstance();
        if(properties != null && config != null)
            config.saveProperties(context, properties);
    }

    private void saveProperties(Context context, Properties properties)
    {
        if(properties != null)
        {
            properties.setProperty("turbo.clientId", clientId);
            StringBuilder builder = new StringBuilder();
            // Each name gets a trailing comma: {"a","b"} becomes "a,b,". On reload, split drops
            // the trailing empty piece and returns {"a","b"}.
            for(String packageName : directPackageNames){
                builder.append(packageName);
                builder.append(',');
            }

            String packageNames = builder.toString();
            properties.setProperty("direct.package.names", packageNames);
            properties.setProperty("direct.time.expired", Long.toString(directExpiry));
            properties.setProperty("direct.time.expired.ttl", Long.toString(directTtl));

            try{
                // Mode 0 is Context.MODE_PRIVATE, which replaces the whole file instead of
                // appending.
                OutputStream outputstream = context.openFileOutput("boost.properties", 0);
                properties.store(outputstream, null);
                outputstream.close();
            } catch (FileNotFoundException e){

            } catch (IOException e){

            }

        }
    }
    
    private static boolean isTestVersion(Context context) {
    	// This default is kept when the package is not found, so that case counts as the test
    	// version.
    	String versionName = "0.1.0";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName.equals("0.1.0");
	}
}
