/*
 * Runs PriorityRunnable tasks one at a time on a single minimum-priority thread.
 * getProcessesManager builds the executor around a PriorityBlockingQueue that puts the higher
 * priorityGroup first and, within a group, the task created later first. addTask hands tasks to
 * execute.
 */
package com.wellenor.shareapps.util;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadedBackgroundProcessManager extends ThreadPoolExecutor {

	private ThreadedBackgroundProcessManager(BlockingQueue<Runnable> queue) {

		// One worker thread; as it is a core thread, the 60-second keep-alive does not end it.
		super(1, 1, 60, TimeUnit.SECONDS, queue, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);

				return t;
			}
		});
	}

	public static ThreadedBackgroundProcessManager getProcessesManager() {
		// Capacity 10 is only the starting size, and the queue grows. The comparator casts, so
		// only PriorityRunnable instances can wait in it.
		PriorityBlockingQueue queue =
			new PriorityBlockingQueue<>(10, new Comparator<PriorityRunnable>() {

				@Override
				public int compare(PriorityRunnable o1, PriorityRunnable o2) {
					//The higher the value, the faster it is to execute
					if (o1.priorityGroup == o2.priorityGroup) {
						// Same group, creation numbers 7 and 4 gives 4 - 7 = -3, so task 7 runs
						// first: newest first.
						return o2.priority - o1.priority;
					} else {
						// UIGroup 10 against Load 9 puts the UI task first.
						return o2.priorityGroup - o1.priorityGroup;
					}
				}
			});

		return new ThreadedBackgroundProcessManager(queue);
	}

	public void addTask(PriorityRunnable task) {
		// The first task starts the worker thread directly; later tasks wait in the priority
		// queue, so ordering applies only among tasks waiting at the same time.
		execute(task);
	}

	public abstract static class PriorityRunnable implements Runnable {
		/**
		 * Shared by every task, so each task gets the next creation number.
		 */
		private static int priorityCount = 0;
		//The higher the number, the more priority it takes
		public static final int UIGroup = 10;
		public static final int LOVEGroup = 5;
		/**
		 * LOVEGroup and ANALYTICSGroup are equal, so their tasks are ordered by creation number
		 * alone.
		 */
		public static final int ANALYTICSGroup = 5;
		public static final int Load = 9;

		final int priority;
		final int priorityGroup;

		public PriorityRunnable(int priorityGroup) {
			this.priorityGroup = priorityGroup;
			priority = priorityCount++;
		}

		@Override
		public String toString() {
			return super.toString() + " priorityGroup: " + priorityGroup + " priority: " + priority;
		}
	}
}
