/*
 * Adjusts the game window in two ways. Before the window is created on macOS, it can strip one SDL
 * high-pixel-density flag. Whenever the framebuffer size is refreshed or resized, it shrinks the
 * stored size to the configured render-scale percentage. It also implements BraneRiaWindowAccess,
 * which lets other code force a refresh and notify the window's event handler, re-running the
 * scaling path.
 */
package com.braneria.mixin.client;

import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.BraneRiaWindowAccess;
import com.braneria.macos.MacNativeBridge;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class WindowMixin implements BraneRiaWindowAccess {
	@Unique
	private static final Logger BRANERIA_LOG = LoggerFactory.getLogger("BraneRia/Window");

	@Unique
	private static final long SDL_WINDOW_HIGH_PIXEL_DENSITY = 0x2000L;

	@Shadow
	private int framebufferWidth;

	@Shadow
	private int framebufferHeight;

	@Shadow
	@Final
	private WindowEventHandler eventHandler;

	/**
	 * Shadow stub whose body never runs; calls reach Window's own refreshFramebufferSize.
	 */
	@Shadow
	private void refreshFramebufferSize() {
		throw new AssertionError();
	}

	/** Retina: 关闭 SDL 窗口创建时的高 DPI 标志。 */
	@ModifyArg(
			method = "createWindow",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/renderpearl/api/device/GpuBackend;createWindow(Ljava/lang/String;IIJ)J"
			),
			index = 3
	)
	private long braneria$adjustRetinaWindowFlags(long flags) {
		if (MacNativeBridge.isMacOs() && BraneRiaConfig.get().disableRetinaHighDpi) {
			// Clears just that one bit and keeps every other creation flag as passed. The change
			// is logged each time it applies.
			long adjusted = flags & ~SDL_WINDOW_HIGH_PIXEL_DENSITY;
			BRANERIA_LOG.info(
					"Disabled macOS Retina HiDPI backing scale (SDL flags {} -> {})",
					flags,
					adjusted
			);
			return adjusted;
		}
		return flags;
	}

	@Inject(method = "refreshFramebufferSize", at = @At("TAIL"))
	private void braneria$scaleFramebufferOnRefresh(CallbackInfo ci) {
		braneria$applyRenderScale();
	}

	/**
	 * Runs right after onFramebufferResize writes framebufferHeight, so both new dimensions are
	 * scaled before the rest of that method continues.
	 */
	@Inject(
			method = "onFramebufferResize",
			at = @At(
					value = "FIELD",
					target = "Lcom/mojang/blaze3d/platform/Window;framebufferHeight:I",
					opcode = Opcodes.PUTFIELD,
					shift = At.Shift.AFTER
			)
	)
	private void braneria$scaleFramebufferOnResize(int width, int height, CallbackInfo ci) {
		braneria$applyRenderScale();
	}

	@Unique
	private void braneria$applyRenderScale() {
		int pct = BraneRiaConfig.get().renderScalePercent;
		// Only 50 to 99 percent scales. A value of 100 or more, or below 50, leaves the real
		// framebuffer size untouched.
		if (pct >= 100 || pct < 50) {
			return;
		}

		double scale = pct / 100.0;
		// Rounds, clears the low bit to make the size even, then enforces a minimum. For example,
		// 75% of 2560x1600 gives 1920x1200, while 50% of 500x300 gives 250x150, raised to 320x240.
		int scaledW = Math.max(320, (int) Math.round(framebufferWidth * scale) & ~1);
		int scaledH = Math.max(240, (int) Math.round(framebufferHeight * scale) & ~1);

		// The fields now hold the scaled size, so calling again without a fresh size would shrink
		// it a second time.
		framebufferWidth = scaledW;
		framebufferHeight = scaledH;
	}

	@Override
	public void braneria$triggerLiveUpscaleResize() {
		// This call hits the TAIL hook, so the render scale is re-applied before the handler hears
		// of the size change.
		refreshFramebufferSize();
		if (eventHandler != null) {
			eventHandler.framebufferSizeChanged();
		}
	}
}
