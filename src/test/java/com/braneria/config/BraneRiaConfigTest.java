/*
 * Checks BraneRiaConfig against its file in three steps on one path: delete the file and call get
 * to force the first write, write out-of-range values and load, then write non-JSON and load
 * again. Order matters, since each step overwrites the file that the next one reads.
 */
package com.braneria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 1: the config file is written on first use, clamped on load and regenerated when unreadable. */
class BraneRiaConfigTest {
	@Test
	void firstUseWritesExtremeMacValuesAndLoadsClampAndRegenerate() throws Exception {
		Path file = BraneRiaConfig.configPath();
		Files.deleteIfExists(file);

		BraneRiaConfig first = BraneRiaConfig.get();
		String written = Files.readString(file);
		assertEquals("EXTREME_MAC", first.activePreset);
		assertTrue(written.contains("\"renderScalePercent\": 70"), written);
		assertTrue(written.contains("\"disableRetinaHighDpi\": false"), written);

		Files.writeString(file, "{\"maxParticles\": 50, \"renderScalePercent\": 140, \"activePreset\": \"BALANCED\"}");
		BraneRiaConfig loaded = BraneRiaConfig.load();
		// 50 rises to 100 and 140 falls to 100, so both values are clamped into their ranges on
		// load, and load also replaces the instance that get returns.
		assertEquals(100, loaded.maxParticles);
		assertEquals(100, loaded.renderScalePercent);
		assertEquals("BALANCED", loaded.activePreset);
		assertEquals(loaded, BraneRiaConfig.get());

		Files.writeString(file, "this is not json {");
		BraneRiaConfig regenerated = BraneRiaConfig.load();
		assertEquals("EXTREME_MAC", regenerated.activePreset);
		assertEquals(1500, regenerated.maxParticles);
		assertTrue(Files.readString(file).contains("\"maxParticles\": 1500"));
	}
}
