/* Stand-in for the game's AbstractWidget: a labelled rectangle that draws itself. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
	protected int x, y, width, height;
	private Component message;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public Component getMessage() { return message; }
	public void setMessage(Component message) { this.message = message; }
	public int getX() { return x; }
	public int getY() { return y; }

	/**
	 * There is no visible flag here, so every widget draws; the game's widgets skip drawing while
	 * hidden.
	 */
	public void extractRenderState(GuiGraphicsExtractor graphics) {
		graphics.fill(x, y, x + width, y + height, 0xFF3A3A3A);
		graphics.centeredText(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
	}
}
