/*
 * The persistent pipeline cache (job 27): saved when the client quits, preloaded at the next start
 * and handed to every built-in pipeline compile, which is timed; not made when the option is off
 * or Iris is present.
 */
package com.braneria.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braneria.GameRun;
import com.braneria.config.BraneRiaConfig;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PipelineCacheTest {
	/**
	 * Relative to a game directory; the first two tests resolve it against each run's own
	 * directory to check for the saved file.
	 */
	private static final String CACHE = "config/braneria/vk_pipeline_cache.bin";

	@Test
	void cacheIsSavedAtQuitAndPreloadedAtTheNextStart() throws Exception {
		Path dir = GameRun.newGameDir();
		// A run that only quits already saves: the save line reports 3 pipelines served, with no
		// world joined.
		GameRun.Result first = GameRun.run(dir, List.of(), List.of(), "quit");
		assertTrue(first.has("Saved Vulkan/MoltenVK pipeline cache (0 KB, 3 pipelines served)"), first.output());
		// lavapipe's cache data is a 32-byte header, shown as 0 KB: padded, the preload shows in whole KB.
		byte[] saved = Files.readAllBytes(dir.resolve(CACHE));
		// Arrays.copyOf keeps the saved bytes and zero-fills up to 2048, which the next start must
		// report as 2 KB (2048 / 1024).
		Files.write(dir.resolve(CACHE), Arrays.copyOf(saved, 2048));
		// Same directory as the first run, so this start finds the padded file and the status
		// command prints the ACTIVE line.
		GameRun.Result second = GameRun.run(dir, List.of(), List.of(), "/braneria status", "quit");
		assertTrue(second.has("VkPipelineCache (preloaded 2 KB from disk)"), second.output());
		assertTrue(second.has("VkPipelineCache: ACTIVE (loaded 2 KB, served 3 pipelines)"), second.output());
	}

	@Test
	void noCacheWhenTheOptionIsOffOrIrisIsPresent() throws Exception {
		Path off = GameRun.newGameDir();
		Files.createDirectories(off.resolve("config"));
		Files.writeString(off.resolve("config/braneria.json"), "{\"enablePersistentPipelineCache\": false}");
		Path iris = GameRun.newGameDir();
		GameRun.Result withIris = GameRun.run(iris, List.of(), List.of("iris"), "/braneria status", "quit");
		// The option-off run is started here; both it and the other run must show INACTIVE with
		// zero loaded and zero served.
		for (GameRun.Result r : List.of(GameRun.run(off, List.of(), List.of(), "/braneria status", "quit"), withIris)) {
			assertTrue(r.has("VkPipelineCache: INACTIVE (loaded 0 KB, served 0 pipelines)"), r.output());
		}
		assertFalse(Files.exists(off.resolve(CACHE)));
		assertFalse(Files.exists(iris.resolve(CACHE)));
		// The run started with the extra mod id must also log that both Vulkan mixins yield.
		assertTrue(withIris.has("Yielding com.braneria.mixin.client.VulkanDeviceMixin"), withIris.output());
		assertTrue(withIris.has("Yielding com.braneria.mixin.client.VulkanRenderPipelineMixin"), withIris.output());
	}

	@Test
	void eachBuiltinPipelineCompileGetsTheCacheAndIsTimed() {
		// Runs in process, so the option is set on the shared config object rather than through a
		// config file.
		BraneRiaConfig.get().enablePersistentPipelineCache = true;
		VulkanBackend backend = new VulkanBackend();
		backend.compileBuiltinPipelines();
		backend.close();
		assertEquals(3, BraneRiaPipelineCache.getPipelinesServed());
		assertEquals(3, BraneRiaPipelineCache.getTotalPipelinesCompiled());
		assertTrue(BraneRiaPipelineCache.getTotalCompileMs() > 0);
	}
}
