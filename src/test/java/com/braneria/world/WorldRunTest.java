/*
 * Jobs 13 and 15 through the running client: one run joins a new world (its village's huts hide
 * villagers and chests, others are far), asks for the status and leaves, with GC logging on.
 */
package com.braneria.world;

import static org.junit.jupiter.api.Assertions.*;

import com.braneria.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldRunTest {
	static GameRun.Result run;

	@BeforeAll
	static void joinAndLeave() throws Exception {
		Path dir = GameRun.newGameDir();
		// A target the frame rate never reaches, so the adaptive scale steps down.
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/braneria.json"), "{\"adaptiveTargetFps\": 360}");
		run = GameRun.run(dir, List.of("-Xlog:gc"), List.of(),
				"wait 20", "join village", "wait 100", "/braneria status", "leave", "wait 20", "quit");
	}

	/** Job 13. */
	@Test
	void statusShowsCulledFiguresAndTheScaleFollowsFps() {
		Matcher m = Pattern.compile("Culled/frame: (\\d+)E (\\d+)BE \\d+S \\d+P \\| Adaptive: (\\d+)%").matcher(run.output());
		assertTrue(m.find(), run.output());
		assertTrue(Integer.parseInt(m.group(1)) > 0, m.group());
		assertTrue(Integer.parseInt(m.group(2)) > 0, m.group());
		assertTrue(Integer.parseInt(m.group(3)) < 100, m.group());
	}

	/** Job 15: leaving asks for a GC (World-Unload Cleanup is on). */
	@Test
	void leavingTheWorldAsksForGc() {
		String out = run.output();
		int left = out.indexOf("[Game] Left the world");
		assertTrue(left > 0 && !out.substring(0, left).contains("System.gc()"), out);
		assertTrue(out.indexOf("System.gc()", left) > 0, out);
	}
}
