/*
 * Stand-in for the game's ServerPlayer. The integrated server's player sends its game mode,
 * abilities, position and rotation to the local client player, as the connection would.
 */
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
	private final Player client;
	private GameType gameMode = GameType.SURVIVAL;

	public ServerPlayer(Player client) {
		this.client = client;
	}

	public void setGameMode(GameType gameMode) {
		this.gameMode = gameMode;
		getAbilities().mayfly = gameMode == GameType.CREATIVE;
		onUpdateAbilities();
	}

	public void onUpdateAbilities() {
		client.getAbilities().flying = getAbilities().flying;
		client.getAbilities().mayfly = getAbilities().mayfly;
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
		client.setPos(x, y, z);
	}

	@Override
	public void setYRot(float yRot) {
		super.setYRot(yRot);
		client.setYRot(yRot);
	}

	@Override
	public void setXRot(float xRot) {
		super.setXRot(xRot);
		client.setXRot(xRot);
	}
}
