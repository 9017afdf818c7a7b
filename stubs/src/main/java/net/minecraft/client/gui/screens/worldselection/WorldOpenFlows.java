/*
 * Stand-in for the game's world opening flows: a new world gets a save folder holding its seed;
 * opening one generates it again from that seed: a flat overworld with a small village of closed
 * stone huts, each holding a chest and a villager, with one more villager at its door. Either way
 * an integrated server starts and the local player joins it.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
	/** Chunks generated around the origin, in each direction. */
	private static final int RADIUS_CHUNKS = 10;
	private static final int HUTS = 12;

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
		start(dimensions.get(), options.seed());
	}

	public void openWorld(String name, Runnable onCancel) {
		Path level = levelSource.getLevelPath(name).resolve("level.txt");
		long seed;
		try {
			seed = Long.parseLong(Files.readAllLines(level).getFirst().substring("seed=".length()));
		} catch (IOException | RuntimeException e) {
			onCancel.run();
			return;
		}
		System.out.println("[Game] Opened world " + name);
		start(WorldPresets.createNormalWorldDimensions(), seed);
	}

	private void start(WorldDimensions dimensions, long seed) {
		ServerLevel overworld = new ServerLevel(dimensions.minY(), dimensions.maxY());
		int top = dimensions.minY() + 3;
		for (int x = -RADIUS_CHUNKS * 16; x < RADIUS_CHUNKS * 16; x++) {
			for (int z = -RADIUS_CHUNKS * 16; z < RADIUS_CHUNKS * 16; z++) {
				for (int y = dimensions.minY(); y <= top; y++) {
					overworld.setBlockAndUpdate(new BlockPos(x, y, z), (y == top ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState());
				}
			}
		}
		Random random = new Random(seed);
		for (int i = 0; i < HUTS; i++) {
			double angle = random.nextDouble() * 2 * Math.PI, distance = 14 + random.nextInt(80);
			buildHut(overworld, (int) Math.round(Math.cos(angle) * distance), top + 1, (int) Math.round(Math.sin(angle) * distance));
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

	/** A closed 5x5x5 stone hut on the ground at (x, y, z), its villager inside by a chest, another outside. */
	private static void buildHut(ServerLevel level, int x, int y, int z) {
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				for (int dy = 0; dy <= 4; dy++) {
					boolean shell = Math.abs(dx) == 2 || Math.abs(dz) == 2 || dy == 4;
					level.setBlockAndUpdate(new BlockPos(x + dx, y + dy, z + dz), (shell ? Blocks.STONE : Blocks.AIR).defaultBlockState());
				}
			}
		}
		level.setBlockAndUpdate(new BlockPos(x + 1, y, z + 1), Blocks.CHEST.defaultBlockState());
		spawnVillager(level, x + 0.5, y, z + 0.5);
		spawnVillager(level, x + 3.5, y, z + 0.5);
	}

	private static void spawnVillager(ServerLevel level, double x, double y, double z) {
		Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.NATURAL);
		villager.setPos(x, y, z);
		level.addFreshEntity(villager);
	}
}
