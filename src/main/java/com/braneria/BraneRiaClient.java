/*
 * Client-side startup and per-tick driver. On init it loads the config, recomputes metric
 * thresholds and loads the native bridge, and it wires up the Fabric hooks only when fabric-api is
 * present. onClientTick fans each tick out to metrics, the thread orchestrator, the benchmark and
 * a one-time render-thread tuning. It also turns auto-installer status changes into toasts and
 * clears the culling caches whenever the level changes. All cross-tick state lives in static
 * fields, so the tick method is assumed to be called from a single thread.
 */
package com.braneria;

import com.braneria.bench.BraneRiaBenchmark;
import com.braneria.config.BraneRiaConfig;
import com.braneria.culling.OcclusionCuller;
import com.braneria.installer.BraneRiaAutoInstaller;
import com.braneria.macos.AppleSiliconThreadOrchestrator;
import com.braneria.macos.MacNativeBridge;
import com.braneria.metrics.BraneRiaMetrics;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BraneRiaClient implements ClientModInitializer {
	public static final String MOD_ID = "braneria";

	private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/Client");

	/** Eigene Toast-ID, damit der Auto-Setup-Status am Bildschirmrand erscheint. */
	private static final SystemToast.SystemToastId INSTALL_TOAST_ID = new SystemToast.SystemToastId(8000L);

	/** True sobald fabric-api erkannt wurde. false = Standalone-Modus ohne fabric-api. */
	public static boolean fabricApiLoaded = false;

	/**
	 * Level seen on the previous tick, compared by reference to notice joining, leaving or
	 * switching worlds.
	 */
	private static ClientLevel lastLevel = null;
	private static boolean renderThreadTuned = false;
	/**
	 * Starts empty, so the first non-empty installer status always produces a toast, and a
	 * repeated identical status never does.
	 */
	private static String lastToastMessage = "";
	/**
	 * Pre-incremented before use, so the orchestrator receives 1 on the very first tick.
	 */
	private static int clientTickCount = 0;

	@Override
	public void onInitializeClient() {
		BraneRiaConfig cfg = BraneRiaConfig.get();
		BraneRiaMetrics.recomputeThresholds();
		MacNativeBridge.ensureLoaded();
		fabricApiLoaded = FabricLoader.getInstance().isModLoaded("fabric-api");

		if (fabricApiLoaded) {
			BraneRiaFabricBridge.register(cfg);
			LOGGER.info("BraneRia client initialized! Press F8 or run /braneria to configure.");
		} else {
			LOGGER.info("BraneRia running standalone without fabric-api (full native Metal/GPU boost active).");
		}
	}

	public static void onClientTick(Minecraft mc) {
		// Fallback for when CLIENT_STARTED never ran the tuning, for example without fabric-api;
		// the flag makes it one-shot either way.
		if (!renderThreadTuned) {
			applyRenderThreadOptimizations(BraneRiaConfig.get());
		}
		BraneRiaMetrics.onClientTick(mc);
		AppleSiliconThreadOrchestrator.onClientTick(++clientTickCount);
		BraneRiaBenchmark.onClientTick(mc);

		String status = BraneRiaAutoInstaller.STATUS_MESSAGE;
		// lastToastMessage is updated only when a toast is actually shown, so a status that
		// arrives before the GUI exists is retried on later ticks.
		if (!status.isEmpty() && !status.equals(lastToastMessage) && mc.gui != null) {
			lastToastMessage = status;
			SystemToast.addOrUpdate(
					mc.gui.toastManager(),
					INSTALL_TOAST_ID,
					Component.literal("BraneRia Auto-Setup"),
					Component.literal(status)
			);
		}

		ClientLevel currentLevel = mc.level;
		// Any change clears the caches, including null to level on first join and one level to
		// another on a world switch.
		if (currentLevel != lastLevel) {
			OcclusionCuller.clearCaches();
			// Garbage collection is requested only when leaving a world entirely (level to null),
			// not when switching worlds, and only if the config allows it.
			if (lastLevel != null && currentLevel == null && BraneRiaConfig.get().cleanupOnWorldUnload) {
				System.gc();
			}
			lastLevel = currentLevel;
		}
	}

	/**
	 * Setzt Render-Thread auf User-Interactive QoS + optimiert CAMetalLayer.
	 * Wird entweder von Fabric CLIENT_STARTED oder beim ersten Client-Tick aufgerufen.
	 */
	static void applyRenderThreadOptimizations(BraneRiaConfig cfg) {
		// Set before the native check, so a missing native library still counts as tuned and is
		// not retried every tick.
		renderThreadTuned = true;
		if (!MacNativeBridge.isLoaded()) {
			return;
		}
		if (cfg.enableAppleSiliconPCoreTuning) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			MacNativeBridge.pinCurrentThreadQoS(MacNativeBridge.QOS_USER_INTERACTIVE);
		}
		if (cfg.optimizeMetalLayer) {
			// Falls back to vsync off if the options object does not exist yet.
			boolean vsync = Minecraft.getInstance().options != null
					&& Minecraft.getInstance().options.enableVsync().get();
			// Triple buffering stays on unless ultra-low-latency mode is enabled.
			boolean tripleBuffer = !cfg.enableUltraLowLatency;
			MacNativeBridge.optimizeCocoaWindow(tripleBuffer, vsync);
		}
	}
}
