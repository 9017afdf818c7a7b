/*
 * Keeps frame timing in static state: onFrameStart opens each frame, and onFrameEnd waits toward
 * an absolute target to cap the frame rate. Start-to-start intervals go into a 240-entry ring and
 * an exponential average. An interval well above the average opens a two-second anti-stutter
 * window, during which chunk compiles, terrain uploads and raycasts get smaller per-frame budgets.
 * recomputeStabilityStats sorts a copy of the ring to produce the mean, deviation, median and
 * low-percentile FPS returned by the getters. No fields are volatile and nothing is locked.
 */
package com.braneria.pacing;

import com.braneria.config.BraneRiaConfig;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/**
 * 零对象帧节奏：滑动窗口停顿防护 + 低抖动帧率上限（绝对时间调度）。
 */
public final class FramePacer {
	private static final int HISTORY = 240;
	/**
	 * Circular buffer of intervals in nanoseconds. ringIdx is the next slot to write, and
	 * ringCount counts filled entries up to 240.
	 */
	private static final long[] FRAME_RING = new long[HISTORY];
	/**
	 * Sorting happens in this copy, leaving the ring order intact without allocating per call.
	 */
	private static final long[] SORT_SCRATCH = new long[HISTORY];
	private static int ringIdx;
	private static int ringCount;

	private static long lastFrameStartNs;
	private static long currentFrameStartNs;
	private static long currentFrameMs;
	/**
	 * The 6 ms starting value gives spike detection a baseline before any samples arrive.
	 */
	private static double emaFrameNs = 6_000_000.0;
	private static long antiStutterUntilNs;
	private static boolean inAntiStutterThisFrame;
	private static long frameIndex;
	private static int syncChunksUsedThisFrame;
	private static int raycastsUsedThisFrame;
	private static int raycastLimitThisFrame = 28;
	private static int syncChunksDeferredTotal;
	private static int lightmapPassesSkippedTotal;
	private static int spikeRecoveriesTotal;

	private static double avgFrameTimeMs;
	private static double jitterStdDevMs;
	private static int low01Fps;
	private static int low1Fps;
	private static int medianFps;
	private static int stabilityPercent = 100;

	private static long pacerTargetNs;
	/**
	 * Running estimate of how far parkNanos oversleeps, starting at 0.4 ms. It is subtracted from
	 * each sleep so the wake-up lands before the target.
	 */
	private static long avgSleepOvershootNs = 400_000L;

	private FramePacer() {
	}

	public static void onFrameStart() {
		long now = System.nanoTime();
		currentFrameStartNs = now;
		currentFrameMs = System.currentTimeMillis();
		frameIndex++;
		syncChunksUsedThisFrame = 0;
		raycastsUsedThisFrame = 0;

		// The first frame only records its start. Intervals of 0.1 ms or less, or 2 s or more,
		// stay out of both the ring and the average.
		if (lastFrameStartNs != 0L) {
			long dt = now - lastFrameStartNs;
			if (dt > 100_000L && dt < 2_000_000_000L) {
				FRAME_RING[ringIdx] = dt;
				ringIdx = (ringIdx + 1) % HISTORY;
				if (ringCount < HISTORY) {
					ringCount++;
				}

				// A spike must exceed both 1.65 times the average and 9.5 ms. With a 6 ms average
				// the threshold is 9.5 ms; with 10 ms it is 16.5 ms. A recovery is counted only
				// when no window is open, and every spike pushes the window's end to 2 s from now.
				if (dt > Math.max(emaFrameNs * 1.65, 9_500_000.0)) {
					if (now > antiStutterUntilNs) {
						spikeRecoveriesTotal++;
					}
					antiStutterUntilNs = now + 2_000_000_000L;
				}
				// Updated after the spike test, so each interval is judged against the average
				// before it.
				emaFrameNs = emaFrameNs * 0.92 + dt * 0.08;
			}
		}
		lastFrameStartNs = now;
		inAntiStutterThisFrame = now < antiStutterUntilNs;

		int maxRays = BraneRiaConfig.get().maxRaycastsPerFrame;
		// During recovery the limit is a third of the configured value, at least 8. For example,
		// 28 becomes 9 and 12 becomes 8.
		raycastLimitThisFrame = inAntiStutterThisFrame
				? Math.max(8, maxRays / 3)
				: maxRays;
	}

	/**
	 * 绝对时间节奏：默认先休眠再自旋补齐；开启 silentNoSpinPacing 时只休眠不自旋。
	 */
	public static void onFrameEnd() {
		BraneRiaConfig cfg = BraneRiaConfig.get();
		int cap = cfg.smoothFpsCap;
		// A cap of 0 or less, or 260 or more, disables pacing and clears the target, so
		// re-enabling starts fresh.
		if (cap <= 0 || cap >= 260) {
			pacerTargetNs = 0L;
			return;
		}

		long intervalNs = 1_000_000_000L / cap;
		long now = System.nanoTime();

		// On the first paced frame, or when more than two intervals behind, the target resets
		// without waiting. At 60 FPS the interval is 16,666,666 ns. Otherwise the target advances
		// from the previous target rather than from now, so short delays are absorbed.
		if (pacerTargetNs == 0L || now - pacerTargetNs > intervalNs * 2) {
			pacerTargetNs = now + intervalNs;
			return;
		}
		pacerTargetNs += intervalNs;

		if (cfg.silentNoSpinPacing) {
			long remaining = pacerTargetNs - System.nanoTime();
			// Sleeps once only if more than 0.25 ms remain. It aims short by the overshoot
			// estimate, capped at 0.5 ms, and never sleeps less than 0.1 ms. It then returns even
			// if the target is not yet reached.
			if (remaining > 250_000L) {
				long sleepNs = Math.max(100_000L, remaining - Math.min(avgSleepOvershootNs, 500_000L));
				long s0 = System.nanoTime();
				LockSupport.parkNanos(sleepNs);
				long overshoot = System.nanoTime() - s0 - sleepNs;
				if (overshoot > 0 && overshoot < 6_000_000L) {
					avgSleepOvershootNs = (long) (avgSleepOvershootNs * 0.88 + overshoot * 0.12);
				}
			}
			return;
		}

		long remaining;
		// Sleeps while more than the estimate plus 0.35 ms remain, then spins. With a 0.4 ms
		// estimate and 5 ms remaining, it sleeps 4.25 ms first.
		while ((remaining = pacerTargetNs - System.nanoTime()) > 0L) {
			long sleepThreshold = avgSleepOvershootNs + 350_000L;
			if (remaining > sleepThreshold) {
				long sleepNs = remaining - sleepThreshold;
				long s0 = System.nanoTime();
				LockSupport.parkNanos(sleepNs);
				long overshoot = System.nanoTime() - s0 - sleepNs;
				// Overshoots outside 0 to 8 ms are ignored, so one long stall does not skew the
				// estimate.
				if (overshoot > 0 && overshoot < 8_000_000L) {
					avgSleepOvershootNs = (long) (avgSleepOvershootNs * 0.85 + overshoot * 0.15);
				}
			} else {
				Thread.onSpinWait();
			}
		}
	}

	public static long getFrameTimeMs() {
		return currentFrameMs;
	}

	public static long getFrameIndex() {
		return frameIndex;
	}

	public static boolean isInAntiStutterRecovery() {
		return inAntiStutterThisFrame;
	}

	public static boolean allowSyncChunkCompile() {
		if (!BraneRiaConfig.get().enableAntiStutterChunkBudget) {
			return true;
		}
		if (inAntiStutterThisFrame) {
			syncChunksDeferredTotal++;
			return false;
		}
		// Outside recovery, at most one sync compile is allowed per frame, and only within 2.2 ms
		// of frame start. Every refusal counts as deferred.
		if (syncChunksUsedThisFrame >= 1 || System.nanoTime() - currentFrameStartNs > 2_200_000L) {
			syncChunksDeferredTotal++;
			return false;
		}
		syncChunksUsedThisFrame++;
		return true;
	}

	public static boolean allowTerrainGpuUpload() {
		if (!BraneRiaConfig.get().enableAntiStutterChunkBudget) {
			return true;
		}
		// During recovery, uploads are allowed only on even frame indices.
		return !inAntiStutterThisFrame || (frameIndex & 1L) != 1L;
	}

	public static boolean tryConsumeRaycastBudget() {
		// The limit and the counter are both set in onFrameStart.
		if (raycastsUsedThisFrame >= raycastLimitThisFrame) {
			return false;
		}
		raycastsUsedThisFrame++;
		return true;
	}

	public static void recordLightmapSkipped() {
		lightmapPassesSkippedTotal++;
	}

	public static void recomputeStabilityStats() {
		int n = ringCount;
		// Fewer than 10 samples keeps the previous statistics.
		if (n < 10) {
			return;
		}

		System.arraycopy(FRAME_RING, 0, SORT_SCRATCH, 0, n);
		Arrays.sort(SORT_SCRATCH, 0, n);

		double sumMs = 0;
		for (int i = 0; i < n; i++) {
			sumMs += SORT_SCRATCH[i] * 1e-6;
		}
		double meanMs = sumMs / n;
		avgFrameTimeMs = meanMs;

		double var = 0;
		for (int i = 0; i < n; i++) {
			double d = SORT_SCRATCH[i] * 1e-6 - meanMs;
			var += d * d;
		}
		jitterStdDevMs = Math.sqrt(var / n);

		// The median is element n/2. The 1% low uses index ceil(n*0.99)-1, which is 237 for n=240.
		// The 0.1% low uses the slowest sample.
		double medMs = SORT_SCRATCH[n / 2] * 1e-6;
		double p99Ms = SORT_SCRATCH[Math.min(n - 1, (int) Math.ceil(n * 0.99) - 1)] * 1e-6;
		double p999Ms = SORT_SCRATCH[n - 1] * 1e-6;

		medianFps = medMs > 0 ? (int) Math.round(1000.0 / medMs) : 0;
		low1Fps = p99Ms > 0 ? (int) Math.round(1000.0 / p99Ms) : 0;
		low01Fps = p999Ms > 0 ? (int) Math.round(1000.0 / p999Ms) : 0;
		// Low-1% FPS as a percentage of the median, clamped to 0..100. For example, a median of
		// 120 with a low of 90 gives 75.
		stabilityPercent = medianFps > 0
				? Math.clamp((int) Math.round(low1Fps * 100.0 / medianFps), 0, 100)
				: 100;
	}

	public static double getAvgFrameTimeMs() {
		return avgFrameTimeMs;
	}

	public static double getJitterStdDevMs() {
		return jitterStdDevMs;
	}

	public static int getLow1Fps() {
		return low1Fps;
	}

	public static int getLow01Fps() {
		return low01Fps;
	}

	public static int getMedianFps() {
		return medianFps;
	}

	public static int getStabilityPercent() {
		return stabilityPercent;
	}

	public static int getSyncChunksDeferredTotal() {
		return syncChunksDeferredTotal;
	}

	public static int getLightmapPassesSkippedTotal() {
		return lightmapPassesSkippedTotal;
	}

	public static int getSpikeRecoveriesTotal() {
		return spikeRecoveriesTotal;
	}
}
