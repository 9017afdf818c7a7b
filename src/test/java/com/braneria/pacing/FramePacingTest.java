package com.braneria.pacing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braneria.GameRun;
import com.braneria.config.BraneRiaConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 18 and 19: the smooth FPS cap, frame statistics, the anti-stutter window, and the background caps. */
class FramePacingTest {
	@Test
	void smoothCapThenMinimizedAndUnfocusedCapsLimitTheRunningClient() throws Exception {
		Path dir = GameRun.newGameDir();
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/braneria.json"), "{\"smoothFpsCap\": 90, \"renderScalePercent\": 100}");
		GameRun.Result r = GameRun.run(dir, List.of(), List.of(), "wait 50", "/braneria status", "hud",
				"minimize on", "wait 50", "/braneria status", "minimize off", "focus off", "wait 50", "/braneria status", "hud", "quit");
		List<Integer> fps = r.lines("[Chat] Preset:").stream().map(GameRun::fps).toList();
		assertTrue(fps.get(0) > 55 && fps.get(0) <= 96, r.output());
		assertTrue(fps.get(1) <= 6, r.output());
		assertTrue(fps.get(2) <= 16, r.output());
		// The HUD's FPS colour: the middle band at the cap, the low band when unfocused.
		List<String> firstLines = r.lines("[Hud] text 12,10 ");
		assertTrue(firstLines.get(0).contains("#FFFACC15") && firstLines.get(1).contains("#FFF87171"), r.output());
	}

	@Test
	void pacerCapsFrameRateAndAStutterOpensTheRecoveryWindow() throws Exception {
		BraneRiaConfig cfg = BraneRiaConfig.get();
		cfg.smoothFpsCap = 50;
		for (boolean silent : new boolean[] {true, false}) {
			cfg.silentNoSpinPacing = silent;
			long start = System.nanoTime();
			for (int i = 0; i < 26; i++) {
				FramePacer.onFrameStart();
				FramePacer.onFrameEnd();
			}
			double seconds = (System.nanoTime() - start) / 1e9;
			assertTrue(seconds > 0.4 && seconds < 0.9, silent + ": " + seconds);
		}
		cfg.smoothFpsCap = 0;
		FramePacer.recomputeStabilityStats();
		assertTrue(FramePacer.getMedianFps() >= 40 && FramePacer.getMedianFps() <= 52, "median " + FramePacer.getMedianFps());

		cfg.maxRaycastsPerFrame = 28;
		Thread.sleep(2100); // lets any window opened by a slow frame above close; this gap is not a sample
		FramePacer.onFrameStart();
		assertFalse(FramePacer.isInAntiStutterRecovery());
		int spikes = FramePacer.getSpikeRecoveriesTotal();
		Thread.sleep(60);
		FramePacer.onFrameStart();
		assertTrue(FramePacer.isInAntiStutterRecovery());
		assertEquals(spikes + 1, FramePacer.getSpikeRecoveriesTotal());
		FramePacer.recomputeStabilityStats();
		assertTrue(FramePacer.getLow01Fps() <= 17 && FramePacer.getStabilityPercent() < 100, "low " + FramePacer.getLow01Fps());
		// During recovery the raycast budget is a third of the setting, at least 8.
		int allowed = 0;
		while (FramePacer.tryConsumeRaycastBudget()) allowed++;
		assertEquals(9, allowed);
	}
}
