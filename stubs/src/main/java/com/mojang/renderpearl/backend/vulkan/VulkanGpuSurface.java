/* Stand-in for the game's Vulkan surface. (Skeleton: the Vulkan issue fills it in.) */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;

import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkImageBlit;

public class VulkanGpuSurface implements GpuSurface {
	private final VulkanDevice device;
	private int swapchainWidth;
	private int swapchainHeight;
	private int imageCount;

	public VulkanGpuSurface(VulkanDevice device) {
		this.device = device;
	}

	@Override
	public void configure(int width, int height) {
		imageCount = Math.max(3, 2);
		swapchainWidth = width;
		swapchainHeight = height;
	}

	@Override
	public void acquireNextTexture() {
	}

	@Override
	public void present(int frameWidth, int frameHeight) {
	}

	void blitFromTexture(CommandEncoderBackend encoder, GpuTextureView texture) {
		VkImageBlit.Buffer regions = null;
		VK12.vkCmdBlitImage(encoder.commandBuffer(), 0L, 0, 0L, 0, regions, VK12.VK_FILTER_NEAREST);
	}

	@Override
	public void close() {
	}
}
