/* Stand-in for the game's LocalPlayer: the client's own player. */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
}
