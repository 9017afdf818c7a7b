/* Stand-in for Fabric Loader's ModContainer: one mod found on the class path. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
	ModMetadata getMetadata();
}
