/* Stand-in for the game's title screen, shown at start and after leaving a world. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.literal("Title Screen"));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics) {
		graphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
		super.extractRenderState(graphics);
	}

	@Override
	public void onClose() {
	}
}
