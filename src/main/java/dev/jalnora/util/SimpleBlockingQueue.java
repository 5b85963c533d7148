package dev.jalnora.util;

import java.util.LinkedList;

public class SimpleBlockingQueue <T> {
	
	private LinkedList<T> queue;
	private boolean isLocked;
	
	public SimpleBlockingQueue() {
		super();
		queue = new LinkedList<T>();
	}
	
	public synchronized void add(T values) {
		queue.add(values);

		if (isLocked) {
			this.notifyAll(); // wake up the threads waiting for an item.
			isLocked = false;
		}
	}
	
	/**
	 * Blocks while the queue is empty until add is called. An interrupt while waiting throws
	 * InterruptedException. Every waiting thread wakes on add, and those that find the queue empty
	 * again wait on.
	 */
	public T poll() throws InterruptedException {
		synchronized (this) {
			while (queue.isEmpty()) {
				isLocked = true;
				this.wait();
			}
			return queue.poll();
		}
	}

}
