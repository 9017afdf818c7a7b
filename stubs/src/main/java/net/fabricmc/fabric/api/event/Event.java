/* Stand-in for Fabric API's Event: listeners registered in order; the game calls each of them. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** Called by the game stand-in where the real event fires. */
	public void fire(Consumer<T> call) {
		listeners.forEach(call);
	}
}
