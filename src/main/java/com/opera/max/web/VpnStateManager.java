/*
 * Coordinates the VPN service for the whole process. It keeps the user's persisted choice (ENABLED
 * or DISABLED) separate from the service's run state. The run state moves STOPPED, STARTING,
 * STARTED, STOPPING and back to STOPPED as MobileDataController starts and stops the service and
 * the static callbacks report back. A request that arrives mid-transition is stored in targetState
 * and carried out by onVpnStarted or onVpnStopped once the transition ends. Every run-state change
 * updates the direct-mode tracker and the network tracker, then posts to the looper listeners and
 * the registered actions.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Looper;

import com.opera.max.interop.service.ServiceControl;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.util.TaskRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VpnStateManager {
    /**
     * Used when nothing is stored under vpn_state, or when a value of another type is stored
     * there.
     */
    private static final EnabledState defaultState;
    private static VpnStateManager instance;
    /**
     * Cleared only through clearVpnSupported.
     */
    boolean vpnSupported;
    final Context context;
    /**
     * The user's choice, persisted by ordinal under vpn_state; reordering EnabledState would
     * change what stored values mean.
     */
    EnabledState state;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor preferencesEditor;
    /**
     * The service lifecycle; it changes only through setRunState, which requires a real change.
     */
    VpnRunState runState;
    /**
     * Holds the controller started for the pending transition until the matching callback releases
     * it.
     */
    MobileDataController startController;
    MobileDataController stopController;
    private final VpnStateRunnables runnables;
    /**
     * Records that the VPN should come back once it is permitted again; a persisted start clears
     * it.
     */
    boolean pendingRestart;
    boolean permitted;
    private final VpnPermissionRequester permissionRequester;
    /**
     * LooperTask wrappers, locked by synchronizing on the list itself.
     */
    private final List loopers;
    /**
     * The state to reach once the current transition ends; it returns to TARGET_UNDEFINED when
     * that state is reached or abandoned.
     */
    TargetState targetState;
    final TaskRegistry tasks;
    private final VpnStateTracker tracker;
    private NetworkStateTracker2 networkTracker;
    /**
     * Each network change re-evaluates permitted through updatePermitted.
     */
    private final NetworkChangeListener networkListener = new NetworkChangeListener() {
        @Override
        public final void onNetworkChanged(NetworkInfo activeNetworkInfo) {
            updatePermitted(VpnStateManager.this);
        }
    };

    static {
        defaultState = EnabledState.DISABLED;
    }

    private VpnStateManager(Context context) {
        this.vpnSupported = true;

        this.targetState = TargetState.TARGET_UNDEFINED;
        this.runnables = new VpnStateRunnables(this);
        this.loopers = new ArrayList();
        this.tasks = new TaskRegistry();

        // The anonymous requester reads context when it is called, not when it is built, so
        // assigning context after it is fine.
        this.permissionRequester = new VpnPermissionRequester() {
            @Override
            public final boolean hasVpnPermission() {
                return VpnApprovalChecker.isApprovalRequired(VpnStateManager.this.context);
            }

            @Override
            public final void requestVpnPermission() {
                VpnStateManager.this.context.startActivity(
                        VpnStateManager$StartVPNServiceActivity.createIntent(VpnStateManager.this.context));
            }
        };

        this.context = context.getApplicationContext();
        int tmp;
        preferences = this.context.getSharedPreferences("com.opera.boost.vpn_state_manager", 0);
        preferencesEditor = preferences.edit();
        try {
            // Stored as an ordinal; a value saved with another type lands in the catch and falls
            // back to DISABLED.
            tmp = preferences.getInt("vpn_state", defaultState.ordinal());
            state = EnabledState.values()[tmp];
        } catch (ClassCastException err) {
            state = defaultState;
        }

        // The initial run state mirrors whether the service is running at this moment, so it is
        // STARTED or STOPPED, never a transitional state.
        if (ServiceControl.isRunning(context))
            tmp = VpnRunState.STARTED.ordinal();
        else
            tmp = VpnRunState.STOPPED.ordinal();
        runState = VpnRunState.values()[tmp];

        NetworkInfo networkInfo = ConnectivityMonitor.getInstance(this.context).activeNetwork;
        permitted = true;
        tracker = new VpnStateTracker(context, runState);
    }

    public static VpnStateTracker getDirectModeHandler(VpnStateManager vpnStateManager) {
        return vpnStateManager.tracker;
    }

    public static synchronized VpnStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new VpnStateManager(context);
            // The network tracker must exist before stopVpn or syncTracker runs, because
            // setRunState calls syncTracker.
            instance.networkTracker = new NetworkStateTracker2(instance.context);
            boolean bool;
            // A service that is already running while disabled or not permitted is stopped without
            // changing the stored choice; pendingRestart becomes the opposite of permitted.
            if ((instance.runState.isStarted())
                    && ((!instance.state.isEnabled()) || (!instance.permitted))) {
                if (instance.permitted) {
                    bool = false;
                } else {
                    bool = true;
                }
                instance.pendingRestart = bool;
                instance.stopVpn(false);
            } else if (instance.runState.isStopped()) {
                if (instance.permitted) {
                    bool = false;
                } else {
                    bool = true;
                }
                instance.pendingRestart = bool;
            }
            // Aligns the network tracker with the run state at startup: stopped while STARTED,
            // started while STOPPED, and untouched during STOPPING.
            instance.syncTracker();
        }
        return instance;
    }

    static void onVpnStarted(VpnStateManager manager) {
        assert manager.runState.isStopped() || manager.runState.isStarting();
        manager.setRunState(VpnRunState.STARTED);
        // The start has completed, so the controller from createConnectController is released and
        // cleared.
        if (manager.startController != null) {
            manager.startController.release();
            manager.startController = null;
        }
        if (manager.state.isEnabled() && manager.permitted) {
            manager.pendingRestart = false;
            assert !manager.targetState.isTargetStopped();
        } else if (!manager.permitted) {
            manager.pendingRestart = true;
            assert manager.targetState.isTargetStopped();
        }
        // A stop requested during STARTING was only recorded, so it runs now. Example: start() and
        // then stop() before this callback leave targetState at STOPPED, so the VPN goes straight
        // on to STOPPING.
        if (manager.targetState.isTargetStopped()) {
            manager.stopVpn(false);
        } else {
            manager.targetState = TargetState.TARGET_UNDEFINED;
        }
    }

    private void setState(EnabledState enabledState) {
        // Only a real change is written and announced; apply saves asynchronously through the one
        // editor kept for the manager's lifetime.
        if (state != enabledState) {
            state = enabledState;
            preferencesEditor.putInt("vpn_state", enabledState.ordinal());
            preferencesEditor.apply();
            notifyListeners();
        }
    }

    private void setRunState(VpnRunState vpnRunState) {
        // Callers must actually change the state; with assertions on, a same-state call fails the
        // assert, and otherwise it is ignored.
        assert (runState != vpnRunState);
        if (runState != vpnRunState) {
            runState = vpnRunState;
            // Both trackers are updated before looper listeners and actions are posted.
            tracker.updateConfig(vpnRunState);
            syncTracker();
            notifyListeners();
            tasks.postAll();
            if ((vpnRunState.isStarting()) || (vpnRunState.isStopped())) {
                AppSettings.getInstance(context).setOption(SettingKey.TURBO_SERVICE_AVAILABLE, true);
            }
            // IPv6 is watched only while the VPN runs; its stop also ends a mute.
            Ipv6Manager.getInstance(context).setMonitoringEnabled(vpnRunState.isStarted());
            if (vpnRunState.isStopped()) {
                Ipv6Manager ipv6Manager = Ipv6Manager.getInstance(context);
                ipv6Manager.setMuted(false);
            }
        }
    }

    private void startVpn(boolean persist) {
        VpnPermissionRequester requester = this.permissionRequester;
        // From STOPPING, only the target is recorded, and onVpnStopped starts the VPN once the
        // stop finishes.
        if ((permitted) && (!runState.isStarted())) {
            targetState = TargetState.TARGET_STARTED;
        }
        // Only the STOPPED state starts right away; STARTING and STARTED need nothing more.
        if ((permitted) && (runState.isStopped())) {
            // A persisted user start clears any pending restart.
            if (persist) {
                assert (!pendingRestart);
                pendingRestart = false;
            }
            setRunState(VpnRunState.STARTING);
            // This manager's requester answers hasVpnPermission with whether approval is still
            // required: the permission activity is launched then, else createConnectController.
            if (requester.hasVpnPermission())
                requester.requestVpnPermission();
            else {
                createConnectController();
            }
        }
        // The choice is saved even when the VPN is not permitted, so a later permission change can
        // start it through updatePermitted.
        if (persist) {
            setState(EnabledState.ENABLED);
        }
    }

    static void onVpnStopped(VpnStateManager manager) {
        assert manager.runState.isStarted() || manager.runState.isStopping();
        manager.setRunState(VpnRunState.STOPPED);
        if (manager.stopController != null) {
            manager.stopController.release();
            manager.stopController = null;
        }
        if (!manager.state.isEnabled() && manager.permitted) {
            manager.pendingRestart = false;
            assert !manager.targetState.isTargetStarted();
        } else if (!manager.permitted) {
            manager.pendingRestart = true;
        }
        // Mirrors onVpnStarted: a start requested during STOPPING runs now.
        if (manager.targetState.isTargetStarted()) {
            manager.startVpn(false);
        } else {
            manager.targetState = TargetState.TARGET_UNDEFINED;
        }
    }

    private void stopVpn(boolean persist) {
        // From STARTING, only the target is recorded, and onVpnStarted stops the VPN once the
        // start completes.
        if (!(runState.isStopped())) {
            targetState = TargetState.TARGET_STOPPED;
        }
        if (runState.isStarted()) {
            setRunState(VpnRunState.STOPPING);
            // The stop controller is kept until onVpnStopped releases it.
            stopController = MobileDataController.start(this.context, false);
        }
        if (persist)
            setState(EnabledState.DISABLED);
    }

    static boolean clearVpnSupported(VpnStateManager manager) {
        manager.vpnSupported = false;
        // Always returns false, so a caller can clear the flag and return that value in one step.
        return false;
    }

    /**
     * The service reported that the VPN cannot run here: the start is dropped and the run state
     * goes back to STOPPED. vpnSupported is cleared by the caller.
     */
    final void onUnsupported() {
        // Clearing the target means no deferred start or stop follows.
        targetState = TargetState.TARGET_UNDEFINED;
        if (startController != null) {
            startController.release();
            startController = null;
        }
        if (!runState.isStopped())
            setRunState(VpnRunState.STOPPED);
    }

    static void updatePermitted(VpnStateManager manager) {
        boolean wasPermitted = manager.permitted;
        // Because permitted is assigned true here, changed holds only when it was false before; an
        // enabled VPN is then started without changing the stored choice.
        manager.permitted = true;
        boolean changed = wasPermitted != manager.permitted;
        if (changed && manager.state.isEnabled()) {
            if (manager.permitted) {
                manager.startVpn(false);
            } else {
                if (manager.runState.isStarted()) {
                    manager.pendingRestart = true;
                }
                manager.stopVpn(false);
            }
        }
        // For a stopped, disabled VPN, only pendingRestart follows the new permission.
        if (changed && !manager.state.isEnabled() && manager.runState.isStopped()) {
            manager.pendingRestart = !manager.permitted;
        }
    }

    private void syncTracker() {
        // The network tracker runs only while the VPN is STOPPED; STARTING and STOPPING leave it
        // as it is.
        if (runState.isStarted()) {
            networkTracker.stop();
        } else if (runState.isStopped()) {
            networkTracker.start();
        }
    }

    static void onVpnPermissionDenied(VpnStateManager manager) {
        assert manager.runState.isStarting();
        // On refusal, the run state drops from STARTING straight to STOPPED, and the choice is
        // saved as DISABLED, so nothing restarts on its own.
        manager.targetState = TargetState.TARGET_UNDEFINED;
        manager.setRunState(VpnRunState.STOPPED);
        manager.setState(EnabledState.DISABLED);
        manager.pendingRestart = !manager.permitted;
    }

    final void notifyListeners() {
        synchronized (loopers) {
            Iterator iterator = loopers.iterator();
            // Each task is posted while the list is locked, so a callback being added or removed
            // meanwhile waits.
            while (iterator.hasNext())
                ((LooperTask) iterator.next()).post();
        }
    }

    public final void addListener(VpnStateListener listener) {
        // These listeners live in the tracker, not in loopers, so notifyListeners does not post to
        // them.
        tracker.pendingTasks.add(listener);
    }

    public final void addAction(ActionCallback actionCallback) {
        tasks.add(new ActionRunner(actionCallback));
    }

    public final void addLooperCallback(LooperCallback looperCallback) {
        // Captured on the registering thread; it is null if that thread has no Looper.
        Looper looper = Looper.myLooper();
        synchronized (loopers) {
            loopers.add(new LooperTask(looperCallback, looper));
        }
    }

    /**
     * The overloads pick the registry by the argument's type.
     */
    public final void addListener(LooperCallback looperCallback) {
        addLooperCallback(looperCallback);
    }

    public final void addListener(ActionCallback actionCallback) {
        addAction(actionCallback);
    }

    public final void removeListener(LooperCallback looperCallback) {
        removeLooperCallback(looperCallback);
    }

    public final void removeListener(ActionCallback actionCallback) {
        removeAction(actionCallback);
    }

    public final VpnStateRunnables getStateRunnables() {
        return this.runnables;
    }

    /**
     * Told by ConnectivityMonitor about each change of the active network.
     */
    public final NetworkChangeListener getVpnState() {
        return this.networkListener;
    }

    public final VpnRunState getRunState() {
        return this.runState;
    }

    public final void removeListener(VpnStateListener listener) {
        tracker.pendingTasks.remove(listener);
    }

    public final void removeAction(ActionCallback actionCallback) {
        // The callback itself serves as the cancellation token.
        tasks.cancelByToken(actionCallback);
    }

    public final boolean removeLooperCallback(LooperCallback looperCallback) {
        synchronized (loopers) {
            for (int i = 0; i < loopers.size(); i++) {
                LooperTask looperTask = (LooperTask) loopers.get(i);
                // Matched by identity, first match only; its task is cancelled before it leaves
                // the list, and the return value tells whether one was found.
                if (looperTask.callback == looperCallback) {
                    looperTask.cancel();
                    loopers.remove(i);
                    return true;
                }
            }
            return false;

        }
    }

    public final void start() {
        // start and stop persist the choice; connect and disconnect are aliases for them.
        startVpn(true);
    }

    public final void stop() {
        stopVpn(true);
    }

    public final void connect() {
        start();
    }

    public final void disconnect() {
        stop();
    }

    public final boolean isEnabled() {
        return this.state.isEnabled();
    }

    public final EnabledState getState() {
        return this.state;
    }

    public final boolean isStarted() {
        return this.runState.isStarted();
    }

    public final boolean isVpnActive() {
        return tracker.isVpnActive();
    }

    /**
     * False once the service has reported that the VPN is not supported (vpnSupported cleared).
     */
    public final boolean isVpnSupported() {
        return this.vpnSupported;
    }

    final void createConnectController() {
        // Kept until onVpnStarted or onUnsupported releases it; the permission activity also calls
        // this after approval.
        startController = MobileDataController.start(context, true);
    }
}
