/*
 * Starts parked threads under chosen names, switches on P-core tuning and calls
 * AppleSiliconThreadOrchestrator.onClientTick with chosen tick numbers to check the priority each
 * name gets and on which ticks a sweep runs. All threads wait on one latch, released at the end so
 * they can finish.
 */
package com.braneria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.AppleSiliconThreadOrchestrator;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** Job 14: thread priorities by thread name, swept every 60 ticks while the tuning option is on. */
class ThreadPriorityTest {
	@Test
	void sweepSetsPrioritiesByNameEverySixtyTicks() throws Exception {
		// The latch keeps every test thread alive, so each one still exists when a sweep looks at
		// threads by name.
		CountDownLatch done = new CountDownLatch(1);
		Thread render = start("Render thread", done), server = start("Server thread", done), io = start("IO-Worker-3", done), other = start("Other", done);
		BraneRiaConfig.get().enableAppleSiliconPCoreTuning = true;
		AppleSiliconThreadOrchestrator.onClientTick(1);
		assertEquals(Thread.MAX_PRIORITY, render.getPriority());
		assertEquals(7, server.getPriority());
		assertEquals(2, io.getPriority());
		assertEquals(Thread.NORM_PRIORITY, other.getPriority());
		// Only the IO worker is lowered, hence a tuned background count of 1.
		assertEquals(1, AppleSiliconThreadOrchestrator.getTunedBackgroundCount());

		Thread download = start("Download thread", done);
		// Ticks 1 and 61 sweep while 60 does not, so a thread started after tick 1 keeps normal
		// priority until tick 61.
		AppleSiliconThreadOrchestrator.onClientTick(60);
		assertEquals(Thread.NORM_PRIORITY, download.getPriority());
		AppleSiliconThreadOrchestrator.onClientTick(61);
		assertEquals(2, download.getPriority());
		done.countDown();
	}

	private static Thread start(String name, CountDownLatch done) {
		Thread t = new Thread(() -> {
			try {
				done.await();
			} catch (InterruptedException ignored) {
			}
		}, name);
		t.start();
		return t;
	}
}
