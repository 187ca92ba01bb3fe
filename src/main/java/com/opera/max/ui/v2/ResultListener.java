/*
 * Callback that receives the time range the user chose.
 */
package com.opera.max.ui.v2;

import com.opera.max.util.TimeRange;

public interface ResultListener {

    public void onResult(TimeRange selectedTime);

}
