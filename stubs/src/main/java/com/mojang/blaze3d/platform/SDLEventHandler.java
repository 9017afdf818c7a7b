/*
 * Stand-in for the game's SDL event handler: input that arrives (typed lines, window events) waits
 * in a queue until the render thread polls it.
 */
package com.mojang.blaze3d.platform;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SDLEventHandler {
	private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

	public void post(Runnable event) {
		pending.add(event);
	}

	/** Handles every event that has arrived; called by RenderSystem.pollEvents. */
	public void handleEvents() {
		Runnable event;
		while ((event = pending.poll()) != null) {
			event.run();
		}
	}
}
