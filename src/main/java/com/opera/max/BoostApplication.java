/*
 * Prepares the app process at start-up and turns any uncaught exception into a notification before
 * killing the process. onCreate loads the crash title and message from resources early, so the
 * text is ready before any crash, and localeListener reloads them on each locale change. Unless a
 * debugger is attached, onCreate saves the previous default handler and installs this object in
 * its place. A crash posts notification id 3, and the next start cancels that same id.
 */
package com.opera.max;

import android.app.Application;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.os.Debug;
import android.support.v4.app.NotificationCompat;

import com.AdX.tag.a;
import com.opera.max.crashhandler.CrashHandler;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.web.ChangeListener;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NotificationIntents;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UninstallFeedback;

public class BoostApplication extends Application
  implements Thread.UncaughtExceptionHandler
{
  private String crashMessage;
  private String crashTitle;
  private Thread.UncaughtExceptionHandler defaultHandler;
  /**
   * Keeps crashTitle and crashMessage in the current language, since they are read only at crash
   * time.
   */
  private final ChangeListener localeListener = new ChangeListener()
  {
    @Override
    public final void onChanged()
    {
      BoostApplication.this.loadCrashStrings();
    }
  };
  
  final void loadCrashStrings()
  {
    Resources resources = getResources();
    this.crashTitle = resources.getString(R.string.v2_crash_notification_header);
    this.crashMessage = resources.getString(R.string.v2_crash_notification_message);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    boolean firstRun = AppSettings.getInstance(this).isFirstRun();
    a.a(getApplicationContext(), !firstRun);
    TimeManager.getInstance();
    loadCrashStrings();
    LocaleUtils.getInstance().addListener(this.localeListener);
    ((NotificationManager)getSystemService("notification")).cancel(3);
    // With a debugger attached, the platform's default handler stays in place, and crashes are not
    // turned into a notification.
    if (!Debug.isDebuggerConnected())
    {
      this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
      CrashHandler.init(this);
    }
    UninstallFeedback.sendFeedback(this);
  }
  
  @Override
  public void uncaughtException(Thread thread, Throwable throwable)
  {
    try
    {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
      builder.setContentTitle(this.crashTitle);
      builder.setContentText(this.crashMessage);
      NotificationCompat.Builder iconBuilder = builder.setSmallIcon(R.drawable.v2_icon);
      iconBuilder.setContentIntent(NotificationIntents.createLaunchIntent(this));
      NotificationCompat.Builder autoCancelBuilder = iconBuilder.setAutoCancel(true);
      ((NotificationManager)getSystemService("notification")).notify(3, autoCancelBuilder.build());
      // The process ends right after posting, so on this path the saved handler is never called.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
    catch (Exception exception)
    {
      // If building or posting the notification throws, the crash goes to the handler saved in
      // onCreate, when there was one.
      if (this.defaultHandler != null) {
        this.defaultHandler.uncaughtException(thread, throwable);
      }
    }
  }
}
