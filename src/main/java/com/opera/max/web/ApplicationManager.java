package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.SparseArray;

import com.opera.max.R;
import com.opera.max.interop.ListenerHub;
import com.opera.max.interop.RefreshListener;
import com.opera.max.interop.RefreshListenerHub;
import com.opera.max.interop.UpdateListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide list of the installed apps. Each package is a WebSite with a stable app id; packages
 * sharing a user id also form a ConnectionGroup with its own id. Both are kept in a file, so ids
 * and labels of removed apps survive. Lookups go to an AppLookup snapshot that is rebuilt whenever
 * a package is added, removed or replaced, or the locale changes. App ids are positive; zero and
 * negative ids are special (0 unknown app, -1 unattributed mobile traffic, -2 traffic since boot,
 * -3 none, -4 the "others" row).
 */
public final class ApplicationManager extends ConnectionFactory {
    private static ApplicationManager instance;

    final Context appContext;
    final BackgroundInfo state;
    /** The locale the labels were loaded in; ManagerValueWatcher redraws when it changes. */
    String title;
    /** Package name to WebSite. */
    final Map websites = new HashMap();
    /** Shared user id to ConnectionGroup. */
    final Map groups = new HashMap();
    final ChangeNotifier observers = new ChangeNotifier();
    private final ListenerHub updateListeners = new ListenerHub();
    private final RefreshListenerHub refreshListeners = new RefreshListenerHub();
    private final AtomicFile storeFile;
    /**
     * One counter for sites and groups, so both draw ids from the same sequence; it is saved first
     * in the file so a restart continues it.
     */
    private int nextId = 1;
    /**
     * Replaced whole under the lock in refresh and read without locking, so readers see either the
     * old snapshot or the new one.
     */
    private volatile AppLookup lookup;

    public static synchronized ApplicationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Null until getInstance(Context) has run. */
    public static synchronized ApplicationManager getInstance() {
        return instance;
    }

    private ApplicationManager(Context context) {
        this.appContext = context;
        // The stored ids live under this fixed name; renaming it drops every id and label kept for
        // removed apps.
        this.storeFile = new AtomicFile(new File(context.getFilesDir(), "com.opera.boost.apps2"));
        this.state = new BackgroundInfo(context);
        // Block changes tell observers and update listeners only; refresh listeners hear just of
        // app changes.
        this.state.setListener(new BlockChangeListener() {
            @Override
            public void onChanged() {
                observers.notifyChange();
                updateListeners.notifyListeners();
            }
        });
        // Load must come before refresh, so installed packages match their stored sites and keep
        // their ids instead of getting new ones.
        load();
        // title starts null, so this first refresh always counts as a change and lookup is built
        // before any getter runs.
        refresh();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A replaced package also sends REMOVED with EXTRA_REPLACING; REPLACED follows it.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                    refresh();
                }
            }
        };
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");
        // Package broadcasts carry a package: URI and need this data scheme to match; the locale
        // broadcast has no data, so it gets a filter of its own.
        context.registerReceiver(receiver, packageFilter);
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    protected final ConnectionGroup create(WebSite webSite) {
        // The first site with a key makes the group and gives it a new id; later sites with the
        // same key join it.
        ConnectionGroup group = (ConnectionGroup) groups.get(webSite.getPattern());
        if (group == null) {
            group = new ConnectionGroup(nextId++, webSite);
            groups.put(webSite.getPattern(), group);
        } else {
            group.addEntry(webSite);
        }
        return group;
    }

    /**
     * Reads the next id, then the groups ("id;key"), then the sites, which join their groups as they
     * are read. A missing or unreadable file starts an empty list.
     */
    private void load() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(storeFile.openRead()));
            try {
                // The order here is the order save writes: next id, groups, then sites, since a
                // site joins its group while being read.
                nextId = in.readInt();
                for (int n = in.readInt(); n > 0; n--) {
                    ConnectionGroup group = new ConnectionGroup(in.readUTF());
                    groups.put(group.getKey(), group);
                }
                for (int n = in.readInt(); n > 0; n--) {
                    WebSite webSite = new WebSite(in.readUTF(), this);
                    websites.put(webSite.getName(), webSite);
                }
            } finally {
                in.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            // A partly read file is dropped whole, so no site is left without its group; ids start
            // again at 1.
            nextId = 1;
            groups.clear();
            websites.clear();
        }
    }

    private void save() {
        FileOutputStream stream = null;
        try {
            // AtomicFile keeps the previous file until finishWrite, so a failed write leaves the
            // last good list in place.
            stream = storeFile.startWrite();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(nextId);
            out.writeInt(groups.size());
            for (ConnectionGroup group : (Collection<ConnectionGroup>) groups.values()) {
                out.writeUTF(group.toKeyString());
            }
            out.writeInt(websites.size());
            for (WebSite webSite : (Collection<WebSite>) websites.values()) {
                out.writeUTF(webSite.serialize());
            }
            out.flush();
            storeFile.finishWrite(stream);
        } catch (IOException e) {
            storeFile.failWrite(stream);
        }
    }

    /**
     * Brings the sites in line with the installed packages: new ones get the next id, changed ones
     * are updated, missing ones are deactivated (uid 0). Listeners hear only of real changes.
     */
    final void refresh() {
        boolean changed;
        synchronized (this) {
            PackageManager pm = appContext.getPackageManager();
            Set<String> installed = new HashSet<String>();
            changed = false;
            for (PackageInfo info : (List<PackageInfo>) pm.getInstalledPackages(0)) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Packages without applicationInfo are skipped and, not being in installed, get
                // deactivated below.
                if (appInfo == null) {
                    continue;
                }
                installed.add(info.packageName);
                String label = appInfo.loadLabel(pm).toString();
                boolean system = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                String sharedLabel = null;
                // A sharedUserLabel of 0 means no label resource, so only shared-uid packages that
                // declare one are looked up.
                if (info.sharedUserId != null && info.sharedUserLabel != 0) {
                    CharSequence text = pm.getText(info.packageName, info.sharedUserLabel, appInfo);
                    sharedLabel = text != null ? text.toString() : null;
                }
                WebSite webSite = (WebSite) websites.get(info.packageName);
                if (webSite == null) {
                    websites.put(info.packageName, new WebSite(nextId++, info.packageName, label, system,
                            appInfo.uid, info.sharedUserId, sharedLabel, this));
                    changed = true;
                } else if (webSite.update(label, system, appInfo.uid, info.sharedUserId, sharedLabel, this)) {
                    changed = true;
                }
            }
            // Removed apps stay in the map, only deactivated, so their ids and labels still name
            // past traffic.
            for (WebSite webSite : (Collection<WebSite>) websites.values()) {
                if (webSite.isActive() && !installed.contains(webSite.getName())) {
                    webSite.deactivate();
                    changed = true;
                }
            }
            String locale = Locale.getDefault().toString();
            // A locale change counts as a change even when no package changed, so labels read in
            // the new locale are saved and a new lookup is built.
            changed |= !locale.equals(title);
            title = locale;
            if (changed) {
                save();
                lookup = new AppLookup(this);
            }
        }
        // Listeners are told after the lock is released, so one that calls back into the manager
        // does not run while it is held.
        if (changed) {
            observers.notifyChange();
            updateListeners.notifyListeners();
            refreshListeners.notifyListeners();
        }
    }

    public static boolean isSpecialUid(int uid) {
        // Zero and negative ids are the special rows named on the class.
        return uid <= 0;
    }

    public static String getSpecialUidName(int uid) {
        // Only -3 gets the background-data label; every other special id, 0 and -1 included, gets
        // the "others" label. Needs getInstance(Context) to have run.
        return instance.appContext.getString(uid == -3 ? R.string.v2_timeline_background_data
                : R.string.v2_label_app_name_others);
    }

    /** Looks up an app or group by its app id. */
    public final AppEntry getApp(int appId) {
        return lookup.getByUid(appId);
    }

    /** Flags: bit 1 gives the entry's group, bit 2 then keeps the child of a one-child group. */
    public final AppEntry getApp(String packageName, int flags) {
        return lookup.findByPackage(packageName, flags);
    }

    /** Looks up by Linux uid; bit 2 of flags gives the child of a one-child group. */
    public final AppEntry findByUid(int uid, int flags) {
        return lookup.findByUidFlags(uid, flags);
    }

    public final Set<AppEntry> getApps(int flags) {
        return lookup.getAllWithFlags(flags);
    }

    public final String getTitle() {
        return lookup.getTitle();
    }

    public final String getAppName(int appId) {
        // Special ids skip the lookup and always get a special name.
        AppEntry entry = isSpecialUid(appId) ? null : getApp(appId);
        return entry != null ? entry.getLabel() : getSpecialUidName(appId);
    }

    public final String getCurrentPackageName() {
        return ForegroundAppPoller.getTopPackage(appContext);
    }

    /** An app id that belongs to an installed app. */
    public final boolean isTrackedUid(int appId) {
        AppEntry entry = isSpecialUid(appId) ? null : getApp(appId);
        return entry != null && entry.isFlagged();
    }

    /** The Linux uids whose mobile traffic is blocked now. */
    public final Set<Integer> getUids() {
        Set<Integer> uids = new HashSet<Integer>();
        // App ids of removed apps are left out; each remaining one adds the Linux uid its entry
        // holds.
        for (int appId : state.getActiveBlockedKeys()) {
            AppEntry entry = getApp(appId);
            if (entry != null && entry.isFlagged()) {
                uids.add(entry.getFlags());
            }
        }
        return uids;
    }

    /** Linux uid to package name of every installed app, groups as one entry. */
    public final SparseArray<String> getAppInfoMap() {
        SparseArray<String> map = new SparseArray<String>();
        // Flag 1 gives groups in place of their member apps, so a shared uid appears once.
        for (AppEntry entry : getApps(1)) {
            if (entry.isFlagged()) {
                map.put(entry.getFlags(), entry.getDisplayName());
            }
        }
        return map;
    }

    /**
     * Called with the packages whose traffic was just blocked; the one in front gets the blocked-app
     * dialog or notification.
     */
    public final void setPackages(String[] packages) {
        AppChangeChecker checker = ForegroundAppPoller.getInstance(appContext).newChecker();
        for (String packageName : packages) {
            // Flags 3: the entry's group, or the app itself when it is its group's only child.
            AppEntry entry = getApp(packageName, 3);
            if (entry != null) {
                entry.showBlockedDialog(checker);
            }
        }
    }

    /**
     * Traffic keeps a temporary unblock alive; traffic of the app in front ends the temporary
     * unblocks of the others.
     */
    public final void onAppTraffic(int appId, boolean foreground) {
        // Special ids carry no temporary unblock, so they are ignored.
        if (!isSpecialUid(appId)) {
            state.updateTempUnblock(appId, foreground);
        }
    }

    /** Called on the caller's looper, once at once and then after each change of apps or blocks. */
    public final void addListener(UpdateListener listener) {
        updateListeners.addListener(listener, Looper.myLooper());
    }

    public final void removeListener(UpdateListener listener) {
        updateListeners.removeListener(listener);
    }

    /** Called on the caller's looper after each change of the installed apps. */
    public final void addListener(RefreshListener listener) {
        refreshListeners.addListener(listener, Looper.myLooper());
    }

    public final void removeListener(RefreshListener listener) {
        refreshListeners.removeListener(listener);
    }
}
