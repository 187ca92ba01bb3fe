/*
 * Runs on received broadcasts and calls PreinstallDiscovery.enable on every one. Further steps run
 * only for BOOT_COMPLETED, with AUTO_START on and no pending queue. In that case it counts the
 * boot and starts BoostUIService. If the client-disconnected option is off and VPN approval is
 * required, it also deals with the approval.
 */
package com.opera.max;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.web.ConnectionStarter;
import com.opera.max.web.NotificationIntents;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnApprovalHandler;

public class BoostUIService$StartAtBootReceiver
  extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    PreinstallDiscovery.enable(context);
    if ((!ServerCapacity.hasPendingQueue(context)) && (SettingsHelper.getOption(context, SettingKey.AUTO_START)) && ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())))
    {
      ConnectionStarter.incrementBootNumber(context.getApplicationContext());
      context.startService(new Intent(context, BoostUIService.class));
      if ((!SettingsHelper.getOption(context, SettingKey.CLIENT_DISCONNECTED)) && (VpnApprovalChecker.isApprovalRequired(context)))
      {
        // When skipping the approval prompt on reboot is off, the main screen opens with extra
        // com.opera.max.mad set to 4. Otherwise VpnApprovalHandler.handle is called.
        if (!AppSettings.getInstance(context).dontShowVpnApprovalOnReboot.getValue())
        {
          Intent approvalIntent = NotificationIntents.createMainIntent(context);
          approvalIntent.putExtra("com.opera.max.mad", 4);
          context.startActivity(approvalIntent);
        }
        else
        {
          VpnApprovalHandler.getInstance(context).handle();
        }
      }
    }
  }
}
