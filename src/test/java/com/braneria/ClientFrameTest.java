/*
 * Drives the in-JVM client one frame at a time by invoking its private renderFrame method after
 * queueing input with postInput, then checks window focus, mouse movement handling and the config.
 * Both tests share the client built once in startClient and the BraneRiaConfig singleton, so each
 * test sets enableUltraLowLatency itself before its frames.
 */
package com.braneria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braneria.config.BraneRiaConfig;

import java.lang.reflect.Method;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 26 and 7, in this JVM's own client: fresh input after the surface texture is acquired, and /braneria reload. */
class ClientFrameTest {
	static Minecraft mc;
	static Method renderFrame;

	@BeforeAll
	static void startClient() throws Exception {
		mc = new Minecraft(FabricLoader.getInstance().getGameDir());
		// renderFrame is private, so it is looked up by name with its single boolean parameter and
		// opened with setAccessible before invoke can reach it.
		renderFrame = Minecraft.class.getDeclaredMethod("renderFrame", boolean.class);
		renderFrame.setAccessible(true);
	}

	@Test
	void lowLatencyModePollsInputInsideTheFrame() throws Exception {
		BraneRiaConfig.get().enableUltraLowLatency = true;
		mc.postInput("focus off");
		renderFrame.invoke(mc, true);
		assertFalse(mc.isWindowActive());
		assertEquals(1, mc.mouseHandler.movementsHandled());

		// With low latency off, the window stays inactive after "focus on" and the movement count
		// stays at 1, so input posted before this frame is not taken up inside it in this mode.
		BraneRiaConfig.get().enableUltraLowLatency = false;
		mc.postInput("focus on");
		renderFrame.invoke(mc, true);
		assertFalse(mc.isWindowActive());
		assertEquals(1, mc.mouseHandler.movementsHandled());
	}

	@Test
	void reloadCommandReadsTheFileAgain() throws Exception {
		BraneRiaConfig.get().enableUltraLowLatency = true;
		// The file is rewritten before the reload command, so 777 can only reach the config if the
		// frame that runs the command reads the file again.
		Files.writeString(BraneRiaConfig.configPath(), "{\"maxParticles\": 777, \"enableUltraLowLatency\": true}");
		mc.postInput("/braneria reload");
		renderFrame.invoke(mc, true);
		assertEquals(777, BraneRiaConfig.get().maxParticles);
		assertTrue(Files.readString(BraneRiaConfig.configPath()).contains("777"));
	}
}
