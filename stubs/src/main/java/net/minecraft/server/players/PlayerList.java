/* Stand-in for the game's server player list. */
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	/**
	 * Copy-on-write, unlike the game's ArrayList.
	 */
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public List<ServerPlayer> getPlayers() { return players; }

	public void add(ServerPlayer player) { players.add(player); }
}
