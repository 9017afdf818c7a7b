/* Stand-in for the game's Options: the few video options the client reads. */
package net.minecraft.client;

public class Options {
	private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(false);
	private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
	private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);

	public OptionInstance<Boolean> enableVsync() { return enableVsync; }
	public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
	public OptionInstance<Double> gamma() { return gamma; }
}
