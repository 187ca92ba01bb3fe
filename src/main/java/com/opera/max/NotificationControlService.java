/*
 * Holds or drops foreground status with notification id 5, and the field foreground records which
 * one applies. The static instance points at the running service. startWithBuilder either forwards
 * to that instance or, when none runs, stores the builder in pendingBuilder and starts the
 * service. onCreate consumes the stored builder. onCreate always enters foreground first, then
 * leaves at once if the pin state is Disabled or the client is disconnected.
 */
package com.opera.max;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.IntSettingKey;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.ui.v2.TimelinePinState;

public class NotificationControlService
  extends Service
{
  private static NotificationControlService instance;
  private static NotificationCompat.Builder pendingBuilder;
  private boolean foreground;
  
  public static void start(Context context)
  {
    context.startService(new Intent(context, NotificationControlService.class));
  }
  
  public static void startWithBuilder(Context context, boolean show, NotificationCompat.Builder builder)
  {
    // With no running instance, the builder waits in pendingBuilder and the show argument is not
    // used; onCreate decides visibility from settings.
    if (instance == null)
    {
      pendingBuilder = builder;
      start(context);
    }
    else
    {
      instance.updateForeground(show, builder);
    }
  }
  
  private void updateForeground(boolean show, NotificationCompat.Builder builder)
  {
    // Only a change of state acts, so a request matching the current state does nothing, even with
    // a different builder.
    if ((show) && (!this.foreground))
    {
      startForeground(5, builder.build());
      this.foreground = true;
    }
    else if ((!show) && (this.foreground))
    {
      this.foreground = false;
      // Passing true also removes the notification.
      stopForeground(true);
    }
  }
  
  public static boolean shouldShowNotification(TimelinePinState pinState, boolean clientDisconnected)
  {
    // For example, any pin state but Disabled with the client connected gives true; Disabled or a
    // disconnected client gives false.
    return (pinState != TimelinePinState.Disabled) && (!clientDisconnected);
  }
  
  public static void stop(Context context)
  {
    context.stopService(new Intent(context, NotificationControlService.class));
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    instance = this;
    TimelinePinState pinState = TimelinePinState.fromValue(AppSettings.getInstance(this).getIntOption(IntSettingKey.MASTER_NOTIFICATION_STATE));
    NotificationCompat.Builder builder;
    if (pendingBuilder == null) {
      builder = new NotificationCompat.Builder(this);
    } else {
      builder = pendingBuilder;
    }
    // Cleared so that a later start without a builder does not reuse an old one.
    pendingBuilder = null;
    // Foreground is entered before the check, even when it is left right after.
    updateForeground(true, builder);
    if (!shouldShowNotification(pinState, SettingsHelper.getOption(this, SettingKey.CLIENT_DISCONNECTED))) {
      updateForeground(false, builder);
    }
  }
  
  @Override
  public void onDestroy()
  {
    // Clearing instance makes the next startWithBuilder start the service again instead of calling
    // the destroyed one.
    instance = null;
  }
}
