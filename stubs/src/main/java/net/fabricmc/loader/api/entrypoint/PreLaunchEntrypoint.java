/* Stand-in for Fabric Loader's preLaunch entrypoint type: run before the game's main. */
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
	void onPreLaunch();
}
