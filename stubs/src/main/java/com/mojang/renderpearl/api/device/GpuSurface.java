/* Stand-in for the game's presentation surface (the swapchain). */
package com.mojang.renderpearl.api.device;

public interface GpuSurface extends AutoCloseable {
	/** Sizes the swapchain to the window's pixel size. */
	void configure(int width, int height);

	void acquireNextTexture();

	/** Blits the frame, rendered at the framebuffer size, to the acquired swapchain image. */
	void present(int frameWidth, int frameHeight);

	@Override
	void close();
}
