/*
 * Repeats a Thread's run body on a scheduled executor until a TaskResult reports success or the
 * try limit is reached, then cancels its own schedule. start schedules this object with a fixed
 * delay and keeps the returned future, which run uses to cancel itself, so start must be called
 * before the first run. The thread itself is never started: its run method executes on the
 * executor's thread.
 */
package org.dranovex.p2p.tasks;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TryTask implements Runnable {
	
	private final ScheduledExecutorService executor;
	private final Thread task;
	private final String taskName;
	private final TaskResult result;
	private final long initialDelay;
	private final int tries;
	private final long delay;
	private final TimeUnit unit;
	private int tryCount = 0;
	private ScheduledFuture<?> execution;
	
	public TryTask(final ScheduledExecutorService executor, final Thread task) {
		// Defaults are no initial delay, 5 tries and 3 seconds between them. With no result to
		// check, every try is used.
		this(executor, task, null, 0, 5, 3, TimeUnit.SECONDS);
	}
	
	/** 
	 * Create a task to run until a result is achieved or the retry count expires.
	 * 
	 * @param executor The executor to use.
	 * @param task The task to complete.
	 * @param result The expected result.
	 */
	public TryTask(final ScheduledExecutorService executor, final Thread task, TaskResult result) {
		this(executor, task, result, 0, 5, 3, TimeUnit.SECONDS);
	}
	
	public TryTask(final ScheduledExecutorService executor, final Thread task, long initialDelay) {
		this(executor, task, null, initialDelay, 5, 3, TimeUnit.SECONDS);
	}
	
	public TryTask(final ScheduledExecutorService executor, final Thread task, TaskResult result, long initialDelay, final int tries, final long delay,
			final TimeUnit unit) {
		this.executor = executor;
		this.task = task;
		this.taskName = task.getName();
		this.result = result;
		this.initialDelay = initialDelay;
		this.tries = tries;
		this.delay = delay;
		this.unit = unit;
	}
	
	@Override
	public void run() {
		// The check runs before each try. With 5 tries, the task runs five times and the sixth
		// tick cancels the schedule.
		if ((result != null && result.isSuccess()) || tryCount == tries) {
			execution.cancel(false);
			return;
		}
		
		tryCount++;
		
		task.run();
	}
	
	/**
	 * Start task.
	 */
	public void start() {
		execution = executor.scheduleWithFixedDelay(this, initialDelay, delay, unit);
	}
}
