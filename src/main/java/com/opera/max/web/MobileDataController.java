/*
 * Coordinates a transition: interop state is applied, the code waits for mobile data to go down,
 * then mobile data is re-enabled. Once onNetworkChanged finds the mobile network gone or idle,
 * handleMobileDataDisabled reapplies interop state and schedules a 7000 ms timeout. The transition
 * ends once, through release or that timeout, in handleVpnTransitionDone.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.opera.max.interop.service.ServiceControl;
import com.opera.max.util.DelayedTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MobileDataController implements NetworkChangeListener {

    private boolean transitionDone;
    private final DelayedTask disableHandler;
    private final DelayedTask timeoutHandler;
    private final Context appContext;
    private final ConnectivityMonitor connectivity;
    private final boolean directMode;

    private MobileDataController(Context context, boolean directMode) {
        this.disableHandler = new MobileDataDisableHandler(this, Looper.myLooper());
        this.timeoutHandler = new VpnTimeoutHandler(this, Looper.myLooper());
        this.appContext = context;
        this.connectivity = ConnectivityMonitor.getInstance(context);
        this.directMode = directMode;
    }

    public static MobileDataController start(Context context, boolean directMode) {
        MobileDataController mobileDataController = null;
        MobileDataController controller = new MobileDataController(context, directMode);
        controller.applyInteropState();
        return mobileDataController;
    }

    private void applyInteropState() {
        if (this.directMode) {
            ServiceControl.startService(this.appContext);
        } else {
            ServiceControl.notifyClient();
        }
    }

    private boolean enableMobileDataReflectively() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // The private mService field of ConnectivityManager and its
            // setMobileDataEnabled(boolean) method are reached by reflection; any exception, such
            // as a missing field or method, makes this return false.
            Field field = Class.forName(connManager.getClass().getName()).getDeclaredField("mService");
            field.setAccessible(true);
            Object service = field.get(connManager);

            Method method = Class.forName(service.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            method.setAccessible(true);
            Object[] logArgs = {"Mobile data ", "enable"};
            method.invoke(service, true);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void handleMobileDataDisabled() {
        (new Object[1])[0] = "onMobileDataDisabled";
        this.disableHandler.cancel();
        this.connectivity.removeListener(this);
        applyInteropState();
        // After 7000 ms the timeout task ends the transition through handleVpnTransitionDone,
        // unless release ends it first and cancels the timer.
        this.timeoutHandler.schedule(7000);
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        boolean mobileDataDisabled;
        // Type 0 is ConnectivityManager.TYPE_MOBILE; connected, connecting and disconnecting count
        // as active, and after the negation below any other state, or no mobile network at all,
        // triggers the disabled handling.
        NetworkInfo mobileNetworkInfo = this.connectivity.connectivityManager.getNetworkInfo(0);
        if (mobileNetworkInfo != null) {
            switch (mobileNetworkInfo.getState()) {
                case CONNECTED:
                case CONNECTING:
                case DISCONNECTING:
                    mobileDataDisabled = true;
                    break;
                default:
                    mobileDataDisabled = false;
                    break;
            }
        } else {
            mobileDataDisabled = false;
        }
        mobileDataDisabled = !mobileDataDisabled;
        if (mobileDataDisabled) {
            handleMobileDataDisabled();
        }
    }

    /**
     * Ends the transition: stops waiting for the mobile network and re-enables mobile data.
     */
    public final void release() {
        this.disableHandler.cancel();
        this.connectivity.removeListener(this);
        // Repeated calls do nothing more, because handleVpnTransitionDone acts only while
        // transitionDone is false.
        handleVpnTransitionDone();
    }

    final void handleVpnTransitionDone() {
        if (!this.transitionDone) {
            (new Object[1])[0] = "onVpnTransitionFinished";
            // Set first so the timeout and release cannot both re-enable mobile data; the flag is
            // never cleared, so one controller handles one transition.
            this.transitionDone = true;
            this.timeoutHandler.cancel();
            enableMobileDataReflectively();
        }
    }
}
