/* Stand-in for the game's Vulkan render pipeline. (Skeleton: the Vulkan issue fills it in.) */
package com.mojang.renderpearl.backend.vulkan;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;

public class VulkanRenderPipeline {
	private final long handle;

	private VulkanRenderPipeline(long handle) {
		this.handle = handle;
	}

	public static VulkanRenderPipeline compile(VulkanDevice device, String name, VkGraphicsPipelineCreateInfo.Buffer infos, LongBuffer out) {
		VK12.vkCreateGraphicsPipelines(device.vkDevice(), 0L, infos, null, out);
		return new VulkanRenderPipeline(out.get(0));
	}
}
