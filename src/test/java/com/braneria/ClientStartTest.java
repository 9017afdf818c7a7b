/*
 * Runs the client as a separate process through GameRun with scripted input lines, then checks
 * what it printed (chat, HUD and screen text, scan and yield logs, toasts) and the saved config
 * file. The first test walks one script through status, preset, HUD toggles, F3, F8 and the config
 * screen. The second runs without fabric-api against a local Modrinth server holding one project.
 * The third adds extra mod ids so the plugin yields mixins and prints its warning.
 */
package com.braneria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.modrinth.ModrinthStandIn;

/** Jobs 2-11 and 30, through the running client: start, commands, F8, the config screen and the HUD. */
class ClientStartTest {
	@Test
	void clientWithFabricApiRunsCommandsKeyScreenAndHud() throws Exception {
		Path dir = GameRun.newGameDir();
		// The three "hud" inputs sample the HUD after it is toggled off, after it is toggled back
		// on and ten ticks pass, and with F3 open; the expected draw counts 0, 5 and 0 further
		// down follow that order, so moving an input shifts them.
		GameRun.Result r = GameRun.run(dir, List.of(), List.of(),
				"wait 40", "/braneria status", "/braneria preset balanced",
				"/braneria hud", "hud", "/braneria hud", "wait 10", "hud", "F3", "hud", "F3",
				"F8", "wait 2", "screen",
				"click Potato", "click Culling & Particles", "slider Max Particles 0.5", "click Entity Occlusion", "screen",
				"click Save & Close", "screen", "/braneria", "wait 2", "screen", "escape", "quit");
		String out = r.output();
		// Each assertion carries the whole output as its message, so a failure shows the run's
		// log.
		assertEquals(0, r.exitCode(), out);
		// Job 2 and 30: the plugin's scan, the JVM diagnostic, the installer started; no mod to yield to.
		assertTrue(r.has("synergy scan: sodium=false"), out);
		assertTrue(r.has("PreLaunch complete (preset=EXTREME_MAC, JVM: "), out);
		assertTrue(r.has("missing performance mods on Modrinth"), out);
		assertFalse(r.has("Yielding") || r.has("Create + Iris"), out);
		assertTrue(r.has("BraneRia client initialized!"), out);
		// Job 5: the four status lines with a real FPS.
		List<String> chat = r.lines("[Chat] ");
		assertEquals("[Chat] === BraneRia Apple Silicon & macOS Optimizer ===", chat.get(0));
		assertTrue(GameRun.fps(chat.get(1)) > 0, chat.get(1));
		assertEquals("[Chat] Native macOS Bridge: inactive (non-macOS)", chat.get(2));
		assertTrue(chat.get(3).startsWith("[Chat] VkPipelineCache: "), chat.get(3));
		// Jobs 8, 6 and 11: preset, HUD toggle, the HUD's three lines and its hiding under F3.
		assertEquals("[Chat] [BraneRia] Preset switched to: Balanced (Restart to apply Retina/MoltenVK changes if toggled)", chat.get(4));
		assertEquals("[Chat] [BraneRia] Telemetry HUD: OFF", chat.get(5));
		assertEquals("[Chat] [BraneRia] Telemetry HUD: ON", chat.get(6));
		assertEquals(List.of("[Hud] 0 drawn", "[Hud] 5 drawn", "[Hud] 0 drawn"), r.lines("[Hud] ").stream().filter(l -> l.endsWith("drawn")).toList());
		assertTrue(r.has("[Hud] text 12,10 ") && r.has(" FPS | 1%:") && r.has("Vulkan/GL | ") && r.has("| LightSkip: "), out);
		// Jobs 9, 10 and 4: F8 opens the screen; presets, tabs, slider and toggle; Save & Close; /braneria.
		List<String> screen = r.lines("[Screen] text ");
		assertTrue(screen.stream().anyMatch(l -> l.endsWith("BraneRia — Apple Silicon & macOS Optimizer")), out);
		// The screen's status line is accepted with VkCache either ON or OFF, since this run does
		// not fix whether the pipeline cache became active.
		assertTrue(screen.stream().anyMatch(l -> l.endsWith("Cross-Platform Mode | VkCache: OFF | Active Tunings: 0")
				|| l.endsWith("Cross-Platform Mode | VkCache: ON | Active Tunings: 0")), out);
		// The leading space makes a label match only where it starts a word at the end of the
		// line. The bracketed preset and the arrowed tab are the selected ones: Balanced from the
		// earlier chat command, and macOS & Metal as the tab shown first.
		for (String label : List.of("Silent 120", "Extreme", "Shader+", "[Balanced]", "Potato", "> macOS & Metal <", "GPU Upscale Res: 85%", "Ultra-Low Latency*: ON")) {
			assertTrue(screen.stream().anyMatch(l -> l.endsWith(" " + label)), label + "\n" + out);
		}
		assertTrue(r.has("Restart required to apply Retina HiDPI"), out);
		// 4050 is what the slider at 0.5 yields here; the same figure must appear on the screen
		// and in the saved file.
		assertTrue(r.has("[Game] Slider Max Particles: 4050"), out);
		for (String label : List.of("[Potato]", "> Culling & Particles <", "Entity Occlusion: OFF", "Max Particles: 4050")) {
			assertTrue(screen.stream().anyMatch(l -> l.endsWith(" " + label)), label + "\n" + out);
		}
		// Save & Close returns to the parent: the title screen the client started on.
		assertTrue(screen.stream().anyMatch(l -> l.endsWith(" Title Screen")), out);
		// Of the four screen dumps, the first, second and fourth show the BraneRia title: after
		// F8, after the tab and toggle clicks, and after "/braneria" reopens it; the third, after
		// Save & Close, shows the title screen.
		assertEquals(3, screen.stream().filter(l -> l.endsWith("BraneRia — Apple Silicon & macOS Optimizer")).count(), out);
		String config = Files.readString(dir.resolve("config/braneria.json"));
		// The saved values follow the screen actions: the Potato preset, the slider's 4050, Entity
		// Occlusion toggled off, and the HUD left on by the second toggle.
		assertTrue(config.contains("\"activePreset\": \"ULTRA_POTATO\"") && config.contains("\"maxParticles\": 4050")
				&& config.contains("\"enableEntityCulling\": false") && config.contains("\"showTelemetryHud\": true"), config);
	}

	@Test
	void standaloneClientStillRunsThePerTickWork() throws Exception {
		// The project folder holds one release for 26.1 on fabric, so the installer has exactly
		// one mod to fetch, which the toast's count of 1 reflects.
		Path projects = Files.createDirectories(GameRun.newGameDir().resolve("projects"));
		Files.write(projects.resolve("sodium.jar"), new byte[] {1, 2, 3});
		Files.writeString(projects.resolve("sodium.json"), "{\"id\":\"AANobbMI\",\"slug\":\"sodium\",\"versions\":[{\"version_type\":\"release\","
				+ "\"game_versions\":[\"26.1\"],\"loaders\":[\"fabric\"],\"dependencies\":[],\"file\":\"sodium.jar\"}]}");
		// Port 0 lets the server take a free port; its URL is passed as a JVM argument after
		// GameRun's own braneria.modrinthApi value.
		ModrinthStandIn modrinth = ModrinthStandIn.start(projects, 0);
		try {
			GameRun.Result r = GameRun.run(GameRun.newGameDir(), List.of("-Dstandin.withoutFabricApi=true", "-Dbraneria.modrinthApi=" + modrinth.apiUrl()),
					List.of(), "wait 40", "/braneria status", "F8", "quit");
			assertTrue(r.has("BraneRia running standalone without fabric-api"), r.output());
			// Only the tick fallback mixin calls onClientTick here, and it turns the installer status into a toast.
			assertTrue(r.has("[Toast] BraneRia Auto-Setup: 1 Performance-Mods geladen"), r.output());
			// Without fabric-api the command is reported unknown in chat, and F8 opens no screen.
			assertTrue(r.has("[Chat] Unknown or incomplete command at 'braneria'"), r.output());
			assertFalse(r.has("[Screen]"), r.output());
		} finally {
			// Stopping the server in finally releases it even when an assertion fails.
			modrinth.stop();
		}
	}

	@Test
	void pluginYieldsMixinsToOtherModsAndWarnsOnCreateWithIris() throws Exception {
		// Each extra id becomes a folder holding only a fabric.mod.json, which is enough for the
		// plugin's scan to report it as present; "focus off" unfocuses the window before the
		// status is read.
		GameRun.Result r = GameRun.run(GameRun.newGameDir(), List.of(), List.of("dynamic_fps", "badoptimizations", "sodium", "iris", "create"),
				"focus off", "wait 50", "/braneria status", "quit");
		String out = r.output();
		assertTrue(r.has("synergy scan: sodium=true, lithium=false, iris=true, c2me=false, create=true, badopt=true, entityculling=false, dynamic_fps=true"), out);
		// These are the mixins the plugin must yield with this set of mods present.
		for (String mixin : List.of("FramerateLimitTrackerMixin", "LightmapMixin", "TextureAtlasMixin", "VulkanDeviceMixin", "VulkanRenderPipelineMixin")) {
			assertTrue(r.has("Yielding com.braneria.mixin.client." + mixin), mixin + "\n" + out);
		}
		assertTrue(r.has("Create + Iris detected on macOS without Colorwheel!"), out);
		// With the framerate mixin yielded, an unfocused window keeps the game's own limit.
		assertTrue(GameRun.fps(r.lines("[Chat] Preset:").get(0)) > 30, out);
	}
}
