/* Stand-in for the game's GPU backend: makes the window and its surface. */
package com.mojang.renderpearl.api.device;

public interface GpuBackend extends AutoCloseable {
	/** Creates the SDL window with the given SDL flags; returns its handle. */
	long createWindow(String title, int width, int height, long flags);

	GpuSurface createSurface(long window);

	@Override
	void close();
}
