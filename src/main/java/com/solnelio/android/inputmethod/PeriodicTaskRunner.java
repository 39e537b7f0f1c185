/*
 * Runs registered background services no more often than each service's period. registerTask
 * stores each task by name and restores its last run time from shared preferences. check, meant to
 * be called repeatedly, starts every task that has never run or whose period has passed, saving
 * the new time both in memory and on disk.
 */
package com.solnelio.android.inputmethod;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

// Utility class to periodically run tasks within Swype.
public class PeriodicTaskRunner
{
	/**
	 * Each task is both an IntentService and a Runnable; the system creates a fresh instance from
	 * the class when it starts, and onHandleIntent then calls run on that worker thread.
	 */
	public abstract static class RunnableTask extends IntentService implements Runnable
	{
		protected RunnableTask()
		{
			super("PeriodicTaskRunner.RunnableTask");
		}

		public abstract String getTaskName();
		public abstract long getRunPeriodMsec();

		@Override
		protected final void onHandleIntent(Intent intent)
		{
			run();
		}
	}

	private final Hashtable<String, Task> taskTable = new Hashtable<String, Task>();

	PeriodicTaskRunner()
	{
	}

	/**
	 * Register a task to run periodically.
	 * @param task
	 * @return true if the register was successful.
	 */
	public boolean registerTask(Context context, RunnableTask task)
	{
		String taskName = task.getTaskName();

		// Registering the same name again reuses its entry but keeps the old RunnableTask, so the
		// new instance is not stored.
		Task entry = taskTable.get(taskName);
		if (entry == null)
		{
			entry = new Task(task);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no run has been recorded, so the next check starts it at once.
		entry.lastRunTs = settings.getLong(PREFERENCE_PREFIX + taskName, -1);

		synchronized (this)
		{
			taskTable.put(taskName, entry);
		}

		return true;
	}

	static class Task
	{
		public final RunnableTask runnableTask;
		public long lastRunTs;

		Task(RunnableTask task)
		{
			runnableTask = task;
			lastRunTs = -1;
		}
	}

	private static final String PREFERENCE_PREFIX = "REPEATING_TASK_";

	/**
	 * Checks which tasks need to run and starts them.
	 * @param context
	 */
	public synchronized void check(Context context)
	{
		long nowTs = new Date().getTime();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPref.edit();

		for (Map.Entry<String, Task> taskEntry : taskTable.entrySet())
		{
			String name = taskEntry.getKey();
			Task task = taskEntry.getValue();

			String prefName = PREFERENCE_PREFIX + name;

			long lastRun = task.lastRunTs;
			// The elapsed time must exceed the period: with a period of 3600000, a last run at
			// 1000 and now at 3601000 the difference is exactly 3600000 and nothing runs; one
			// millisecond later it does.
			if (lastRun == -1 || nowTs - lastRun > task.runnableTask.getRunPeriodMsec())
			{
				// The time is saved before starting, so a failed start is not retried until the
				// period passes again.
				task.lastRunTs = nowTs; // in memory copy
				edit.putLong(prefName, nowTs); // on disk copy
				edit.commit();

				Log.i(ConfigSetting.LOGTAG, "starting background task: " + name);
				startTask(context, task.runnableTask);
			}
		}
	}

	private void startTask(Context context, RunnableTask task)
	{
		Context appContext = context.getApplicationContext();
		// Only the class is sent; the registered instance just supplies its name and period.
		appContext.startService(new Intent(appContext, task.getClass()));
	}
}
