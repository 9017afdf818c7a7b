/* Stand-in for the game's Registry: entries by Identifier, iterable in registration order. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
	private final Map<T, Identifier> keys = new LinkedHashMap<>();

	public <V extends T> V register(Identifier id, V value) {
		keys.put(value, id);
		return value;
	}

	public Identifier getKey(T value) {
		return keys.get(value);
	}

	@Override
	public Iterator<T> iterator() {
		return keys.keySet().iterator();
	}
}
