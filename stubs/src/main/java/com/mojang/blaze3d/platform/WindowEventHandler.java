/* Stand-in for the game's window event handler: the client hears of size changes through it. */
package com.mojang.blaze3d.platform;

public interface WindowEventHandler {
	void framebufferSizeChanged();
}
