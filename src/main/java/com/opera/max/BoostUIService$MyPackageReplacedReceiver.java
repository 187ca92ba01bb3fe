/*
 * On any broadcast it receives, calls ServerCapacity.hasPendingQueue with the context and ignores
 * the boolean result.
 */
package com.opera.max;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BoostUIService$MyPackageReplacedReceiver
  extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    ServerCapacity.hasPendingQueue(context);
  }
}
