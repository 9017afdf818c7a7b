/* Stand-in for the game's Gui: the open screen, the toasts and the HUD drawn over the game. */
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
	private final Minecraft minecraft;
	private final ToastManager toastManager = new ToastManager();
	private Screen screen;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
		if (screen != null) {
			screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
		}
	}

	public Screen screen() {
		return screen;
	}

	public ToastManager toastManager() {
		return toastManager;
	}

	/**
	 * Only registered HUD elements draw here; the game's own hotbar, crosshair and chat are not
	 * drawn.
	 */
	public void extractHud(GuiGraphicsExtractor graphics) {
		for (HudElement element : HudElementRegistry.ELEMENTS.values()) {
			element.extractRenderState(graphics);
		}
	}

	public void extractRenderState(GuiGraphicsExtractor graphics) {
		extractHud(graphics);
		if (screen != null) screen.extractRenderState(graphics);
	}
}
