/*
 * Ties the persistent pipeline cache to the Vulkan device's lifetime. Once the device is made,
 * BraneRiaPipelineCache.init creates the cache on it, preloaded from disk; before the device is
 * closed, saveAndDestroy writes the cache back and destroys it while the device still exists.
 */
package com.braneria.mixin.client;

import com.braneria.vulkan.BraneRiaPipelineCache;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import org.lwjgl.vulkan.VkDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Persistent VkPipelineCache lifecycle.
 */
@Mixin(VulkanDevice.class)
public abstract class VulkanDeviceMixin {

	@Shadow
	private VkDevice vkDevice;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void braneria$createPipelineCache(CallbackInfo ci) {
		BraneRiaPipelineCache.init(vkDevice);
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void braneria$savePipelineCache(CallbackInfo ci) {
		BraneRiaPipelineCache.saveAndDestroy(vkDevice);
	}
}
