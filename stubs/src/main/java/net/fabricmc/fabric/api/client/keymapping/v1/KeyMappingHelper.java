/* Stand-in for Fabric API's key mapping registration: adds the mapping to the game's key list. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		KeyMapping.ALL.add(mapping);
		return mapping;
	}
}
