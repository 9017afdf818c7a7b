/* Stand-in for the game's framerate limit tracker: the frame cap the loop waits to. */
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public class FramerateLimitTracker {
	private final Minecraft minecraft;

	public FramerateLimitTracker(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public int getFramerateLimit() {
		return minecraft.options.framerateLimit().get();
	}
}
