/* Stand-in for the game's Vulkan backend. (Skeleton: the Vulkan issue fills it in.) */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuSurface;

public class VulkanBackend implements GpuBackend {
	private final VulkanDevice device = new VulkanDevice();

	/** Compiles the game's few pipelines at start. */
	public void compileBuiltinPipelines() {
	}

	@Override
	public long createWindow(String title, int width, int height, long flags) {
		return 1L;
	}

	@Override
	public GpuSurface createSurface(long window) {
		return new VulkanGpuSurface(device);
	}

	@Override
	public void close() {
		device.close();
	}
}
