/*
 * A sticky service that starts the app's background parts and keeps the VPN connected or
 * disconnected to match settings and device state. onCreate starts monitors and managers,
 * registers four listeners and makes a first VPN decision. onDestroy removes the same four
 * listeners and stops or releases most of what onCreate started. updateVpnState is where the VPN
 * decision is made, and changes in settings, VPN state and tethering each call it again.
 */
package com.opera.max;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.crashhandler.CrashSenderService;
import com.opera.max.interop.service.ServiceControl;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.MasterNotificationManager;
import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.ui.v2.timeline.RatePromptManager;
import com.opera.max.util.FlurryPeriodicReportService;
import com.opera.max.util.NetworkStats;
import com.opera.max.util.ReportManager;
import com.opera.max.web.ActionCallback;
import com.opera.max.web.ChargeUpDialogControl;
import com.opera.max.web.LowSavingsReminderControl;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TaskCallback;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnListener;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.UpdateChecker;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebStatsMonitor;

public class BoostUIService
  extends Service
{
  private MasterNotificationManager notifier;
  private UpdateChecker backgroundWorker;
  private TaskCallback tetheringListener;
  /**
   * Last tethering availability seen by the tethering listener, so the dialog appears only on a
   * change from unavailable to available.
   */
  boolean tetheringActive;
  private NoOpSettingListener settingsListener = new NoOpSettingListener()
  {
    @Override
    public final void onOptionChanged(SettingKey key, boolean value)
    {
      // Among settings, only CLIENT_DISCONNECTED feeds updateVpnState, so other keys are ignored.
      if (key == SettingKey.CLIENT_DISCONNECTED) {
        BoostUIService.this.updateVpnState();
      }
    }
  };
  /**
   * Any VPN state notification re-runs the connect or disconnect decision.
   */
  private ActionCallback vpnListener = new ActionCallback()
  {
    @Override
    public final void onAction()
    {
      BoostUIService.this.updateVpnState();
    }
  };
  
  /**
   * Told only on a change; the dialog shows only while another VPN is active, so only on the
   * change to active.
   */
  private ThirdPartyVpnListener thirdPartyVpnListener = new ThirdPartyVpnListener()
  {
    @Override
    public final void onThirdPartyVpnChanged()
    {
      DialogThirdPartyVpnActivated.showIfNeeded(BoostUIService.this);
    }
  };
  
  public BoostUIService()
  {
    // Runs updateVpnState first, since tethering availability is one of its conditions, then
    // compares availability with tetheringActive. For example, stored false and now true sets the
    // field to true and shows the dialog. Stored true and now false sets it to false and shows
    // nothing. Equal values change nothing.
    this.tetheringListener = new TaskCallback()
    {
      @Override
      public final void execute()
      {
        BoostUIService.this.updateVpnState();
        boolean available = TetheringManager.getInstance(BoostUIService.this).isTetheringAvailable();
        if (BoostUIService.this.tetheringActive != available)
        {
          BoostUIService.this.tetheringActive = available;
          if (BoostUIService.this.tetheringActive) {
            DialogTetheringActivated.showIfNeeded(BoostUIService.this);
          }
        }
      }
    };
  }
  
  final void updateVpnState()
  {
    // Connects only when all four tests pass. For example, with the option off, VPN supported and
    // no approval needed but tethering available, the last test fails, so disconnect is called.
    if ((!SettingsHelper.getOption(this, SettingKey.CLIENT_DISCONNECTED)) && (VpnStateManager.getInstance(this).isVpnSupported()) && (!VpnApprovalChecker.isApprovalRequired(this)) && (!TetheringManager.getInstance(this).isTetheringAvailable())) {
      VpnStateManager.getInstance(this).connect();
    } else {
      VpnStateManager.getInstance(this).disconnect();
    }
  }
  
  /**
   * Starts the service only when AUTO_START is on; calling startService on an already running
   * service does not create a second instance.
   */
  public static void startIfAutoStart(Context context)
  {
    if (SettingsHelper.getOption(context, SettingKey.AUTO_START)) {
      context.startService(new Intent(context, BoostUIService.class));
    }
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding is handed to ServiceControl, and onUnbind resets it.
    return ServiceControl.onBind();
  }
  
  @Override
  public void onCreate()
  {
    RatePromptManager.init(this);
    WebStatsMonitor.getInstance(this).start();
    this.notifier = new MasterNotificationManager(this);
    this.backgroundWorker = new UpdateChecker(this);
    NetworkStats.initialize(this);
    ReportManager.getInstance(this);
    FlurryPeriodicReportService.scheduleReport(this);
    CrashSenderService.setupAlarm(this);
    AppSettings.getInstance(this).addListener(this.settingsListener);
    TetheringManager.getInstance(this).addListener(this.tetheringListener);
    ThirdPartyVpnManager.getInstance().addListener(this.thirdPartyVpnListener);
    // Seeding with the current availability means tethering that is already on at start does not
    // show the dialog; only later changes do.
    this.tetheringActive = TetheringManager.getInstance(this).isTetheringAvailable();
    VpnStateManager.getInstance(this).addListener(this.vpnListener);
    // Makes the first connect or disconnect decision now rather than waiting for a listener call.
    updateVpnState();
    NotificationControlService.start(this);
    ChargeUpDialogControl chargeUpDialogControl = ChargeUpDialogControl.getInstance(this);
    // The control registers itself on its own chargeUpManager; onDestroy removes it the same way
    // and also cancels its network listener and reminder.
    chargeUpDialogControl.chargeUpManager.addListener(chargeUpDialogControl);
    LowSavingsReminderControl.getInstance(this);
    PreinstallHandler.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The null checks and the nulling let a repeated onDestroy skip parts that were already
    // released.
    if (this.notifier != null)
    {
      this.notifier.destroy();
      this.notifier = null;
    }
    if (this.backgroundWorker != null)
    {
      this.backgroundWorker.stop();
      this.backgroundWorker = null;
    }
    PreinstallHandler.getInstance(this).release();
    VpnStateManager.getInstance(this).removeListener(this.vpnListener);
    TetheringManager.getInstance(this).removeListener(this.tetheringListener);
    ThirdPartyVpnManager.getInstance().removeListener(this.thirdPartyVpnListener);
    AppSettings.getInstance(this).removeListener(this.settingsListener);
    ChargeUpDialogControl chargeUpDialogControl = ChargeUpDialogControl.getInstance(this);
    chargeUpDialogControl.chargeUpManager.removeListener(chargeUpDialogControl);
    chargeUpDialogControl.unregisterNetworkListener();
    chargeUpDialogControl.cancelReminder();
    NotificationControlService.stop(this);
    WebStatsMonitor.getInstance(this).stop();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Returns START_STICKY, so the system recreates the service after killing it.
    return 1;
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    // ServiceControl is reset when the last client unbinds; super returns false, so onRebind is
    // not requested.
    ServiceControl.reset();
    return super.onUnbind(intent);
  }
}
