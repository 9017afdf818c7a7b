/*
 * Stand-in for the game's Vulkan surface. There is no display, so its swapchain is a set of real
 * images at the window's size; each frame is a real image at the framebuffer size that present
 * blits to the acquired swapchain image, submitted and waited for.
 */
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK13.*;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkImageBlit;

public class VulkanGpuSurface implements GpuSurface {
	/** The fewest images the presentation engine takes (the surface's minImageCount). */
	private static final int MIN_IMAGE_COUNT = 2;
	private final VulkanDevice device;
	private int swapchainWidth;
	private int swapchainHeight;
	private VulkanGpuTexture[] images = new VulkanGpuTexture[0];
	private int acquired;
	private VulkanGpuTexture frame;

	public VulkanGpuSurface(VulkanDevice device) {
		this.device = device;
	}

	@Override
	public void configure(int width, int height) {
		int imageCount = Math.max(3, MIN_IMAGE_COUNT);
		for (VulkanGpuTexture image : images) image.close();
		swapchainWidth = width;
		swapchainHeight = height;
		images = new VulkanGpuTexture[imageCount];
		for (int i = 0; i < imageCount; i++) {
			images[i] = new VulkanGpuTexture(device, width, height, VK_IMAGE_USAGE_TRANSFER_DST_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT);
		}
		acquired = 0;
		System.out.println("[Game] Swapchain " + width + "x" + height + ", " + imageCount + " images");
	}

	/** How many images the swapchain holds. */
	public int imageCount() { return images.length; }

	@Override
	public void acquireNextTexture() {
		acquired = (acquired + 1) % images.length;
	}

	/** The swapchain image acquired last. */
	public VulkanGpuTexture acquiredTexture() {
		return images[acquired];
	}

	@Override
	public void present(int frameWidth, int frameHeight) {
		if (frame == null || frame.getWidth(0) != frameWidth || frame.getHeight(0) != frameHeight) {
			if (frame != null) frame.close();
			frame = new VulkanGpuTexture(device, frameWidth, frameHeight, VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT);
		}
		device.submit(commandBuffer -> {
			frame.transition(commandBuffer, VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL);
			acquiredTexture().transition(commandBuffer, VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
			blitFromTexture(() -> commandBuffer, frame);
		});
	}

	/**
	 * Records the copy of a texture (mip 0, in TRANSFER_SRC layout) to the acquired swapchain image
	 * (in TRANSFER_DST layout): the part both cover, pixel for pixel.
	 */
	public void blitFromTexture(CommandEncoderBackend encoder, GpuTextureView texture) {
		int width = Math.min(texture.getWidth(0), swapchainWidth);
		int height = Math.min(texture.getHeight(0), swapchainHeight);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkImageBlit.Buffer regions = VkImageBlit.calloc(1, stack)
					.srcSubresource(l -> l.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1))
					.dstSubresource(l -> l.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1));
			regions.srcOffsets(1).set(width, height, 1);
			regions.dstOffsets(1).set(width, height, 1);
			VK12.vkCmdBlitImage(encoder.commandBuffer(), ((VulkanGpuTexture) texture).image(), VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
					acquiredTexture().image(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, regions, VK12.VK_FILTER_NEAREST);
		}
	}

	@Override
	public void close() {
		for (VulkanGpuTexture image : images) image.close();
		images = new VulkanGpuTexture[0];
		if (frame != null) frame.close();
		frame = null;
	}
}
