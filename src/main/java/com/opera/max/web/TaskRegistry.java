/*
 * Keeps the tasks that receive network-state events and traffic patches. Any task whose
 * processUpdates returns false is dropped.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TaskRegistry
{
	private static final boolean assertionsOff = !UsageBase.class.desiredAssertionStatus();
	private final List tasks;

	public TaskRegistry()
	{
		tasks = new ArrayList();
	}

	public final void dispatch(NetworkState state)
	{
		TrafficTask task;
		// The update clause calls onEvent after each assignment, so every listed task gets the
		// event in list order.
		for (Iterator iterator = tasks.iterator(); iterator.hasNext(); task.onEvent(state))
			task = (TrafficTask) iterator.next();

	}

	public final void register(TrafficTask task, Scheduler scheduler)
	{
		if (!assertionsOff && tasks.contains(task))
		{
			throw new AssertionError();
		}
		// The task is listed only with a non-null scheduler and a null or current owner. It is
		// still attached, and attach asserts that the scheduler is non-null.
		if (scheduler != null && (task.owner == null || task.owner.isCurrent()))
		{
			tasks.add(task);
		}
		task.attach(scheduler);
	}

	public final void applyUpdates(Map patch)
	{
		for (Iterator iterator = tasks.iterator(); iterator.hasNext();)
		{
			TrafficTask task = (TrafficTask) iterator.next();
			// False means a patch key fell outside the task's range.
			if (!task.processUpdates(patch))
			{
				iterator.remove();
			}
		}
	
	}

	/**
	 * Detaching cancels any queued run; the result tells whether the task was listed.
	 */
	public final boolean unregister(TrafficTask task)
	{
		task.detachScheduler();
		return tasks.remove(task);
	}
}
