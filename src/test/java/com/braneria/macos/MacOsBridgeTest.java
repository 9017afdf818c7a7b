/*
 * The macOS side through the running client started as on macOS (the native bridge stand-in):
 * hardware profile, PreLaunch tunings, status lines, thermal scaling, Retina flag, Metal layer;
 * and the c2me.toml rewrite, once, which a normal start leaves alone.
 */
package com.braneria.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braneria.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MacOsBridgeTest {
	private static final List<String> AS_MAC = List.of("-Dos.name=Linux (as macOS)",
			"-Dmacboost.performanceCores=8", "-Dmacboost.efficiencyCores=4");
	private static final String TUNINGS =
			"MetalFastMath, MTLHeap, MetalArgBuf, AsyncMetalPool, RawInputLatency]";

	@Test
	void asOnMacUnderSeriousThermalState() throws Exception {
		Path dir = GameRun.newGameDir();
		Files.createDirectories(dir.resolve("config"));
		// A low FPS target keeps the frame rate from lowering the scale: the thermal cap does it.
		Files.writeString(dir.resolve("config/braneria.json"),
				"{\"disableRetinaHighDpi\": true, \"renderScalePercent\": 70, \"adaptiveTargetFps\": 30}");
		GameRun.Result r = GameRun.run(dir, Stream.concat(AS_MAC.stream(), Stream.of("-Dmacboost.thermalState=2")).toList(),
				List.of(), "join w", "wait 300", "/braneria status", "hud", "/braneria", "wait 2", "screen",
				"click Ultra-Low Latency", "quit");
		String out = r.output();
		assertEquals(0, r.exitCode(), out);
		assertTrue(r.has("Loaded BraneRia Native Metal Bridge: CPU=") && r.has("(8P + 4E cores), GPU='"), out);
		String tunings = "[AppNap=OFF, QoS=USER_INTERACTIVE, BGThreads=10(24c-Gen), " + TUNINGS;
		assertTrue(r.has("tunings=" + tunings), out);
		// Vulkan | resizable, without high pixel density (0x2000).
		assertTrue(r.has("1280x720, SDL flags 0x10000020"), out);
		// Two drawables in low-latency mode, no vsync: after the swapchain is made, and by the
		// render-thread tuning at client start.
		String layer = "CAMetalLayer maximumDrawableCount=2 displaySyncEnabled=false";
		assertTrue(between(out, "[Game] Swapchain", layer, "client initialized"), out);
		assertTrue(between(out, "client initialized", layer, "[Game] Client started"), out);

		assertTrue(r.has("[Chat] Hardware: ") && r.has("(8P + 4E cores) | Metal: "), out);
		assertTrue(r.has("[Chat] Thermal: Serious | Tunings: " + tunings), out);
		Matcher adaptive = Pattern.compile("Adaptive: (\\d+)%").matcher(out);
		assertTrue(adaptive.find() && Integer.parseInt(adaptive.group(1)) <= 72, out);
		// At tick 120 the render scale steps 70 -> 65 % and the window resizes live.
		assertTrue(r.has("[Game] Framebuffer 832x468 (window 1280x720)"), out);

		assertTrue(r.lines("[Hud] text").stream().anyMatch(l -> l.contains("#FFFB923C") && l.contains("Thermal: Serious")), out);
		assertTrue(r.has("[Hud] fill 6,6..8,40 #FFFF5555"), out);
		assertTrue(r.lines("[Screen] text").stream().anyMatch(l -> l.contains("(8P/4E)") && l.contains("Thermal: Serious")), out);
		// Ultra-Low Latency toggled off on the screen: triple buffering.
		assertTrue(r.has("[macboost stand-in] CAMetalLayer maximumDrawableCount=3"), out);
	}

	@Test
	void c2meTunedOnceAsOnMacNormalStartChangesNothing() throws Exception {
		Path dir = GameRun.newGameDir();
		Path toml = Files.createDirectories(dir.resolve("config")).resolve("c2me.toml");
		String untuned = "threadPoolPriorityPreset = \"LOWEST\"\nglobalExecutorParallelism = \"default\"\n";
		Files.writeString(toml, untuned);
		Files.writeString(dir.resolve("config/braneria.json"), "{\"disableRetinaHighDpi\": true}");

		GameRun.Result normal = GameRun.run(dir, List.of(), List.of("c2me"), "/braneria status", "quit");
		assertTrue(normal.has("tunings=[])") && normal.has("[Chat] Native macOS Bridge: inactive (non-macOS)"), normal.output());
		assertTrue(normal.has("SDL flags 0x10002020") && !normal.has("[macboost stand-in]"), normal.output());
		assertEquals(untuned, Files.readString(toml));

		GameRun.Result first = GameRun.run(dir, AS_MAC, List.of("c2me"), "quit");
		assertTrue(first.has("tunings=[AppNap=OFF, QoS=USER_INTERACTIVE, BGThreads=8(C2ME-Sync), C2ME=Balanced(4), " + TUNINGS), first.output());
		String tuned = "threadPoolPriorityPreset = \"LOWER\"\nglobalExecutorParallelism = 4\n";
		assertEquals(tuned, Files.readString(toml));

		GameRun.Result second = GameRun.run(dir, AS_MAC, List.of("c2me"), "quit");
		assertTrue(second.has("BGThreads=8(C2ME-Sync), MetalFastMath"), second.output());
		assertEquals(tuned, Files.readString(toml));
	}

	private static boolean between(String out, String from, String text, String to) {
		int at = out.indexOf(text, out.indexOf(from));
		return out.indexOf(from) >= 0 && at >= 0 && at < out.indexOf(to);
	}
}
