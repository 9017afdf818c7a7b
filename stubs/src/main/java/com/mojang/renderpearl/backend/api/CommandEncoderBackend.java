/* Stand-in for the game's command encoder backend: the command buffer being recorded. */
package com.mojang.renderpearl.backend.api;

import org.lwjgl.vulkan.VkCommandBuffer;

public interface CommandEncoderBackend {
	VkCommandBuffer commandBuffer();
}
