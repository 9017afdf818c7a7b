/*
 * Runs before the game starts and applies environment and JVM-property tunings. It first loads the
 * native bridge, and only on macOS with the bridge ready does it apply the config-gated steps: App
 * Nap, thread QoS, a background worker count, a c2me config rewrite, and MoltenVK and SDL
 * environment variables. Each step that succeeds appends a label to APPLIED_TUNINGS. Environment
 * variables are set only when absent, so values already present in the environment always win.
 * Afterwards it builds a JVM heap/GC diagnostic string, starts the auto-installer and logs a
 * summary.
 */
package com.braneria;

import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.MacNativeBridge;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setzt Environment-Variablen und JVM-Properties vor dem Spielstart.
 */
public final class BraneRiaPreLaunch implements PreLaunchEntrypoint {
	private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/PreLaunch");

	/**
	 * Filled only by this class, in the order tunings succeed; a label is added only when its step
	 * actually took effect.
	 */
	public static final java.util.List<String> APPLIED_TUNINGS = new java.util.ArrayList<>();
	/**
	 * Empty until onPreLaunch sets it; volatile so other threads see the finished string.
	 */
	public static volatile String JVM_DIAGNOSTIC = "";

	@Override
	public void onPreLaunch() {
		BraneRiaConfig cfg = BraneRiaConfig.get();
		boolean nativeReady = MacNativeBridge.ensureLoaded();

		// Without the native library or outside macOS, every tuning is skipped, but the JVM
		// diagnostic and installer below still run.
		if (nativeReady && MacNativeBridge.isMacOs()) {
			// Short-circuit: disableAppNap is called only when the config flag is set, and the
			// label is recorded only if it reports success.
			if (cfg.disableMacAppNap && MacNativeBridge.disableAppNap()) {
				APPLIED_TUNINGS.add("AppNap=OFF");
			}

			if (cfg.enableAppleSiliconPCoreTuning) {
				if (MacNativeBridge.pinCurrentThreadQoS(MacNativeBridge.QOS_USER_INTERACTIVE)) {
					APPLIED_TUNINGS.add("QoS=USER_INTERACTIVE");
				}

				int pCores = MacNativeBridge.getPerformanceCores();
				int eCores = MacNativeBridge.getEfficiencyCores();

				boolean hasC2me = FabricLoader.getInstance().isModLoaded("c2me");
				boolean hasSodium = FabricLoader.getInstance().isModLoaded("sodium");

				// Only when both core counts are known and the property was not already set.
				// Example with 8 performance and 4 efficiency cores and no c2me or sodium: max(3,
				// 8 + min(2, 2)) = 10. With either mod present: max(2, 8) = 8. With 4 performance
				// and 2 efficiency cores and neither mod: max(3, 4 + 1) = 5.
				if (pCores > 0 && eCores > 0) {
					if (System.getProperty("max.bg.threads") == null) {
						int optimalWorkers;
						if (hasC2me || hasSodium) {
							optimalWorkers = Math.max(2, pCores);
						} else {
							optimalWorkers = Math.max(3, pCores + Math.min(2, eCores / 2));
						}
						System.setProperty("max.bg.threads", Integer.toString(optimalWorkers));
						// The label suffix depends only on c2me, so a sodium-only setup gets
						// "(24c-Gen)" even though it used the performance-core-only count.
						APPLIED_TUNINGS.add("BGThreads=" + optimalWorkers + (hasC2me ? "(C2ME-Sync)" : "(24c-Gen)"));
						LOGGER.info("Tuned Minecraft background worker threads to {} ({}P+{}E, c2me={}, sodium={})", optimalWorkers, pCores, eCores, hasC2me, hasSodium);
					}
				}

				// Independent of the worker-count branch above; it only needs c2me and a positive
				// efficiency-core count.
				if (hasC2me && eCores > 0) {
					tuneC2meForAppleSilicon(eCores);
				}
			}

			// The five base variables are always applied when MoltenVK tuning is on but add no
			// label; only the optional groups below are recorded.
			if (cfg.enableMoltenVkTuning) {
				applyMvkEnv("MVK_CONFIG_PERFORMANCE_TRACKING", "0");
				applyMvkEnv("MVK_CONFIG_ACTIVITY_PERFORMANCE_LOGGING_STYLE", "0");
				applyMvkEnv("MVK_CONFIG_AUTO_GPU_CAPTURE_SCOPE", "0");
				applyMvkEnv("MVK_CONFIG_DEBUG", "0");
				applyMvkEnv("MVK_CONFIG_RESUME_LOST_DEVICE", "1");

				if (cfg.moltenVkFastMath) {
					applyMvkEnv("MVK_CONFIG_FAST_MATH_ENABLED", "1");
					APPLIED_TUNINGS.add("MetalFastMath");
				}
				if (cfg.moltenVkUseMtlHeap) {
					applyMvkEnv("MVK_CONFIG_USE_MTLHEAP", "1");
					APPLIED_TUNINGS.add("MTLHeap");
				}
				if (cfg.moltenVkArgumentBuffers) {
					applyMvkEnv("MVK_CONFIG_USE_METAL_ARGUMENT_BUFFERS", "1");
					APPLIED_TUNINGS.add("MetalArgBuf");
				}
				if (cfg.moltenVkAsyncSubmit) {
					applyMvkEnv("MVK_CONFIG_SYNCHRONOUS_QUEUE_SUBMITS", "0");
					applyMvkEnv("MVK_CONFIG_PREFILL_METAL_COMMAND_BUFFERS", "1");
					applyMvkEnv("MVK_CONFIG_ALLOW_METAL_COMMAND_BUFFERS_POOL", "1");
					applyMvkEnv("MVK_CONFIG_MAX_ACTIVE_METAL_COMMAND_BUFFERS_PER_QUEUE", "64");
					APPLIED_TUNINGS.add("AsyncMetalPool");
				}
			}

			// Also set through applyMvkEnv, so existing SDL values are kept; like the rest, this
			// only happens on macOS with the native bridge.
			if (cfg.enableUltraLowLatency) {
				applyMvkEnv("SDL_MOUSE_RELATIVE_SYSTEM_SCALE", "0");
				applyMvkEnv("SDL_MAC_SCROLL_MOMENTUM", "0");
				applyMvkEnv("SDL_MOUSE_AUTO_CAPTURE", "1");
				APPLIED_TUNINGS.add("RawInputLatency");
			}
		}

		java.util.List<String> vmArgs = java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments();
		boolean hasZgc = vmArgs.stream().anyMatch(a -> a.contains("UseZGC"));
		// Converts bytes to MiB, so a 6 GiB heap reports 6144 MB.
		long maxMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
		JVM_DIAGNOSTIC = hasZgc
				? "JVM: ZGC OK (" + maxMb + " MB)"
				: "JVM: " + maxMb + " MB — Tipp: -Xms6G -Xmx6G -XX:+UseZGC im Launcher setzen";

		// Runs after the diagnostic is built and regardless of OS or native availability.
		com.braneria.installer.BraneRiaAutoInstaller.startIfNeeded(cfg);

		LOGGER.info("BraneRia PreLaunch complete (preset={}, {}, tunings={})", cfg.activePreset, JVM_DIAGNOSTIC, APPLIED_TUNINGS);
	}

	/**
	 * Rewrites c2me.toml only on exact text matches, so hand-edited values are left alone. A
	 * missing file returns silently, and any failure is logged at debug level so prelaunch
	 * continues.
	 */
	private static void tuneC2meForAppleSilicon(int eCores) {
		try {
			java.nio.file.Path c2mePath = FabricLoader.getInstance().getConfigDir().resolve("c2me.toml");
			if (!java.nio.file.Files.isRegularFile(c2mePath)) return;
			String content = java.nio.file.Files.readString(c2mePath);
			String updated = content;

			if (updated.contains("threadPoolPriorityPreset = \"LOWEST\"")) {
				updated = updated.replace("threadPoolPriorityPreset = \"LOWEST\"", "threadPoolPriorityPreset = \"LOWER\"");
			}
			// Clamps to 2..4: 1 efficiency core gives 2, 3 gives 3, and 6 gives 4.
			int eParallel = Math.max(2, Math.min(4, eCores));
			if (updated.contains("globalExecutorParallelism = \"default\"")) {
				updated = updated.replace("globalExecutorParallelism = \"default\"", "globalExecutorParallelism = " + eParallel);
			}

			// Writes only when something changed. Once rewritten, the exact strings no longer
			// match, so later launches neither rewrite the file nor add the label.
			if (!updated.equals(content)) {
				java.nio.file.Files.writeString(c2mePath, updated);
				APPLIED_TUNINGS.add("C2ME=Balanced(" + eParallel + ")");
				LOGGER.info("Synergy: Tuned C2ME parallelism={} with LOWER priority (zero priority inversion)", eParallel);
			}
		} catch (Throwable t) {
			LOGGER.debug("C2ME auto-tune skipped: {}", t.getMessage());
		}
	}

	private static void applyMvkEnv(String key, String value) {
		if (System.getenv(key) == null) {
			MacNativeBridge.setEnv(key, value, false);
		}
	}
}
