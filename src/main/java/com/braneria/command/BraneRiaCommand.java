/*
 * Registers a client-side "braneria" command tree with Brigadier. The bare command opens the
 * config screen, and its subcommands print a status report, toggle the telemetry HUD, reload the
 * config from disk, or switch presets. Every branch works on the shared BraneRiaConfig returned by
 * get(), and the ones that change settings save it before sending chat feedback. Each executes
 * lambda returns 1 as its success count.
 */
package com.braneria.command;

import com.braneria.BraneRiaPreLaunch;
import com.braneria.config.BraneRiaConfig;
import com.braneria.culling.OcclusionCuller;
import com.braneria.gui.BraneRiaConfigScreen;
import com.braneria.macos.MacNativeBridge;
import com.braneria.metrics.BraneRiaMetrics;
import com.braneria.vulkan.BraneRiaPipelineCache;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Interactive in-game runtime diagnostic command suite.
 */
public final class BraneRiaCommand {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private BraneRiaCommand() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(
                ClientCommands.literal("braneria")
                        .executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            // mc.execute hands the screen change to the client's own thread. The
                            // screen open at that moment is passed to the new config screen's
                            // constructor.
                            mc.execute(() -> mc.gui.setScreen(new BraneRiaConfigScreen(mc.gui.screen())));
                            return 1;
                        })
                        .then(ClientCommands.literal("status")
                                .executes(ctx -> {
                                    printStatus(ctx.getSource());
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("hud")
                                .executes(ctx -> {
                                    BraneRiaConfig cfg = BraneRiaConfig.get();
                                    // Flips the shared instance in place. save() then sanitizes
                                    // and writes every field, not just this flag.
                                    cfg.showTelemetryHud = !cfg.showTelemetryHud;
                                    cfg.save();
                                    ctx.getSource().sendFeedback(Component.literal("[BraneRia] Telemetry HUD: " + (cfg.showTelemetryHud ? "ON" : "OFF")));
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("reload")
                                .executes(ctx -> {
                                    // load() replaces the shared instance, so later get() calls
                                    // see the file's values. The culling caches are cleared
                                    // afterwards, in the same order as applyPreset uses.
                                    BraneRiaConfig.load();
                                    OcclusionCuller.clearCaches();
                                    ctx.getSource().sendFeedback(Component.literal("[BraneRia] Config reloaded from config/braneria.json"));
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("preset")
                                .then(ClientCommands.literal("extreme")
                                        .executes(ctx -> applyPreset(ctx.getSource(), BraneRiaConfig.Preset.EXTREME_MAC))
                                )
                                .then(ClientCommands.literal("shader")
                                        .executes(ctx -> applyPreset(ctx.getSource(), BraneRiaConfig.Preset.SHADER_BOOST))
                                )
                                .then(ClientCommands.literal("balanced")
                                        .executes(ctx -> applyPreset(ctx.getSource(), BraneRiaConfig.Preset.BALANCED))
                                )
                                .then(ClientCommands.literal("potato")
                                        .executes(ctx -> applyPreset(ctx.getSource(), BraneRiaConfig.Preset.ULTRA_POTATO))
                                )
                        )
        );
    }

    /**
     * Overwrites the preset's fields on the shared config, persists them, then clears the culling
     * caches. It returns 1 so the executes lambdas can return its result directly. The feedback
     * shows displayName, for example "Extreme Mac FPS", not the enum name.
     */
    private static int applyPreset(FabricClientCommandSource src, BraneRiaConfig.Preset preset) {
        BraneRiaConfig cfg = BraneRiaConfig.get();
        cfg.applyPreset(preset);
        cfg.save();
        OcclusionCuller.clearCaches();
        src.sendFeedback(Component.literal("[BraneRia] Preset switched to: " + preset.displayName + " (Restart to apply Retina/MoltenVK changes if toggled)"));
        return 1;
    }

    /**
     * Sends one chat line per group of values. The two native bridge lines are sent only when
     * MacNativeBridge.isLoaded() is true, and a single "inactive" line replaces them otherwise.
     */
    private static void printStatus(FabricClientCommandSource src) {
        BraneRiaConfig cfg = BraneRiaConfig.get();
        src.sendFeedback(Component.literal("=== BraneRia Apple Silicon & macOS Optimizer ==="));
        // Locale.ROOT keeps the decimal point fixed whatever the system locale is, so 16.7ms never
        // prints as 16,7ms. The doubled %% prints one literal percent sign.
        src.sendFeedback(Component.literal(String.format(Locale.ROOT,
                "Preset: %s | FPS: %d (1%% low: %d, %.1fms)",
                cfg.activePreset, BraneRiaMetrics.getCurrentFps(), BraneRiaMetrics.getOnePercentLowFps(), BraneRiaMetrics.getAvgFrameTimeMs()
        )));

        if (MacNativeBridge.isLoaded()) {
            src.sendFeedback(Component.literal(String.format(Locale.ROOT,
                    "Hardware: %s (%dP + %dE cores) | Metal: %s (%d MB, MetalFX=%s)",
                    MacNativeBridge.getCpuBrand(), MacNativeBridge.getPerformanceCores(), MacNativeBridge.getEfficiencyCores(),
                    MacNativeBridge.getMetalGpuName(), MacNativeBridge.getMetalMaxWorkingSetMb(),
                    MacNativeBridge.supportsMetalFx() ? "YES" : "NO"
            )));
            src.sendFeedback(Component.literal(String.format(Locale.ROOT,
                    "Thermal: %s | Tunings: %s",
                    MacNativeBridge.getThermalStateLabel(BraneRiaMetrics.getThermalState()),
                    BraneRiaPreLaunch.APPLIED_TUNINGS
            )));
        } else {
            src.sendFeedback(Component.literal("Native macOS Bridge: inactive (non-macOS)"));
        }

        // The adaptive scale is a fraction turned into a whole percent. For example, 0.856f
        // becomes 85.6 and Math.round gives 86, shown as "86%".
        src.sendFeedback(Component.literal(String.format(Locale.ROOT,
                "VkPipelineCache: %s (loaded %d KB, served %d pipelines) | Culled/frame: %dE %dBE %dS %dP | Adaptive: %d%%",
                BraneRiaPipelineCache.isActive() ? "ACTIVE" : "INACTIVE",
                BraneRiaPipelineCache.getLoadedKb(),
                BraneRiaPipelineCache.getPipelinesServed(),
                BraneRiaMetrics.getLastEntitiesCulled(),
                BraneRiaMetrics.getLastBlockEntitiesCulled(),
                BraneRiaMetrics.getLastShadowsCulled(),
                BraneRiaMetrics.getLastParticlesCulled(),
                Math.round(BraneRiaMetrics.getAdaptiveScale() * 100.0f)
        )));
    }
}
