/*
 * Stand-in for the game's window: an SDL window made through the GPU backend, its real (screen)
 * size, its framebuffer size and its surface. There is no display: the real size is the one the
 * window was made with or resized to, and the framebuffer's real size is that size.
 */
package com.mojang.blaze3d.platform;

import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuSurface;

public class Window implements AutoCloseable {
	/** SDL window flags: Vulkan, resizable, high pixel density. */
	private static final long SDL_WINDOW_VULKAN = 0x10000000L, SDL_WINDOW_RESIZABLE = 0x20L, SDL_WINDOW_HIGH_PIXEL_DENSITY = 0x2000L;

	private final WindowEventHandler eventHandler;
	private final GpuBackend backend;
	private final String title;
	private long handle;
	private GpuSurface surface;
	private int screenWidth;
	private int screenHeight;
	private int framebufferWidth;
	private int framebufferHeight;
	private boolean iconified;

	public Window(WindowEventHandler eventHandler, GpuBackend backend, int width, int height, String title) {
		this.eventHandler = eventHandler;
		this.backend = backend;
		this.title = title;
		this.screenWidth = width;
		this.screenHeight = height;
		createWindow();
	}

	private void createWindow() {
		handle = backend.createWindow(title, screenWidth, screenHeight, SDL_WINDOW_VULKAN | SDL_WINDOW_RESIZABLE | SDL_WINDOW_HIGH_PIXEL_DENSITY);
		surface = backend.createSurface(handle);
		refreshFramebufferSize();
	}

	/** Reads the framebuffer's real size (here the window's pixel size). */
	private void refreshFramebufferSize() {
		framebufferWidth = screenWidth;
		framebufferHeight = screenHeight;
	}

	private void onFramebufferResize(int width, int height) {
		framebufferWidth = width;
		framebufferHeight = height;
		eventHandler.framebufferSizeChanged();
	}

	/** A resize of the window by the user (typed "resize W H"): SDL reports the new pixel size. */
	public void resize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		onFramebufferResize(width, height);
	}

	public GpuSurface surface() { return surface; }
	public int getWidth() { return framebufferWidth; }
	public int getHeight() { return framebufferHeight; }
	public int getScreenWidth() { return screenWidth; }
	public int getScreenHeight() { return screenHeight; }
	public int getGuiScaledWidth() { return screenWidth / 2; }
	public int getGuiScaledHeight() { return screenHeight / 2; }
	public boolean isIconified() { return iconified; }
	public void setIconified(boolean iconified) { this.iconified = iconified; }

	@Override
	public void close() {
		surface.close();
	}
}
