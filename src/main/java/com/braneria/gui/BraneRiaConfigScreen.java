/*
 * Builds a settings screen that edits the shared BraneRiaConfig instance through preset buttons,
 * three tabs, on/off toggles and integer sliders, and draws a header describing the host hardware.
 * init always rebuilds every widget from the current config values, so preset clicks and tab
 * switches only change state and then call init again. Each toggle click, slider value and preset
 * click writes to the config and saves it straight away. Some callbacks also clear occlusion
 * caches, trigger an upscale resize or reconfigure the Cocoa window. extractRenderState adds text
 * around the widgets, and onClose saves once more before returning to the parent screen.
 */
package com.braneria.gui;

import com.braneria.BraneRiaPreLaunch;
import com.braneria.config.BraneRiaConfig;
import com.braneria.culling.OcclusionCuller;
import com.braneria.macos.BraneRiaWindowAccess;
import com.braneria.macos.MacNativeBridge;
import com.braneria.metrics.BraneRiaMetrics;
import com.braneria.vulkan.BraneRiaPipelineCache;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * BraneRia configuration screen.
 *
 * <p>Features:
 * <ul>
 *   <li>Tabbed configuration (macOS/Metal, Culling/Particles, Thermal/HUD)</li>
 *   <li>Numeric sliders (render scale, render distances, FPS caps, particle limits)</li>
 *   <li>Hardware info in header (P/E cores, Metal GPU, thermal state)</li>
 *   <li>Preset buttons</li>
 * </ul>
 * </p>
 */
public final class BraneRiaConfigScreen extends Screen {

    /**
     * May be null; onClose hands it to setScreen unchanged.
     */
    private final @Nullable Screen parent;
    /**
     * Kept as a field so the selected tab survives each init rebuild; any value other than 0 or 1
     * falls through to the Thermal & HUD branch.
     */
    private int activeTab = 0; // 0 = macOS, 1 = Culling, 2 = Thermal & HUD

    public BraneRiaConfigScreen(@Nullable Screen parent) {
        super(Component.literal("BraneRia — Apple Silicon & macOS Optimizer"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Required because init is called again from button callbacks; without clearing, every
        // rebuild would stack a second set of widgets on top of the old ones.
        this.clearWidgets();
        // The lambdas below capture this instance, so they write to the config object fetched
        // during this init call.
        BraneRiaConfig cfg = BraneRiaConfig.get();

        int centerX = this.width / 2;
        int colW = 178;
        int gap = 10;
        // Two 178-wide columns split by a 10px gap around the centre, e.g. width 400 gives centerX
        // 200, leftX 17 (ending at 195) and rightX 205.
        int leftX = centerX - colW - gap / 2;
        int rightX = centerX + gap / 2;

        // ── Preset Buttons (Top Row) ──
        int presetW = 72;
        // Five 72-wide buttons plus four 4px gaps span 376px, so the row starts 188px left of
        // centre.
        int presetStart = centerX - (presetW * 5 + 16) / 2;
        int presetY = 44;
        addPresetButton(presetStart, presetY, presetW, BraneRiaConfig.Preset.SILENT_120, "Silent 120");
        addPresetButton(presetStart + presetW + 4, presetY, presetW, BraneRiaConfig.Preset.EXTREME_MAC, "Extreme");
        addPresetButton(presetStart + (presetW + 4) * 2, presetY, presetW, BraneRiaConfig.Preset.SHADER_BOOST, "Shader+");
        addPresetButton(presetStart + (presetW + 4) * 3, presetY, presetW, BraneRiaConfig.Preset.BALANCED, "Balanced");
        addPresetButton(presetStart + (presetW + 4) * 4, presetY, presetW, BraneRiaConfig.Preset.ULTRA_POTATO, "Potato");

        // ── Tab Buttons ──
        int tabW = 116;
        // Three 116-wide tabs plus two 4px gaps span 356px, centred the same way as the presets.
        int tabStart = centerX - (tabW * 3 + 8) / 2;
        int tabY = 68;
        addTabButton(tabStart, tabY, tabW, 0, "macOS & Metal");
        addTabButton(tabStart + tabW + 4, tabY, tabW, 1, "Culling & Particles");
        addTabButton(tabStart + (tabW + 4) * 2, tabY, tabW, 2, "Thermal & HUD");

        // ── Active Tab Controls ──
        int y = 96;
        // Rows are 20px high, so a step of 24 leaves 4px between them; five rows from 96 put the
        // last one at y 192.
        int rowStep = 24;

        if (activeTab == 0) {
            // macOS/Metal Tab
            addIntSlider(leftX, y, colW, "GPU Upscale Res", "%", 50, 100,
                () -> cfg.renderScalePercent, v -> {
                    cfg.renderScalePercent = v;
                    // The resize hook runs only when the window object implements
                    // BraneRiaWindowAccess and a client exists; otherwise only the config value
                    // changes.
                    if (minecraft != null && minecraft.getWindow() instanceof BraneRiaWindowAccess win) {
                        win.braneria$triggerLiveUpscaleResize();
                    }
                });
            addToggle(rightX, y, colW, "MoltenVK Tuning*",
                () -> cfg.enableMoltenVkTuning, v -> cfg.enableMoltenVkTuning = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Metal Fast-Math*",
                () -> cfg.moltenVkFastMath, v -> cfg.moltenVkFastMath = v);
            addToggle(rightX, y, colW, "Apple MTLHeap*",
                () -> cfg.moltenVkUseMtlHeap, v -> cfg.moltenVkUseMtlHeap = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Metal Arg Buffers*",
                () -> cfg.moltenVkArgumentBuffers, v -> cfg.moltenVkArgumentBuffers = v);
            addToggle(rightX, y, colW, "Async Metal Submit*",
                () -> cfg.moltenVkAsyncSubmit, v -> cfg.moltenVkAsyncSubmit = v);
            y += rowStep;

            addToggle(leftX, y, colW, "VkPipelineCache (Disk)",
                () -> cfg.enablePersistentPipelineCache, v -> cfg.enablePersistentPipelineCache = v);
            addToggle(rightX, y, colW, "Apple P-Core QoS*",
                () -> cfg.enableAppleSiliconPCoreTuning, v -> cfg.enableAppleSiliconPCoreTuning = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Disable App Nap*",
                () -> cfg.disableMacAppNap, v -> cfg.disableMacAppNap = v);
            addToggle(rightX, y, colW, "Ultra-Low Latency*",
                () -> cfg.enableUltraLowLatency, v -> {
                    cfg.enableUltraLowLatency = v;
                    // Reapplied only when optimizeMetalLayer is on; the first argument is the
                    // inverse of the new latency flag, and the second is the current vsync option.
                    if (cfg.optimizeMetalLayer && minecraft != null) {
                        MacNativeBridge.optimizeCocoaWindow(
                            !v,
                            minecraft.options.enableVsync().get()
                        );
                    }
                });

        } else if (activeTab == 1) {
            // Culling & Particles Tab
            addToggle(leftX, y, colW, "Entity Occlusion",
                () -> cfg.enableEntityCulling, v -> { cfg.enableEntityCulling = v; OcclusionCuller.clearCaches(); });
            // Both occlusion toggles clear the OcclusionCuller caches along with flipping their
            // flag, while the distance sliders only store the value.
            addIntSlider(rightX, y, colW, "Entity Dist", "m", 16, 160,
                () -> cfg.maxEntityRenderDistance, v -> cfg.maxEntityRenderDistance = v);
            y += rowStep;

            addToggle(leftX, y, colW, "BlockEntity Occlusion",
                () -> cfg.enableBlockEntityCulling, v -> { cfg.enableBlockEntityCulling = v; OcclusionCuller.clearCaches(); });
            addIntSlider(rightX, y, colW, "BlockEntity Dist", "m", 16, 128,
                () -> cfg.maxBlockEntityRenderDistance, v -> cfg.maxBlockEntityRenderDistance = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Shadow Culling",
                () -> cfg.enableShadowCulling, v -> cfg.enableShadowCulling = v);
            // This is the only distance slider that can reach 0.
            addIntSlider(rightX, y, colW, "Shadow Dist", "m", 0, 64,
                () -> cfg.maxShadowDistance, v -> cfg.maxShadowDistance = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Particle Optimizer",
                () -> cfg.enableParticleOptimizer, v -> cfg.enableParticleOptimizer = v);
            // With a range of 7900, slider position 0.5 maps to 100 + round(0.5 × 7900) = 4050.
            addIntSlider(rightX, y, colW, "Max Particles", "", 100, 8000,
                () -> cfg.maxParticles, v -> cfg.maxParticles = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Skip Weather/Leaves",
                () -> cfg.skipAmbientWeatherParticles, v -> cfg.skipAmbientWeatherParticles = v);
            addIntSlider(rightX, y, colW, "Particle Dist", "m", 8, 96,
                () -> cfg.maxParticleDistance, v -> cfg.maxParticleDistance = v);

        } else {
            // Thermal & HUD Tab
            addToggle(leftX, y, colW, "Anti-Stutter Chunks",
                () -> cfg.enableAntiStutterChunkBudget, v -> cfg.enableAntiStutterChunkBudget = v);
            addToggle(rightX, y, colW, "Lightmap GPU Cache",
                () -> cfg.enableLightmapCaching, v -> cfg.enableLightmapCaching = v);
            y += rowStep;

            // Range starts at 0, unlike the other FPS sliders.
            addIntSlider(leftX, y, colW, "Smooth FPS Cap", "", 0, 240,
                () -> cfg.smoothFpsCap, v -> cfg.smoothFpsCap = v);
            addIntSlider(rightX, y, colW, "Raycasts/Frame", "", 8, 96,
                () -> cfg.maxRaycastsPerFrame, v -> cfg.maxRaycastsPerFrame = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Unfocused FPS Cap",
                () -> cfg.enableUnfocusedFpsCap, v -> cfg.enableUnfocusedFpsCap = v);
            addIntSlider(rightX, y, colW, "Unfocused FPS", "", 5, 60,
                () -> cfg.unfocusedFpsLimit, v -> cfg.unfocusedFpsLimit = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Thermal Adaptive",
                () -> cfg.enableThermalAdaptiveScaling, v -> cfg.enableThermalAdaptiveScaling = v);
            // The unit carries its own leading space; the other units are appended with no
            // separator.
            addIntSlider(rightX, y, colW, "Adaptive Target", " FPS", 30, 360,
                () -> cfg.adaptiveTargetFps, v -> cfg.adaptiveTargetFps = v);
            y += rowStep;

            addToggle(leftX, y, colW, "Live Telemetry HUD",
                () -> cfg.showTelemetryHud, v -> cfg.showTelemetryHud = v);
            addToggle(rightX, y, colW, "World-Unload Cleanup",
                () -> cfg.cleanupOnWorldUnload, v -> cfg.cleanupOnWorldUnload = v);
        }

        // ── Bottom Buttons ──
        int bottomY = this.height - 28;
        // Saves here and again inside onClose, so the config is written twice on this path.
        addRenderableWidget(Button.builder(
            Component.literal("Save & Close"),
            btn -> { BraneRiaConfig.get().save(); onClose(); }
        ).bounds(centerX - 104, bottomY, 100, 20).build());

        // Stays on the screen; clears the culler caches and saves without rebuilding any widgets.
        addRenderableWidget(Button.builder(
            Component.literal("Clear Caches"),
            btn -> { OcclusionCuller.clearCaches(); BraneRiaConfig.get().save(); }
        ).bounds(centerX + 4, bottomY, 100, 20).build());
    }

    // ── Widget Builders ─────────────────────────────────────────────────────────

    private void addPresetButton(int x, int y, int w, BraneRiaConfig.Preset preset, String label) {
        // A preset is bracketed only when its enum name exactly matches the stored activePreset
        // string; a null activePreset simply matches nothing.
        boolean active = preset.name().equals(BraneRiaConfig.get().activePreset);
        String text = active ? "[" + label + "]" : label;
        addRenderableWidget(Button.builder(
            Component.literal(text),
            btn -> {
                // The config is applied and saved, caches are cleared, and init runs last so every
                // label, slider position and the bracketed preset reflect the new values.
                BraneRiaConfig.get().applyPreset(preset);
                BraneRiaConfig.get().save();
                OcclusionCuller.clearCaches();
                this.init();
            }
        ).bounds(x, y, w, 20).build());
    }

    private void addTabButton(int x, int y, int w, int tabIdx, String label) {
        // The selected tab is shown between arrows; a click stores the index and rebuilds the
        // screen to show that tab's controls.
        String text = activeTab == tabIdx ? "> " + label + " <" : label;
        addRenderableWidget(Button.builder(
            Component.literal(text),
            btn -> { activeTab = tabIdx; this.init(); }
        ).bounds(x, y, w, 20).build());
    }

    private void addToggle(int x, int y, int w, String label,
                           Supplier<Boolean> getter, Consumer<Boolean> setter) {
        addRenderableWidget(Button.builder(
            toggleText(label, getter.get()),
            btn -> {
                // The new state is taken from the config through the getter, not from the widget,
                // so the button always flips whatever value is currently stored.
                boolean next = !getter.get();
                setter.accept(next);
                BraneRiaConfig.get().save();
                // Updates only this button's label instead of rebuilding the whole screen.
                btn.setMessage(toggleText(label, next));
            }
        ).bounds(x, y, w, 20).build());
    }

    private static Component toggleText(String label, boolean on) {
        return Component.literal(label + ": " + (on ? "ON" : "OFF"));
    }

    private void addIntSlider(int x, int y, int w, String label, String unit,
                              int min, int max,
                              IntSupplier getter,
                              IntConsumer setter) {
        // Maps the stored value to the slider's 0..1 position, e.g. 64 in 16..160 gives 48/144 ≈
        // 0.333. The min == max guard avoids dividing by zero, and the clamp pins out-of-range
        // config values to an end.
        double initial = max == min ? 0.0 : (double) (getter.getAsInt() - min) / (max - min);
        addRenderableWidget(new AbstractSliderButton(x, y, w, 20,
            Component.literal(label + ": " + getter.getAsInt() + unit),
            Math.clamp(initial, 0.0, 1.0)) {
            @Override
            protected void updateMessage() {
                // Inverse of the mapping above: 0.333 × 144 rounds to 48, which plus 16 gives back
                // 64.
                int val = min + (int) Math.round(value * (max - min));
                setMessage(Component.literal(label + ": " + val + unit));
            }

            @Override
            protected void applyValue() {
                // Uses the same formula as the label, so the shown and stored numbers always
                // agree; the config is saved on every applied value.
                int val = min + (int) Math.round(value * (max - min));
                setter.accept(val);
                BraneRiaConfig.get().save();
            }
        });
    }

    // ── Render ──────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        // The superclass runs first, so its output comes before the text lines added below.
        super.extractRenderState(graphics);

        int centerX = this.width / 2;

        // Title
        graphics.centeredText(font, this.title, centerX, 10, 0xFF38BDF8);

        // Hardware info line
        String hwLine;
        // Detailed CPU, core, GPU and thermal figures appear only when the native bridge is
        // loaded; otherwise a reduced fallback line is shown.
        if (MacNativeBridge.isLoaded()) {
            hwLine = String.format("%s (%dP/%dE) | Metal: %s (%d MB) | Thermal: %s | VkCache: %s (%d)",
                MacNativeBridge.getCpuBrand(),
                MacNativeBridge.getPerformanceCores(),
                MacNativeBridge.getEfficiencyCores(),
                MacNativeBridge.getMetalGpuName(),
                MacNativeBridge.getMetalMaxWorkingSetMb(),
                MacNativeBridge.getThermalStateLabel(
                    BraneRiaMetrics.getThermalState()
                ),
                BraneRiaPipelineCache.isActive() ? "ON" : "OFF",
                BraneRiaPipelineCache.getPipelinesServed()
            );
        } else {
            // The fallback reports the pipeline-cache state and the number of entries in
            // APPLIED_TUNINGS.
            hwLine = "Cross-Platform Mode | VkCache: " +
                     (BraneRiaPipelineCache.isActive() ? "ON" : "OFF") +
                     " | Active Tunings: " + BraneRiaPreLaunch.APPLIED_TUNINGS.size();
        }
        // Colours are ARGB with a fully opaque alpha byte.
        graphics.centeredText(font, hwLine, centerX, 24, 0xFF94A3B8);

        // Warning label
        if (activeTab == 0) {
            // Shown only on the first tab, whose asterisked toggles it refers to; height − 44
            // places it 16px above the bottom button row at height − 28.
            graphics.centeredText(font, "* Restart required to apply Retina HiDPI / MoltenVK / P-Core changes",
                centerX, this.height - 44, 0xFFFACC15);
        }
    }

    @Override
    public void onClose() {
        // Covers every way of leaving, including Escape, so no edit is lost even without pressing
        // Save.
        BraneRiaConfig.get().save();
        // With no client there is nowhere to navigate, so only the save takes effect.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(this.parent);
        }
    }
}
