/* Stand-in for the game's Vulkan texture and its view: a 2D RGBA8 image with its own memory. */
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK13.*;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryRequirements;

public final class VulkanGpuTexture implements GpuTextureView, AutoCloseable {
	private final VkDevice device;
	private final long image;
	private final long memory;
	private final int width;
	private final int height;

	public VulkanGpuTexture(VulkanDevice device, int width, int height, int usage) {
		this.device = device.vkDevice();
		this.width = width;
		this.height = height;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer p = stack.mallocLong(1);
			VulkanDevice.check(vkCreateImage(this.device, VkImageCreateInfo.calloc(stack).sType$Default()
					.imageType(VK_IMAGE_TYPE_2D).format(VK_FORMAT_R8G8B8A8_UNORM).extent(e -> e.set(width, height, 1))
					.mipLevels(1).arrayLayers(1).samples(VK_SAMPLE_COUNT_1_BIT).tiling(VK_IMAGE_TILING_OPTIMAL).usage(usage)
					.initialLayout(VK_IMAGE_LAYOUT_UNDEFINED), null, p), "vkCreateImage");
			image = p.get(0);
			VkMemoryRequirements requirements = VkMemoryRequirements.malloc(stack);
			vkGetImageMemoryRequirements(this.device, image, requirements);
			memory = device.allocate(requirements, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
			VulkanDevice.check(vkBindImageMemory(this.device, image, memory, 0), "vkBindImageMemory");
		}
	}

	public long image() { return image; }
	@Override public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
	@Override public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }

	/** Records a layout transition of the image that waits for all earlier commands. */
	public void transition(VkCommandBuffer commandBuffer, int oldLayout, int newLayout) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
					.srcAccessMask(VK_ACCESS_MEMORY_WRITE_BIT).dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT)
					.oldLayout(oldLayout).newLayout(newLayout).srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
					.dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).image(image)
					.subresourceRange(r -> r.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1));
			vkCmdPipelineBarrier(commandBuffer, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0, null, null, barrier);
		}
	}

	@Override
	public void close() {
		vkDestroyImage(device, image, null);
		vkFreeMemory(device, memory, null);
	}
}
