/* Stand-in for the game's Screen: a titled set of widgets sized to the window's GUI size. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<AbstractWidget> renderables = new ArrayList<>();

	protected Screen(Component title) {
		this.title = title;
	}

	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		init();
	}

	protected void init() {
	}

	protected void clearWidgets() {
		renderables.clear();
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		renderables.add(widget);
		return widget;
	}

	/**
	 * Returns a frozen copy of the widgets here; the game's Screen returns its live list of
	 * children.
	 */
	public List<AbstractWidget> children() {
		return List.copyOf(renderables);
	}

	public void extractRenderState(GuiGraphicsExtractor graphics) {
		for (AbstractWidget widget : List.copyOf(renderables)) {
			widget.extractRenderState(graphics);
		}
	}

	public void onClose() {
		minecraft.gui.setScreen(null);
	}
}
