/*
 * Tracks three deadlines of a monthly data plan: the next daily reset, the next billing day and
 * the end of the calendar month. When one passes, it tells observers through PlanObservable. A
 * single handler timer fires just after the daily reset; onResetTimer checks all three deadlines,
 * notifies with a mask of those that passed and recomputes only those. Time changes reported by
 * TimeManager cancel the timer and recompute all three. The billing day and plan size are read
 * from preferences once, at construction.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.opera.max.util.TimeRange;

import java.util.Calendar;

public class DataPlanCycle
{
  /**
   * Created on the first getInstance; because the handler field is built with new Handler(), that
   * first call must run on a thread with a Looper.
   */
  private static DataPlanCycle instance;
  private long budgetDayResetMillis;
  /**
   * Stored billing day in the range 0..31; 0 means unset, and getBillingDay reads it as day 1.
   */
  private byte budgetDayOfMonth;
  private long dataPlanSize;
  private long billingResetTime;
  private long periodEndTime;
  private PlanObservable events = new PlanObservable((byte) 0);
  private Handler handler = new Handler();
  private Context context;
  private SharedPreferences preferences;
  private Runnable resetTask;

  public static synchronized DataPlanCycle getInstance(Context context) {
    if (instance == null) {
      instance = new DataPlanCycle(context);
    }
    return instance;
  }

  private DataPlanCycle(Context context) {
    this.budgetDayOfMonth = 0;
    this.dataPlanSize = 0L;
    this.context = context.getApplicationContext();
    this.preferences = this.context.getSharedPreferences("com.opera.boost.dataplan", 0);
    int budgetDayOfMonth = this.preferences.getInt("billing_day", 0);
    assert ((budgetDayOfMonth >= 0) && (budgetDayOfMonth <= 31));

    // A stored value outside 0..31 leaves the field at 0.
    if ((budgetDayOfMonth >= 0) && (budgetDayOfMonth <= 31) && (budgetDayOfMonth != this.budgetDayOfMonth)) {
      this.budgetDayOfMonth = (byte)budgetDayOfMonth;
    }

    long dataPlanSize = this.preferences.getLong("data_plan_size", 0L);
    assert (dataPlanSize >= 0L);

    if ((dataPlanSize >= 0L) && (dataPlanSize != this.dataPlanSize)) {
      this.dataPlanSize = dataPlanSize;
    }

    this.resetTask = new Runnable() {
      @Override
      public void run() {
        DataPlanCycle.this.onResetTimer();
      }
    };
    // 7 sets all three flag bits, so every deadline is computed before the first timer.
    scheduleResets(7);

    TimeManager timeManager = TimeManager.getInstance();
    // Whatever the event mask, any time change recomputes every deadline.
    timeManager.addListener(new IndexedTask() {
      @Override
      public void process(int eventMask) {
        DataPlanCycle.this.reschedule();
      }
    });
  }

  // resetFlags: 1 = next day, 2 = next billing day, 4 = end of calendar month
  private void scheduleResets(int resetFlags) {
    long currentTime = TimeRange.now();
    Calendar currentCalendar = TimeRange.todayCalendar();

    if ((resetFlags & 0x1) != 0) {
      // One day (86400000 ms) after the instant todayCalendar returns.
      this.budgetDayResetMillis = (currentCalendar.getTimeInMillis() + 86400000L);
    }

    if ((resetFlags & 0x4) != 0) {
      // Days left in the month, counting today: on day 20 of a 30-day month, 30 - 20 + 1 = 11, so
      // periodEndTime is 11 days after the calendar's time.
      int i = currentCalendar.getActualMaximum(5) - currentCalendar.get(5) + 1;
      this.periodEndTime = (currentCalendar.getTimeInMillis() + i * 86400000L);
    }

    if ((resetFlags & 2) != 0) {
      // On or after the billing day, the next one falls in the next month. Example: on 31 January
      // with billing day 31, the add moves to February, and its maximum of 28 (or 29) clamps the
      // day.
      if (currentCalendar.get(5) >= getBillingDay()) {
        currentCalendar.add(2, 1);
      }
      int i = currentCalendar.getActualMaximum(5);
      currentCalendar.set(5, Math.min(getBillingDay(), i));
      this.billingResetTime = currentCalendar.getTimeInMillis();
    }
    // Only the daily reset drives the timer. The +1 ms makes it fire after the deadline, so the >=
    // checks in onResetTimer pass; a deadline already past fires after 1 ms.
    long l = Math.max(0L, this.budgetDayResetMillis - currentTime) + 1L;
    this.handler.postDelayed(this.resetTask, l);
  }

  final synchronized void onResetTimer() {
    int resetFlags = 0;
    long currentTime = TimeRange.now();
    if (currentTime >= this.budgetDayResetMillis) {
      resetFlags |= 1;
    }
    if (currentTime >= this.billingResetTime) {
      resetFlags |= 2;
    }
    if (currentTime >= this.periodEndTime) {
      resetFlags |= 4;
    }
    if (resetFlags != 0) {
      this.events.notifyChanged(new PlanChangeEvent(resetFlags));
    }
    // Passing the mask recomputes only the deadlines that passed; with a mask of 0, the timer is
    // simply reposted for the same daily deadline.
    scheduleResets(resetFlags);
  }

  final synchronized void reschedule() {
    // The pending task is removed first to keep a single timer, because scheduleResets always
    // posts a new one.
    this.handler.removeCallbacks(this.resetTask);
    scheduleResets(7);
  }

  private byte getBillingDay() {
    return this.budgetDayOfMonth == 0 ? 1 : this.budgetDayOfMonth;
  }

  public final synchronized long getCurrentPeriodStart() {
    Calendar calendar = TimeRange.todayCalendar();
    // Before the billing day, the period began last month. Example: on 10 March with billing day
    // 31, it goes back to February and clamps to 28 February.
    if (calendar.get(5) < getBillingDay()) {
      calendar.add(2, -1);
    }
    int i = calendar.getActualMaximum(5);
    calendar.set(5, Math.min(getBillingDay(), i));
    return calendar.getTimeInMillis();
  }
}
