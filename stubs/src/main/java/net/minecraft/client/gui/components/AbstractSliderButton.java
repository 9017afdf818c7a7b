/* Stand-in for the game's AbstractSliderButton: a value from 0 to 1 set by dragging. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	/** What dragging the handle to a position does. */
	public void setValue(double newValue) {
		double old = value;
		value = Math.clamp(newValue, 0.0, 1.0);
		if (old != value) applyValue();
		updateMessage();
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();
}
