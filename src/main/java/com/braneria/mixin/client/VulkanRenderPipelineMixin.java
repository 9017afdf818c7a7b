/*
 * Times each compile call per thread and reports the elapsed nanoseconds to BraneRiaPipelineCache.
 * When compile passes no pipeline cache to vkCreateGraphicsPipelines, it supplies that cache's
 * handle instead. The HEAD hook stores the start and the RETURN hook consumes it.
 */
package com.braneria.mixin.client;

import com.braneria.vulkan.BraneRiaPipelineCache;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanRenderPipeline.class)
public abstract class VulkanRenderPipelineMixin {

	@Unique
	private static final ThreadLocal<Long> BRANERIA_COMPILE_START = new ThreadLocal<>();

	@Inject(method = "compile", at = @At("HEAD"))
	private static void braneria$startCompileTimer(CallbackInfoReturnable<VulkanRenderPipeline> cir) {
		BRANERIA_COMPILE_START.set(System.nanoTime());
	}

	@Inject(method = "compile", at = @At("RETURN"))
	private static void braneria$endCompileTimer(CallbackInfoReturnable<VulkanRenderPipeline> cir) {
		Long start = BRANERIA_COMPILE_START.get();
		// With no stored start on this thread there is nothing to measure, so nothing is recorded.
		if (start == null) {
			return;
		}
		BraneRiaPipelineCache.recordCompileDurationNs(System.nanoTime() - start);
		BRANERIA_COMPILE_START.remove();
	}

	@ModifyArg(
			method = "compile",
			at = @At(
					value = "INVOKE",
					target = "Lorg/lwjgl/vulkan/VK12;vkCreateGraphicsPipelines(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkGraphicsPipelineCreateInfo$Buffer;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"
			),
			index = 1
	)
	private static long braneria$injectPipelineCache(long originalCache) {
		// A non-zero cache passed by compile is kept. Only the Vulkan null handle 0 is replaced,
		// by whatever getHandleOrNull returns.
		if (originalCache != 0L) {
			return originalCache;
		}
		return BraneRiaPipelineCache.getHandleOrNull();
	}
}
