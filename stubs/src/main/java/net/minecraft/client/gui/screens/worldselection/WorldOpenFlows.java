/*
 * Stand-in for the game's world opening flows: a new world gets a save folder and a flat
 * overworld; opening one that exists generates it again. Either way an integrated server starts
 * and the local player joins it.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
	/** Chunks generated around the origin, in each direction. */
	private static final int RADIUS_CHUNKS = 10;

	private final Minecraft minecraft;
	private final LevelStorageSource levelSource;

	public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
		this.minecraft = minecraft;
		this.levelSource = levelSource;
	}

	public void createFreshLevel(String name, LevelSettings settings, WorldOptions options, Supplier<WorldDimensions> dimensions, Screen parent) {
		try {
			Files.createDirectories(levelSource.getLevelPath(name));
			Files.writeString(levelSource.getLevelPath(name).resolve("level.txt"), "seed=" + options.seed() + "\nmode=" + settings.gameType() + "\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("[Game] Created world " + name);
		start(dimensions.get());
	}

	public void openWorld(String name, Runnable onCancel) {
		if (!levelSource.levelExists(name)) {
			onCancel.run();
			return;
		}
		System.out.println("[Game] Opened world " + name);
		start(WorldPresets.createNormalWorldDimensions());
	}

	private void start(WorldDimensions dimensions) {
		ServerLevel overworld = new ServerLevel(dimensions.minY(), dimensions.maxY());
		int top = dimensions.minY() + 3;
		for (int x = -RADIUS_CHUNKS * 16; x < RADIUS_CHUNKS * 16; x++) {
			for (int z = -RADIUS_CHUNKS * 16; z < RADIUS_CHUNKS * 16; z++) {
				for (int y = dimensions.minY(); y <= top; y++) {
					overworld.setBlockAndUpdate(new BlockPos(x, y, z), (y == top ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState());
				}
			}
		}
		IntegratedServer server = new IntegratedServer(overworld);
		LocalPlayer player = new LocalPlayer();
		player.setPos(0.5, top + 1, 0.5);
		ClientLevel level = new ClientLevel(overworld);
		level.addFreshEntity(player);
		server.getPlayerList().add(new ServerPlayer(player));
		server.start();
		minecraft.setLevel(level, player, server);
	}
}
