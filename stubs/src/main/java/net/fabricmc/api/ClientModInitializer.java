/* Stand-in for Fabric Loader's client entrypoint type: run while the game client is built. */
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
