/* Stand-in for the game's ServerLevel: the integrated server's overworld. */
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	public ServerLevel(int minY, int maxY) {
		super(minY, maxY);
	}
}
