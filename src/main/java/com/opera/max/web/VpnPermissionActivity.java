/*
 * Activity that hosts VpnPermissionFlow: it launches the system VPN consent screen, hands the
 * result back to the flow, and finishes afterwards when constructed to do so. A denial may instead
 * open an overlay or Xposed warning dialog, leaving the request open until the dialog is dismissed
 * or the screen refreshed.
 */
package com.opera.max.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.opera.max.ui.v2.BaseVpnActivity;
import com.opera.max.ui.v2.DismissListener;
import com.opera.max.ui.v2.OverlayWarningDialog;
import com.opera.max.ui.v2.Refreshable;
import com.opera.max.ui.v2.XposedWarningDialog;

public class VpnPermissionActivity extends BaseVpnActivity implements Refreshable, DismissListener, VpnRequestHost, VpnPermissionRequester {
    /**
     * Whether the latest touch carried MotionEvent.FLAG_WINDOW_IS_OBSCURED (value 1), meaning
     * another window covered this one.
     */
    private boolean secureTouch;
    /**
     * Elapsed-realtime time of the last successful consent launch; the time since then is passed
     * to XposedWarningDialog.
     */
    private long lastStartTime;
    private final boolean finishOnDone;

    public final VpnPermissionFlow permissionFlow;

    public VpnPermissionActivity(boolean finishAfterApproval) {
        this.permissionFlow = new VpnPermissionFlow(this);
        this.finishOnDone = finishAfterApproval;
    }

    @Override
    public final Context getHostContext() {
        return this;
    }

    @Override
    public final void finishIfRequested() {
        if (this.finishOnDone) {
            finish();
        }
    }

    @Override
    public void onVpnDecided(boolean vpnAllowed) {
    }

    @Override
    public final boolean startVpnIntent(Intent vpnIntent) {
        try {
            startActivityForResult(vpnIntent, 0);
            this.lastStartTime = SystemClock.elapsedRealtime();
            return true;
        } catch (ActivityNotFoundException e) {
            assert false;
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean hasVpnPermission() {
        return !VpnApprovalChecker.isApprovalRequired(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            boolean obstructed = false;
            // Result code 0 is RESULT_CANCELED; only a denial is checked, first for an obscured
            // touch and then for the Xposed case, the second dialog tried only if the first was
            // not shown.
            if (resultCode == 0) {
                if (this.secureTouch) {
                    obstructed = OverlayWarningDialog.showIfNeeded(this, this);
                }
                if (!obstructed) {
                    obstructed = XposedWarningDialog.showIfNeeded(this, SystemClock.elapsedRealtime() - this.lastStartTime, this);
                }
            }
            // While a warning dialog is showing the flow is not told; its request stays open until
            // onDismissed or refresh cancels it, which reports a denial.
            if (!obstructed) {
                this.permissionFlow.handleResultCode(resultCode);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes an open request as denied without calling finish, since the activity is already
        // going away.
        this.permissionFlow.reset();
    }

    @Override
    public final void requestVpnPermission() {
        this.permissionFlow.startRequest();
    }

    @Override
    public final void refresh() {
        this.permissionFlow.cancelRequest();
    }

    @Override
    public final void onDismissed() {
        this.permissionFlow.cancelRequest();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        this.secureTouch = (motionEvent.getFlags() & 1) == 1;
        return super.dispatchTouchEvent(motionEvent);
    }
}
