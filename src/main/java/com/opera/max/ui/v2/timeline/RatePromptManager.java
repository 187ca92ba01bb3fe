/*
 * Decides when to offer rate-us and share prompts by measuring the getExcessSent() total from
 * WebStatsMonitor against two ascending step tables. A single instance loads the rated step, the
 * share threshold and the mute flag from SharedPreferences, and markRated, markShared and mute
 * advance and persist that state. nextPrompt combines the state with an in-memory cooldown and
 * returns a PromptInfo or null. markRated has to run first, because markShared and mute do nothing
 * until a rated step exists.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.opera.max.web.TrafficCounter;
import com.opera.max.web.WebStatsMonitor;

public class RatePromptManager {

    /**
     * Ascending thresholds compared with getExcessSent() until something is rated; stepBetween
     * relies on this order because it stops at the first eligible step above the total.
     */
    private static final long[] rateSteps =
            {
                    6291456L,
                    10485760L,
                    15728640L,
                    26214400L,
                    31457280L,
                    41943040L,
                    52428800L,
                    78643200L,
                    104857600L,
                    131072000L,
                    157286400L,
                    209715200L,
                    262144000L,
                    314572800L,
                    419430400L,
                    524288000L,
                    786432000L,
                    1073741824L,
                    2147483648L,
                    3221225472L,
                    4294967296L,
                    5368709120L,
                    7516192768L,
                    10737418240L,
                    16106127360L,
                    26843545600L,
                    53687091200L,
                    107374182400L,
            };

    /**
     * Ascending thresholds for share prompts; markRated also takes the first share step above the
     * rated step from this table.
     */
    private static final long[] shareSteps =
            {
                    52428800L,
                    104857600L,
                    157286400L,
                    209715200L,
                    314572800L,
                    419430400L,
                    524288000L,
                    786432000L,
                    1073741824L,
                    2147483648L,
                    3221225472L,
                    4294967296L,
                    5368709120L,
                    7516192768L,
                    10737418240L,
                    16106127360L,
                    26843545600L,
                    53687091200L,
                    107374182400L,
            };
    private static RatePromptManager instance;
    private final Context context;
    /**
     * Elapsed-realtime at construction; while no prompt has been shown, nextPrompt waits a day
     * from this point.
     */
    private final long startTime;
    /**
     * Kept only in memory: zero means no prompt has been shown in this process, so after a restart
     * nextPrompt falls back to the startTime rule.
     */
    private long lastPromptTime;
    /**
     * Rate step persisted under the rated key; zero means not rated yet, which keeps nextPrompt on
     * RATE_US and makes markShared and mute do nothing.
     */
    private long ratedTime;
    /**
     * Persisted under the shared key; only share steps above it are eligible in nextPrompt and
     * markShared.
     */
    private long sharedTime;
    private boolean muted;

    private RatePromptManager(Context ctx) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // an activity.
        context = ctx.getApplicationContext();
        startTime = SystemClock.elapsedRealtime();

        SharedPreferences prefs = context.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE);
        ratedTime = prefs.getLong("rated", 0);
        sharedTime = prefs.getLong("shared", 0);
        muted = prefs.getBoolean("mute", false);
    }

    /**
     * Returns the first step above limit, the very first step when limit is zero, or zero when no
     * step is above it.
     */
    private static long firstStepAbove(long[] steps, long limit) {
        for (long t : steps) {
            if (limit == 0 || t > limit) {
                return t;
            }
        }

        return 0;
    }

    /**
     * Returns the largest step that is above limit and not above total, or zero if there is none.
     * With shareSteps, total 120000000 and limit 52428800, 104857600 fits and 157286400 exceeds
     * the total, so the result is 104857600.
     */
    private static long stepBetween(long[] steps, long total, long limit) {
        long last = 0;
        for (long t : steps) {
            if (limit == 0 || t > limit) {
                if (total < t) {
                    return last;
                }

                last = t;
            }
        }

        return last;
    }

    /**
     * Only the first call creates the instance; contexts passed to later calls are ignored.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            instance = new RatePromptManager(ctx);
        }
    }

    public static RatePromptManager getInstance(Context ctx) {
        init(ctx);

        return instance;
    }

    /**
     * Records the highest rate step the current total has reached, then seeds the share threshold.
     * With a total of 120000000, rated becomes 104857600 and the next share step is 157286400;
     * since 15142400 is at most 37286400, shared becomes 104857600. Nothing changes if the total
     * is below the first rate step.
     */
    public final void markRated() {
        assert ratedTime == 0 && sharedTime == 0;

        if (ratedTime == 0) {
            TrafficCounter m;
            long t;

            m = WebStatsMonitor.getInstance(context).getStats();
            t = stepBetween(rateSteps, m.getExcessSent(), ratedTime);
            assert t != 0;

            if (t != 0) {
                // Backdating by a day skips the repeat window, so nextPrompt waits one more day
                // before it offers the next prompt.
                lastPromptTime = SystemClock.elapsedRealtime() - 86400000L;
                assert lastPromptTime > 0;

                ratedTime = t;

                // the share threshold becomes whichever step is closer to the current savings
                t = firstStepAbove(shareSteps, t);

                if (t != 0) {
                    sharedTime = m.getExcessSent() - ratedTime <= t - m.getExcessSent() ? ratedTime : t;
                } else {
                    sharedTime = ratedTime;
                }

                SharedPreferences prefs = context.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE);
                prefs.edit().putLong("rated", ratedTime).putLong("shared", sharedTime).apply();
            }
        }
    }

    /**
     * Moves the share threshold to the highest share step above it that the total has reached, or
     * to the next step up when the total is closer to that one; only the shared key is persisted.
     */
    public final void markShared() {
        assert ratedTime != 0;

        if (ratedTime != 0) {
            TrafficCounter m;
            long t;

            m = WebStatsMonitor.getInstance(context).getStats();
            t = stepBetween(shareSteps, m.getExcessSent(), sharedTime);
            assert t != 0;

            if (t != 0) {
                lastPromptTime = SystemClock.elapsedRealtime() - 86400000L;
                assert lastPromptTime > 0;

                long next = firstStepAbove(shareSteps, t);

                if (next != 0) {
                    sharedTime = m.getExcessSent() - t <= next - m.getExcessSent() ? t : next;
                } else {
                    sharedTime = t;
                }

                SharedPreferences prefs = context.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE);
                prefs.edit().putLong("shared", sharedTime).apply();
            }
        }
    }

    /**
     * Acts only once both a rated step and a share threshold exist; any repeat window is ended
     * before muting, and while muted with a rated step nextPrompt returns null.
     */
    public final void mute() {
        assert !muted && ratedTime != 0 && sharedTime != 0;

        if (!muted && ratedTime != 0 && sharedTime != 0) {
            resetCooldown();

            muted = true;

            SharedPreferences prefs = context.getSharedPreferences("com.opera.max.tsmm", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("mute", muted).apply();
        }
    }

    /**
     * Inside the repeat window, moves the timestamp back so that the window closes now and the
     * next prompt needs another day; outside the window, or when no prompt has been shown, nothing
     * changes.
     */
    public final void resetCooldown() {
        long now = SystemClock.elapsedRealtime();

        if (lastPromptTime > 0 && now >= lastPromptTime && now < lastPromptTime + 86400000L) {
            lastPromptTime = now - 86400000L;
            assert lastPromptTime > 0;
        }
    }

    /**
     * Offers RATE_US until something is rated and SHARE after that; it returns null when sharing
     * is muted, when the total hasn't reached an eligible step, or when the cooldown rules refuse.
     */
    public final PromptInfo nextPrompt() {
        PromptType t = ratedTime == 0 ? PromptType.RATE_US : PromptType.SHARE;

        assert (!muted || t.isShare());

        PromptInfo p;

        if (t.isShare() && muted) {
            p = null;
        } else {
            TrafficCounter m = WebStatsMonitor.getInstance(context).getStats();
            long value = stepBetween(ratedTime != 0 ? shareSteps : rateSteps, m.getExcessSent(), ratedTime != 0 ? sharedTime : ratedTime);

            if (value == 0) {
                p = null;
            } else {
                p = new PromptInfo(t, value);
                long now = SystemClock.elapsedRealtime();
                boolean cooldown = lastPromptTime > 0;
                // within a day of the last prompt the same prompt keeps being returned
                if (!cooldown || now < lastPromptTime || now >= lastPromptTime + 86400000L) {
                    // A new prompt needs two days since the last one, or a day since startTime
                    // when none has been shown, plus getPercent() of at least 15; it then opens a
                    // new one-day repeat window.
                    if ((cooldown && now >= lastPromptTime + 86400000L + 86400000L
                            || !cooldown && now >= startTime + 86400000L)
                            && m.getPercent() >= 15) {
                        lastPromptTime = now;
                    } else {
                        p = null;
                    }
                }
            }
        }

        return p;
    }
}
