/*
 * Callbacks VpnPermissionFlow needs from the component running a permission request.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;

interface VpnRequestHost {
    Context getHostContext();

    void finishIfRequested();

    void onVpnDecided(boolean granted);

    boolean startVpnIntent(Intent intent);
}
