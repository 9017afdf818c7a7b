/* Stand-in for the game's RenderSystem: polling window and input events. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.SDLEventHandler;

public final class RenderSystem {
	private RenderSystem() {}

	public static void pollEvents(SDLEventHandler handler) {
		handler.handleEvents();
	}
}
