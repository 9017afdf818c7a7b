/* Stand-in for the game's Vulkan render pipeline: one real graphics pipeline. */
package com.mojang.renderpearl.backend.vulkan;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;

public class VulkanRenderPipeline implements AutoCloseable {
	private final VulkanDevice device;
	private final String name;
	private final long handle;

	private VulkanRenderPipeline(VulkanDevice device, String name, long handle) {
		this.device = device;
		this.name = name;
		this.handle = handle;
	}

	/** Creates the pipeline the create info describes (the game passes no pipeline cache). */
	public static VulkanRenderPipeline compile(VulkanDevice device, String name, VkGraphicsPipelineCreateInfo.Buffer infos, LongBuffer out) {
		VulkanDevice.check(VK12.vkCreateGraphicsPipelines(device.vkDevice(), 0L, infos, null, out), "vkCreateGraphicsPipelines " + name);
		return new VulkanRenderPipeline(device, name, out.get(0));
	}

	@Override
	public void close() {
		VK12.vkDestroyPipeline(device.vkDevice(), handle, null);
	}
}
