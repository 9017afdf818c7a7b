/* Stand-in for the game's Vulkan device. (Skeleton: the Vulkan issue makes a real device.) */
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkDevice;

public class VulkanDevice implements AutoCloseable {
	private VkDevice vkDevice;

	public VulkanDevice() {
	}

	public VkDevice vkDevice() {
		return vkDevice;
	}

	@Override
	public void close() {
	}
}
