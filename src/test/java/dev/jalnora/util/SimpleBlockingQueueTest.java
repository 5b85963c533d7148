package dev.jalnora.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SimpleBlockingQueueTest {

	@Test
	public void everyWaitingConsumerGetsAnItem() throws Exception {
		SimpleBlockingQueue<String> queue = new SimpleBlockingQueue<>();
		List<String> taken = Collections.synchronizedList(new ArrayList<>());
		Thread[] consumers = new Thread[2];
		for(int i = 0; i < consumers.length; i++) {
			consumers[i] = new Thread(() -> {
				try {
					taken.add(queue.poll());
				} catch(InterruptedException e) {
				}
			});
			consumers[i].setDaemon(true);
			consumers[i].start();
		}
		while(consumers[0].getState() != Thread.State.WAITING || consumers[1].getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		queue.add("a");
		queue.add("b");
		for(Thread consumer : consumers) {
			consumer.join(5000);
		}
		Collections.sort(taken);
		assertEquals(Arrays.asList("a", "b"), taken);
	}
}
