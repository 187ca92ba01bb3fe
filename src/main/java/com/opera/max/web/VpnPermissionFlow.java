/*
 * Runs one VPN permission request at a time for a host, tracked by the requesting flag.
 * startRequest either completes at once or waits for the host to deliver a result. Every end path
 * goes through completeRequest, which acts only while a request is open.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.SettingsHelper;

public final class VpnPermissionFlow {
    public VpnPermissionFlow(VpnRequestHost host) {
        this.host = host;
    }

    private void completeRequest(boolean granted, boolean finishActivity) {
        assert this.requesting;
        // On grant, VPN direct mode is turned off and VPN state listeners are notified before the
        // host hears the decision and is asked to finish.
        if (this.requesting) {
            this.requesting = false;
            if (granted) {
                Context context = this.host.getHostContext();
                SettingsHelper.disableVpnDirectMode(context);
                VpnStateManager.getInstance(context).notifyListeners();
            }
            this.host.onVpnDecided(granted);
            if (finishActivity) {
                this.host.finishIfRequested();
            }
        }
    }

    public final void startRequest() {
        if (this.requesting) {
            assert false;
            return;
        }
        this.requesting = true;
        Intent intent = VpnApprovalChecker.getApprovalIntent(this.host.getHostContext());
        // A null approval intent means no consent is needed, so the request succeeds at once; a
        // failed launch counts as denial.
        if (intent != null) {
            if (!this.host.startVpnIntent(intent)) {
                completeRequest(false, true);
            }
            return;
        }
        completeRequest(true, true);
    }

    public final void handleResultCode(int resultCode) {
        assert resultCode == -1 || resultCode == 0;
        // -1 is RESULT_OK; any other code counts as denial.
        completeRequest(resultCode == -1, true);
    }

    public final boolean cancelRequest() {
        if (!this.requesting) {
            return false;
        }
        completeRequest(false, true);
        return true;
    }

    public final void reset() {
        if (this.requesting) {
            completeRequest(false, false);
        }
    }

    private final VpnRequestHost host;
    private boolean requesting;
}
