/*
 * Exercises ApplicationManager and the classes around it: the app list built from the package
 * manager, its response to package broadcasts, and blocking that survives a restart. It also
 * covers the blocked-app dialog, BackgroundInfo block states, icon caches, relabeling on a locale
 * change and the VPN's list of app ids. setUp clears the static instance fields of
 * ApplicationManager and ForegroundAppPoller through reflection, so each test builds fresh
 * singletons from the packages it installs. tearDown puts the earlier instances back. install
 * registers packages with Robolectric's package manager, and send delivers a package broadcast and
 * drains the main looper, so listeners have run before any assertion.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.opera.max.R;
import com.opera.max.interop.UpdateListener;
import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.ui.v2.AppBlockedDialogActivity;
import com.opera.max.vpn.NativeVPN;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies shadow package and activity managers and a main looper that the tests drain
 * by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    private Application app;
    /**
     * The singleton instances present before this test, put back by tearDown so other tests keep
     * seeing them.
     */
    private Object previous;
    private Object previousPoller;

    /** Each test starts its own managers, as a new process would; the ones before come back after. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With the field cleared, the next getInstance builds a manager from only what this test
        // installed.
        previous = swap(ApplicationManager.class, null);
        previousPoller = swap(ForegroundAppPoller.class, null);
    }

    @After
    public void tearDown() throws Exception {
        swap(ApplicationManager.class, previous);
        swap(ForegroundAppPoller.class, previousPoller);
    }

    /**
     * Replaces the private static field named instance on the given class and returns what it
     * held. If the class has no field of that name, getDeclaredField throws NoSuchFieldException.
     */
    private static Object swap(Class<?> singleton, Object instance) throws Exception {
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, instance);
        return old;
    }

    /**
     * Registers a package with the given system uid and shared user id. If action is non-null, the
     * matching broadcast is sent as a non-replacing change, so a live manager sees it.
     */
    private void install(String packageName, String label, int uid, String sharedUserId, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.sharedUserId = sharedUserId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (action != null) {
            send(action, packageName, false);
        }
    }

    private void send(String action, String packageName, boolean replacing) {
        // The data URI has the package:name form of package broadcasts, and EXTRA_REPLACING tells
        // receivers whether the change is part of an update.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        // Receivers run on the main looper, so it is drained before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheInstalledAppsAndGroupsThoseSharingAUserId() {
        install("com.example.alpha", "Alpha", 10101, null, null);
        install("com.example.beta", "Beta", 10102, "com.example.shared", null);
        install("com.example.gamma", "Gamma", 10102, "com.example.shared", null);
        install("com.example.solo", "Solo", 10103, "com.example.single", null);
        // Created after the installs, so its first load reads all four packages.
        ApplicationManager manager = ApplicationManager.getInstance(app);

        AppEntry alpha = manager.getApp("com.example.alpha", 3);
        assertEquals("Alpha", alpha.getLabel());
        // getFlags carries the system uid given at install, while getUid is the manager's own id,
        // the one getApp(int) and getAppName take.
        assertEquals(10101, alpha.getFlags());
        assertSame(alpha, manager.findByUid(10101, 0));
        assertSame(alpha, manager.getApp(alpha.getUid()));
        assertEquals("Alpha", manager.getAppName(alpha.getUid()));

        // Apps sharing a user id are one entry for that uid, with both apps as children.
        AppEntry beta = manager.getApp("com.example.beta", 0);
        // Flag 1 asks for the shared user id's group entry, which has an id of its own distinct
        // from beta's.
        AppEntry group = manager.getApp("com.example.beta", 1);
        assertNotEquals(beta.getUid(), group.getUid());
        // With flags 3, a member of a two-app group resolves to the group.
        assertSame(group, manager.getApp("com.example.gamma", 3));
        assertSame(group, manager.findByUid(10102, 2));
        assertEquals(3, group.getUids().length);
        assertEquals(group, beta.getRepresentative());
        // The group is shown under beta's package name, not the shared user id.
        assertEquals("com.example.beta", group.getDisplayName());
        // getApps(1) lists the group in place of its member; getApps(0) still lists the member
        // apps.
        Set<AppEntry> parents = manager.getApps(1);
        assertTrue(parents.contains(group));
        assertFalse(parents.contains(beta));
        assertTrue(manager.getApps(0).contains(beta));

        // A group of one stands for its only app when flag 2 asks for it.
        AppEntry solo = manager.getApp("com.example.solo", 0);
        assertSame(solo, manager.getApp("com.example.solo", 3));
        assertSame(solo, manager.findByUid(10103, 2));
        // Flag 1 alone still gives a separate group entry for solo, and solo is that group's
        // representative.
        assertNotEquals(solo, manager.getApp("com.example.solo", 1));
        assertSame(solo, manager.getApp("com.example.solo", 1).getRepresentative());

        // Ids of zero and below are not apps.
        assertTrue(ApplicationManager.isSpecialUid(0) && ApplicationManager.isSpecialUid(-3));
        assertFalse(ApplicationManager.isSpecialUid(alpha.getUid()));
        assertFalse(manager.isTrackedUid(-1));
        // Special ids get fixed string resources for their names: -3 reads as background data and
        // -1 as others.
        assertEquals(app.getString(R.string.v2_timeline_background_data), manager.getAppName(-3));
        assertEquals(app.getString(R.string.v2_label_app_name_others), manager.getAppName(-1));
    }

    @Test
    public void followsAppsInstalledReplacedAndRemoved() {
        // Built before delta is installed, so delta can only arrive through the broadcast.
        ApplicationManager manager = ApplicationManager.getInstance(app);
        final int[] updates = {0};
        manager.addListener(new UpdateListener() {
            @Override
            public void onUpdate() {
                updates[0]++;
            }
        });
        final int[] watched = {0};
        // A ManagerListener is told of manager updates only while subscribed; the counts at the
        // end check that.
        ManagerListener listener = new ManagerListener(app) {
            @Override
            public void onManagerUpdated(ApplicationManager applicationManager) {
                watched[0]++;
            }
        };
        listener.subscribe();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the UpdateListener count is zeroed, so it counts from the package changes onward.
        updates[0] = 0;
        assertNull(manager.getApp("com.example.delta", 0));

        // One ADDED broadcast gives one update to each listener.
        install("com.example.delta", "Delta", 10104, null, Intent.ACTION_PACKAGE_ADDED);
        AppEntry delta = manager.getApp("com.example.delta", 0);
        assertEquals("Delta", delta.getLabel());
        assertTrue(manager.isTrackedUid(delta.getUid()));
        assertEquals(1, updates[0]);
        assertEquals(1, watched[0]);

        // An update sends REMOVED and ADDED while replacing; only REPLACED reads the app again.
        install("com.example.delta", "Delta 2", 10104, null, null);
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.delta", true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.delta", true);
        // The label is still the old one: REMOVED and ADDED with EXTRA_REPLACING set do not read
        // the package again.
        assertEquals("Delta", manager.getApp("com.example.delta", 0).getLabel());
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.delta", true);
        assertEquals("Delta 2", manager.getApp("com.example.delta", 0).getLabel());
        // Reading the package again keeps the same manager id.
        assertEquals(delta.getUid(), manager.getApp("com.example.delta", 0).getUid());

        // A removed app keeps its id and label but has no uid; installed again, it has the same id.
        shadowOf(app.getPackageManager()).removePackage("com.example.delta");
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.delta", false);
        AppEntry removed = manager.getApp(delta.getUid());
        // The entry is still reachable by its manager id, but isFlagged is false, it is no longer
        // tracked, and lookup by the old system uid fails.
        assertFalse(removed.isFlagged());
        assertFalse(manager.isTrackedUid(delta.getUid()));
        assertNull(manager.findByUid(10104, 0));
        assertEquals("Delta 2", manager.getAppName(delta.getUid()));
        // Reinstalled under the new system uid 10105, the app is found under its old manager id.
        install("com.example.delta", "Delta 2", 10105, null, Intent.ACTION_PACKAGE_ADDED);
        assertEquals(delta.getUid(), manager.findByUid(10105, 0).getUid());
        // Six package broadcasts have gone by and only four updates were counted, so not every
        // broadcast notifies listeners.
        assertEquals(4, updates[0]);

        // After unsubscribe, the ManagerListener stays at 4 while the UpdateListener added through
        // addListener goes on to 5.
        listener.unsubscribe();
        install("com.example.epsilon", "Epsilon", 10106, null, Intent.ACTION_PACKAGE_ADDED);
        assertEquals(5, updates[0]);
        assertEquals(4, watched[0]);
    }

    @Test
    public void anAppBlockedOnMobileDataStaysBlockedAfterARestart() throws Exception {
        install("com.example.zeta", "Zeta", 10107, null, null);
        ApplicationManager manager = ApplicationManager.getInstance(app);
        AppEntry zeta = manager.getApp("com.example.zeta", 3);
        assertFalse(zeta.isBlocked());

        // Blocking adds system uid 10107 to getUids.
        zeta.setBlocked(true);
        assertTrue(zeta.isBlocked());
        assertTrue(manager.getUids().contains(10107));

        // Dropping the instance and building a new one stands in for a restart; the block must be
        // read back.
        swap(ApplicationManager.class, null);
        manager = ApplicationManager.getInstance(app);
        zeta = manager.getApp("com.example.zeta", 3);
        assertTrue(zeta.isBlocked());
        assertTrue(manager.getUids().contains(10107));

        zeta.setBlocked(false);
        swap(ApplicationManager.class, null);
        manager = ApplicationManager.getInstance(app);
        assertFalse(manager.getApp("com.example.zeta", 3).isBlocked());
        // Once unblocked, the set of blocked uids is empty after the next restart.
        assertTrue(manager.getUids().isEmpty());
    }

    @Test
    public void theBlockedAppInFrontIsToldItsTrafficWasStopped() {
        install("com.example.iota", "Iota", 10110, null, null);
        install("com.example.kappa", "Kappa", 10111, null, null);
        ApplicationManager manager = ApplicationManager.getInstance(app);
        manager.getApp("com.example.iota", 3).setBlocked(true);
        manager.getApp("com.example.kappa", 3).setBlocked(true);
        // kappa is the top task and so counts as the app in front.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.kappa", "com.example.kappa.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));

        // The VPN names the apps whose traffic it stopped; only the one in front gets the dialog.
        InteropBridge.setPackageList(new String[] { "com.example.iota" });
        // iota is blocked but not in front, so no activity starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        InteropBridge.setPackageList(new String[] { "com.example.iota", "com.example.kappa" });
        // kappa is in the list and in front, so the dialog starts, and it starts once.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AppBlockedDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clears the task list so later tests see no app in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
    }

    @Test
    public void blockStatesMoveByTheirRules() {
        // BackgroundInfo is used directly with keys 7 and 8; it needs no installed app for them.
        BackgroundInfo state = new BackgroundInfo(app);
        final int[] changes = {0};
        state.setListener(new BlockChangeListener() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        // An unblocked app can only be blocked; temporary states need a block first.
        state.setBlockState(7, BlockStatus.TEMP_UNBLOCKED);
        // TEMP_UNBLOCKED on an unblocked key is ignored and reports no change.
        assertEquals(BlockStatus.UNBLOCKED, state.getBlockState(7));
        assertEquals(0, changes[0]);
        state.setBlockState(7, BlockStatus.BLOCKED);
        state.setBlockState(8, BlockStatus.BLOCKED);
        assertEquals(2, changes[0]);

        // Let through for now: not blocked, still listed, and not handed to the VPN.
        state.setBlockState(7, BlockStatus.TEMP_UNBLOCKED);
        // Only key 8 still counts as actively blocked.
        assertFalse(state.isBlockActive(7));
        assertTrue(state.hasBlockEntry(7));
        assertEquals(1, state.getActiveBlockedKeys().length);

        // Its own traffic keeps it let through; another app's traffic in front blocks it again.
        state.updateTempUnblock(7, true);
        assertEquals(BlockStatus.TEMP_UNBLOCKED, state.getBlockState(7));
        // Traffic from key 8 while 7 is let through puts 7 back to BLOCKED.
        state.updateTempUnblock(8, true);
        assertEquals(BlockStatus.BLOCKED, state.getBlockState(7));

        // Let through and left alone, it is blocked again once its session runs out (15 min).
        state.setBlockState(7, BlockStatus.TEMP_UNBLOCKED);
        // After 14 minutes the 15-minute session is still running; 2 more, 16 in all, end it.
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.MINUTES);
        assertEquals(BlockStatus.TEMP_UNBLOCKED, state.getBlockState(7));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertEquals(BlockStatus.BLOCKED, state.getBlockState(7));

        // Whatever state was held, a restart reads every listed app as blocked.
        state.setBlockState(8, BlockStatus.TEMP_BLOCKED);
        // Key 8 is TEMP_BLOCKED and marked persistent. A new BackgroundInfo reads it as BLOCKED
        // and keeps the mark, which key 7 never had.
        state.markPersistent(8);
        BackgroundInfo reread = new BackgroundInfo(app);
        assertEquals(BlockStatus.BLOCKED, reread.getBlockState(8));
        assertTrue(reread.isPersistent(8));
        assertFalse(reread.isPersistent(7));
        // Unblocking both keys removes their entries from what a new instance reads.
        state.setBlockState(7, BlockStatus.UNBLOCKED);
        state.setBlockState(8, BlockStatus.UNBLOCKED);
        assertFalse(new BackgroundInfo(app).hasBlockEntry(7));
    }

    @Test
    public void iconCachesLoadEachIconOnceAndShareIt() {
        install("com.example.eta", "Eta", 10108, null, null);
        // The ColorDrawables serve only as distinct objects compared by identity.
        Drawable icon = new ColorDrawable(1);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.eta", icon);
        AppEntry eta = ApplicationManager.getInstance(app).getApp("com.example.eta", 3);
        // The holder creates one cache and returns the same cache on later calls until it is
        // released.
        AppIconCacheHolder first = new AppIconCacheHolder(4);
        AppIconCache cache = first.createAppIconCache(app);
        assertSame(cache, first.createAppIconCache(app));
        assertSame(icon, cache.getIcon(eta.getUid()));
        // An id with no app gets the cache's default icon.
        assertSame(cache.getDefaultIcon(), cache.getIcon(-1));

        // Another screen's cache borrows the loaded icon; once the owner lets go it loads its own.
        Drawable newIcon = new ColorDrawable(2);
        // The package manager now returns newIcon, yet the second cache first gets the icon the
        // first cache already loaded.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.eta", newIcon);
        AppIconCache other = new AppIconCache(app, 4);
        assertSame(icon, other.getIcon(eta.getUid()));
        assertSame(icon, cache.getIcon(eta.getUid()));
        // Once the holder releases its cache, the other cache loads the current icon itself.
        first.releaseAppIconCache();
        assertSame(newIcon, other.getIcon(eta.getUid()));
        other.release();
    }

    @Test
    public void aLocaleChangeRelabelsTheApps() {
        // The watcher counts relabel events and the ChangeListener counts locale changes; both are
        // removed in finally.
        ApplicationManager manager = ApplicationManager.getInstance(app);
        final int[] relabeled = {0};
        ManagerValueWatcher watcher = new ManagerValueWatcher(app) {
            @Override
            public void onChanged() {
                relabeled[0]++;
            }
        };
        watcher.subscribe();
        final int[] told = {0};
        ChangeListener listener = new ChangeListener() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        };
        LocaleUtils.getInstance().addListener(listener);
        Locale locale = Locale.getDefault();
        try {
            // Installing an app changes the list, not the language the labels are in.
            install("com.example.theta", "Theta", 10109, null, Intent.ACTION_PACKAGE_ADDED);
            // Installing an app does not count as a relabel.
            assertEquals(0, relabeled[0]);
            // Picks a locale that is sure to differ from the current one.
            Locale.setDefault(Locale.FRENCH.equals(locale) ? Locale.GERMAN : Locale.FRENCH);
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, relabeled[0]);
            assertEquals(1, told[0]);
            // getTitle reports the text of the new default locale.
            assertEquals(Locale.getDefault().toString(), manager.getTitle());
        } finally {
            // The locale and listeners are restored even if an assertion fails, so later tests are
            // unaffected.
            Locale.setDefault(locale);
            LocaleUtils.getInstance().removeListener(listener);
            watcher.unsubscribe();
        }
    }

    @Test
    public void theVpnsListOfAppIdsReachesItsListeners() {
        final int[] told = {0};
        AppIdListener listener = new AppIdListener() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        };
        WebAppIds ids = WebAppIds.getInstance();
        ids.listeners.addListener(listener);
        // The main looper is drained so the new id list is applied before it is checked.
        NativeVPN.notifyVideoStatsPending(new int[] { 5, 6 });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ids.contains(5) && ids.contains(6));
        // null clears the list; each call notifies the listener once, two in total.
        NativeVPN.notifyVideoStatsPending(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ids.contains(5));
        assertEquals(2, told[0]);
        ids.listeners.removeListener(listener);
    }
}
