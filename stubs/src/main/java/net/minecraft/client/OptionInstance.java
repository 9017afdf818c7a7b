/* Stand-in for the game's OptionInstance: one option's value. */
package net.minecraft.client;

public class OptionInstance<T> {
	private volatile T value;

	public OptionInstance(T value) {
		this.value = value;
	}

	public T get() { return value; }
	public void set(T value) { this.value = value; }
}
