/*
 * Patches the Vulkan surface in three places. During configure, a requested swapchain image count
 * of three drops to two when ultra-low-latency is on. After configure, the native Cocoa window and
 * layer settings are re-applied. In blitFromTexture, the copy to the swapchain is replaced so a
 * texture smaller than the swapchain is stretched to fill it. The shadowed swapchain width and
 * height are what the blit reads to choose its destination rectangle.
 */
package com.braneria.mixin.client;

import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.MacNativeBridge;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import net.minecraft.client.Minecraft;

import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageBlit;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuSurface.class)
public abstract class VulkanGpuSurfaceMixin {

	/**
	 * Rewrites only the first argument of configure's Math.max(int,int) call, and only an exact 3
	 * becomes 2. Any larger second operand still wins.
	 */
	@ModifyArg(
			method = "configure",
			at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(II)I"),
			index = 0
	)
	private int braneria$lowLatencySwapchainImages(int requestedCount) {
		if (BraneRiaConfig.get().enableUltraLowLatency && requestedCount == 3) {
			return 2;
		}
		return requestedCount;
	}

	@Shadow
	private int swapchainWidth;

	@Shadow
	private int swapchainHeight;

	@Inject(method = "configure", at = @At("TAIL"))
	private void braneria$reapplyMetalLayerAfterSwapchain(CallbackInfo ci) {
		BraneRiaConfig cfg = BraneRiaConfig.get();
		// Returns when the option is off or the native library did not load, so the bridge is
		// never called unloaded.
		if (!cfg.optimizeMetalLayer || !MacNativeBridge.isLoaded()) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		// A missing client or options object leaves vsync false. The first argument passed on is
		// the inverse of the ultra-low-latency flag.
		boolean vsync = mc != null && mc.options != null && mc.options.enableVsync().get();
		MacNativeBridge.optimizeCocoaWindow(!cfg.enableUltraLowLatency, vsync);
	}

	/**
	 * RenderScale 50–99% 时源贴图小于交换链，显示前硬件拉伸到交换链分辨率。
	 */
	@Redirect(
			method = "blitFromTexture",
			at = @At(
					value = "INVOKE",
					target = "Lorg/lwjgl/vulkan/VK12;vkCmdBlitImage(Lorg/lwjgl/vulkan/VkCommandBuffer;JIJILorg/lwjgl/vulkan/VkImageBlit$Buffer;I)V"
			)
	)
	private void braneria$hardwareUpscaleBlit(
			VkCommandBuffer cmdBuf,
			long srcImage,
			int srcLayout,
			long dstImage,
			int dstLayout,
			VkImageBlit.Buffer regions,
			int filter,
			CommandEncoderBackend origEncoder,
			GpuTextureView textureView
	) {
		int srcW = textureView.getWidth(0);
		int srcH = textureView.getHeight(0);
		// Uses the original regions and filter when the mip-0 size is non-positive or already
		// matches the swapchain, e.g. 1920x1080 into 1920x1080.
		if (srcW <= 0 || srcH <= 0 || (srcW == swapchainWidth && srcH == swapchainHeight)) {
			VK12.vkCmdBlitImage(cmdBuf, srcImage, srcLayout, dstImage, dstLayout, regions, filter);
			return;
		}

		// Only the first region is rewritten. The source covers the whole mip-0 texture, while the
		// destination Y offsets run from swapchainHeight down to 0, so the image is flipped
		// vertically as it fills the swapchain, e.g. 1440x810 into 1920x1080.
		VkImageBlit region = regions.get(0);
		region.srcOffsets(0).set(0, 0, 0);
		region.srcOffsets(1).set(srcW, srcH, 1);
		region.dstOffsets(0).set(0, swapchainHeight, 0);
		region.dstOffsets(1).set(swapchainWidth, 0, 1);

		// Linear filtering replaces the caller's filter in the scaled case only.
		VK12.vkCmdBlitImage(cmdBuf, srcImage, srcLayout, dstImage, dstLayout, regions, VK12.VK_FILTER_LINEAR);
	}
}
