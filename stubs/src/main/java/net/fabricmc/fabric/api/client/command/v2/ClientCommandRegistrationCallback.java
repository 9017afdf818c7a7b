/* Stand-in for Fabric API's client command registration event. */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
	Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

	/**
	 * registryAccess is a plain Object here, whereas Fabric API types it as the game's command
	 * build context.
	 */
	void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
