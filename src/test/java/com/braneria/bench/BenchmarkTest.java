/*
 * Job 17 through the running client: a labelled run creates the benchmark world, measures both
 * scenes, writes its report and stops by itself; a second run in the same game dir reopens the
 * saved world.
 */
package com.braneria.bench;

import static org.junit.jupiter.api.Assertions.*;

import com.braneria.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class BenchmarkTest {
	static int figure(String report, String regex) {
		Matcher m = Pattern.compile(regex + "=(\\d+)").matcher(report);
		assertTrue(m.find(), regex + " in\n" + report);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void benchmarkWritesItsReportAndStops() throws Exception {
		Path dir = GameRun.newGameDir();
		// A raycast budget and cache life that a loaded machine's stutter recovery does not starve.
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/braneria.json"), "{\"maxRaycastsPerFrame\": 128, \"entityCullingCacheMs\": 120}");
		String label = "test-" + dir.getFileName();
		GameRun.Result run = GameRun.run(dir, List.of("-Dbraneria.bench=" + label, "-Dos.name=Linux (as macOS)"), List.of());
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.has("[Game] Created world BraneRia_Bench") && run.has("[Game] Stopped"), run.output());

		String report = Files.readString(dir.resolve("../build/bench/" + label + ".txt"));
		assertTrue(figure(report, "SCENE_1_VISTA: +frames") > 0, report);
		assertTrue(figure(report, "SCENE_2_STRESS: frames") > 0, report);
		assertTrue(figure(report, "STRESS_CULLED_PER_FRAME: entities") > 0, report);
		assertTrue(figure(report, "blockEntities") > 0, report);
		assertTrue(report.contains("PreLaunch Tunings: [AppNap=OFF"), report);
		assertTrue(report.contains("VkPipelineCache: active=true") && figure(report, "pipelinesCompiled") > 0, report);

		run = GameRun.run(dir, List.of("-Dbraneria.bench=" + label + "-again"), List.of(), "wait 60", "quit");
		assertTrue(run.has("[Game] Opened world BraneRia_Bench") && !run.has("Created world"), run.output());
	}
}
