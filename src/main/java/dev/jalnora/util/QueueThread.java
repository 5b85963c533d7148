package dev.jalnora.util;

import java.util.LinkedList;

/**
 * Worker thread that passes queued items to onNextItem one at a time, in the order they were
 * added.
 */
public abstract class QueueThread <T> extends Thread {
	
	private LinkedList<T> queue;
	private boolean isLocked;
	
	public QueueThread() {
		super();
		queue = new LinkedList<T>();
	}

	@Override
	public final void run() {
		try {
			// The loop ends when the thread is interrupted, including while it waits on an empty
			// queue.
			while (!isInterrupted()) {
				loop();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void add(T values) {
		queue.add(values);

		// Notifies only when the worker has marked itself as waiting.
		if (isLocked) {
			this.notify(); // wake up the thread waiting for an item.
			isLocked = false;
		}
	}
	
	private void loop() throws InterruptedException {
		T job;
		synchronized (this) {
			// A wakeup that finds the queue still empty waits again.
			while (queue.isEmpty()) {
				isLocked = true;
				this.wait();
			}
			job = queue.poll();
		}

		onNextItem(job);
	}
	
	protected abstract void onNextItem(T job);
}
