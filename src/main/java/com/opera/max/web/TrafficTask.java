/*
 * Base for traffic collectors, with four synchronized flags: ready is set by activate once data is
 * installed, active comes from setActive, pending records a requested run, and changed is set by
 * subclasses. schedule posts through the Scheduler only when it first sets pending and an active
 * scheduler is attached. Otherwise the request waits for start or a later schedule. clearPending
 * resets pending and changed, and the optional TimeoutTimer is started or stopped with active once
 * ready.
 */
package com.opera.max.web;

import com.opera.max.util.TimeRange;

import java.util.Map;

public abstract class TrafficTask
{
	private static final boolean assertionsOff = !UsageBase.class.desiredAssertionStatus();
	private Scheduler scheduler;
	private TimeoutTimer taskHandle;
	private boolean active;
	private boolean pending;
	boolean changed;
	boolean ready;
	public final TimeRange owner;

	public TrafficTask()
	{
		owner = null;
		active = false;
		pending = false;
		changed = false;
		ready = false;
	}

	public TrafficTask(TimeRange target)
	{
		active = false;
		pending = false;
		changed = false;
		ready = false;
		owner = target;
	}

	final synchronized void detachScheduler()
	{
		if (scheduler != null)
		{
			scheduler.cancel(this);
			scheduler = null;
		}
	}

	final synchronized void attach(Scheduler target)
	{
		if (!assertionsOff && target == null)
		{
			throw new AssertionError();
		} else
		{
			scheduler = target;
			return;
		}
	}

	private void syncTask()
	{
		// Does nothing until a timer exists and activate has run.
		if (taskHandle == null || !ready)
		{
			return;
		}
		if (active)
			taskHandle.start();
		else
			taskHandle.stop();
	}

	protected void onEvent(NetworkState state)
	{
	}

	public final synchronized void setTask(TimeoutCallback timeout)
	{
		if (owner == null)
		{
			return;
		}
		// An earlier timer is stopped before it is replaced, so only one runs per task.
		if (taskHandle != null)
		{
			taskHandle.stop();
			taskHandle = null;
		}
		if (timeout != null)
		{
			taskHandle = new TimeoutTimer(owner, timeout);
			syncTask();
		}
	}

	public final synchronized void setActive(boolean state)
	{
		active = state;
		// Deactivating cancels a queued run but leaves pending set, so start can post it again
		// after reactivation.
		if (!active && scheduler != null)
			scheduler.cancel(this);
		syncTask();
	}

	protected final boolean isAllowed(long timestamp)
	{
		// A task without an owner accepts every timestamp.
		return owner == null || owner.contains(timestamp);
	}

	protected abstract boolean processUpdates(Map map);

	/**
	 * Clears the timer, then asks WebTrafficManager's instance to remove this collector.
	 */
	public final void dispose()
	{
		setTask((TimeoutCallback) null);
		WebTrafficManager.getInstance().removeCollector(this);
	}

	/**
	 * Posts a run that became pending before the scheduler was attached, such as the one from
	 * activate() in a constructor.
	 */
	public final synchronized void start()
	{
		if (pending && scheduler != null && active)
			scheduler.schedule(this);
	}

	public final synchronized boolean isReady()
	{
		return ready;
	}

	public final synchronized boolean isPending()
	{
		return pending;
	}

	public final synchronized boolean isActive()
	{
		return active;
	}

	public final synchronized void reset()
	{
		clearPending();
	}

	protected final void schedule()
	{
		// pending latches, so repeated calls give one queued run until clearPending.
		if (!pending)
		{
			pending = true;
			if (scheduler != null && active)
				scheduler.schedule(this);
		}
	}

	protected final void clearPending()
	{
		pending = false;
		changed = false;
	}

	protected final void activate()
	{
		// ready must be set before syncTask, which returns early otherwise.
		ready = true;
		syncTask();
		schedule();
	}



}
