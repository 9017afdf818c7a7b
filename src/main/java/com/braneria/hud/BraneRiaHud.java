/*
 * Draws a small three-line telemetry panel over the game HUD from frame-rate, pacing, thermal and
 * culling readings. extractRenderState first bails out when the overlay is disabled, when the F3
 * debug overlay is open or when there is no font. It then calls refreshCachedLines at most every
 * 400 ms, and that call rebuilds the text, panel width and colours. Every other frame draws
 * straight from those static fields, so the formatting and width measuring stay out of the
 * per-frame path.
 */
package com.braneria.hud;

import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.MacNativeBridge;
import com.braneria.metrics.BraneRiaMetrics;
import com.braneria.pacing.FramePacer;
import com.braneria.vulkan.BraneRiaPipelineCache;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Semi-transparent telemetry overlay drawn in the top-left corner.
 *
 * <p><b>Threading:</b> {@link #extractRenderState} runs on the render thread.
 * We only read values from {@link BraneRiaMetrics} and {@link FramePacer};
 * a per-400ms refresh rebuilds cached strings so the
 * {@code String.format(Locale.ROOT, ...)} calls and text-width
 * measurement never run per frame.
 */
public final class BraneRiaHud implements HudElement {

    /**
     * Starts at zero, so the very first call always refreshes, and the placeholder values below
     * are replaced before anything is drawn.
     */
    private static long lastRefreshMs = 0;
    private static String cachedLine1 = "BraneRia Enterprise v2.0";
    private static String cachedLine2 = "";
    private static String cachedLine3 = "";
    /**
     * Widest of the three lines plus 12 px, which is the 6 px padding on both sides.
     */
    private static int cachedWidth = 180;
    /**
     * Colours are ARGB ints with the alpha byte fully opaque.
     */
    private static int cachedFpsColor = 0xFF4ADE80;
    private static int cachedThermalColor = 0xFF94A3B8;
    private static int cachedAccentColor = 0xFF38BDF8;

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics) {
        final BraneRiaConfig cfg = BraneRiaConfig.get();
        if (!cfg.showTelemetryHud) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // Don't fight the vanilla debug HUD (F3): if it's open we add nothing.
        if (mc.debugEntries.isOverlayVisible()) {
            return;
        }
        final Font font = mc.font;
        // Nothing can be measured or drawn without a font, so the frame is skipped and the cache
        // is left untouched.
        if (font == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        // Uses wall-clock time. If the clock steps backwards, the difference goes negative and
        // refreshing pauses until 400 ms past the stored time is reached again.
        if (now - lastRefreshMs >= 400) {
            lastRefreshMs = now;
            refreshCachedLines(font);
        }

        final int x = 6;
        final int y = 6;
        final int pad = 6;
        final int lineH = 10;
        // Three 10 px lines plus a 4 px top inset give a 34 px tall panel.
        final int height = lineH * 3 + 4;

        // Translucent background sized by the cached width, followed by a 2 px strip on the left
        // edge tinted with the accent colour.
        graphics.fill(x, y, x + cachedWidth, y + height, 0xA810141B);
        graphics.fill(x, y, x + 2, y + height, cachedAccentColor);

        graphics.text(font, cachedLine1, x + pad, y + 4, cachedFpsColor, true);
        graphics.text(font, cachedLine2, x + pad, y + 4 + lineH, cachedThermalColor, true);
        graphics.text(font, cachedLine3, x + pad, y + 4 + lineH * 2, 0xFFCBD5E1, true);
    }

    private static void refreshCachedLines(final Font font) {
        final int fps = BraneRiaMetrics.getCurrentFps();
        // The pacer's 1% low is preferred whenever it is positive; a value of 0 or less falls back
        // to the metrics figure.
        final int low1 = FramePacer.getLow1Fps() > 0 ? FramePacer.getLow1Fps() : BraneRiaMetrics.getOnePercentLowFps();
        final double jitter = FramePacer.getJitterStdDevMs();
        final int stab = FramePacer.getStabilityPercent();
        final int thermal = BraneRiaMetrics.getThermalState();
        final String thermalText = MacNativeBridge.getThermalStateLabel(thermal);
        final int culledE = BraneRiaMetrics.getLastEntitiesCulled();
        final int culledBE = BraneRiaMetrics.getLastBlockEntitiesCulled();

        cachedLine1 = String.format(Locale.ROOT,
            "BraneRia  %d FPS | 1%%:%d | +/-%.1fms (%d%%)",
            fps, low1, jitter, stab);
        final String gpuShort = MacNativeBridge.isLoaded()
            ? MacNativeBridge.getMetalGpuName()
            : "Vulkan/GL";
        // Caps the GPU name at 20 characters so a long device name cannot stretch the panel.
        final String gpuShortTrim = gpuShort.length() > 20 ? gpuShort.substring(0, 20) : gpuShort;
        final String cacheTag = BraneRiaPipelineCache.isActive() ? "VkCache" : "NoCache";
        final String antiStutter = FramePacer.isInAntiStutterRecovery() ? " | STABILIZING" : "";
        cachedLine2 = String.format(Locale.ROOT, "%s | %s | Thermal: %s%s", gpuShortTrim, cacheTag, thermalText, antiStutter);
        cachedLine3 = String.format(Locale.ROOT, "Culled: %dE %dBE | LightSkip: %d",
            culledE, culledBE, FramePacer.getLightmapPassesSkippedTotal());

        final int w1 = font.width(cachedLine1);
        final int w2 = font.width(cachedLine2);
        final int w3 = font.width(cachedLine3);
        cachedWidth = Math.max(w1, Math.max(w2, w3)) + 12;

        // Three bands: 120 and above, 60 to 119, and below 60. For example, 90 FPS gets the middle
        // colour.
        cachedFpsColor = fps >= 120 ? 0xFF4ADE80 : (fps >= 60 ? 0xFFFACC15 : 0xFFF87171);
        // States 0, 1 and 2 each have their own colour; any other value, negative ones included,
        // takes the default.
        cachedThermalColor = switch (thermal) {
            case 0 -> 0xFF94A3B8;
            case 1 -> 0xFFFACC15;
            case 2 -> 0xFFFB923C;
            default -> 0xFFF87171;
        };
        // A thermal state of 2 or higher takes precedence over anti-stutter recovery when choosing
        // the accent colour.
        cachedAccentColor = thermal >= 2 ? 0xFFFF5555
            : (FramePacer.isInAntiStutterRecovery() ? 0xFFFACC15 : 0xFF38BDF8);
    }
}
