/*
 * Holds every fabric-api registration: an F8 key mapping in the mod's own category, the telemetry
 * HUD element, the client command, render-thread tuning at client start, and an end-of-tick
 * handler. Each tick, that handler first turns queued key presses into config screens and then
 * forwards to BraneRiaClient.onClientTick. register must run once during client init, because the
 * tick handler reads the key mapping it stores.
 */
package com.braneria;

import com.braneria.command.BraneRiaCommand;
import com.braneria.config.BraneRiaConfig;
import com.braneria.gui.BraneRiaConfigScreen;
import com.braneria.hud.BraneRiaHud;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Kapselt die Registrierungen bei der Fabric-API. Wird NUR aus
 * BraneRiaClient.onInitializeClient() heraus referenziert (nach isModLoaded-Check),
 * sodass ohne fabric-api diese Klasse nicht geladen wird.
 */
final class BraneRiaFabricBridge {
	/**
	 * Assigned only in register and read by the tick lambda; it stays null until register has run.
	 */
	private static KeyMapping openConfigKey;

	private BraneRiaFabricBridge() {}

	static void register(BraneRiaConfig cfg) {
		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath(BraneRiaClient.MOD_ID, "main")
		);
		openConfigKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.braneria.open_config",
				InputConstants.Type.KEYBOARD,
				GLFW.GLFW_KEY_F8,
				category
		));

		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath(BraneRiaClient.MOD_ID, "telemetry_hud"),
				new BraneRiaHud()
		);

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
				BraneRiaCommand.register(dispatcher)
		);

		// Tunes using the config instance passed into register rather than fetching a fresh one at
		// start time.
		ClientLifecycleEvents.CLIENT_STARTED.register(mc ->
				BraneRiaClient.applyRenderThreadOptimizations(cfg)
		);

		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// Drains every press queued since the last tick. Two presses in one tick open two
			// screens, the second using the first as its parent.
			while (openConfigKey.consumeClick()) {
				mc.gui.setScreen(new BraneRiaConfigScreen(mc.gui.screen()));
			}
			// Runs after key handling on every end tick, so all of BraneRiaClient's per-tick work
			// depends on this registration when fabric-api is present.
			BraneRiaClient.onClientTick(mc);
		});
	}
}
