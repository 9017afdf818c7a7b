/*
 * Stand-in for the game's server: its own "Server thread" runs queued tasks and ticks the
 * overworld's entities 20 times a second until halted.
 */
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;

public abstract class MinecraftServer {
	public static final LevelSettings DEMO_SETTINGS = new LevelSettings("Demo World", GameType.SURVIVAL);

	private final ServerLevel overworld;
	private final PlayerList playerList = new PlayerList();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final Thread thread = new Thread(this::runServer, "Server thread");
	private volatile boolean running = true;

	protected MinecraftServer(ServerLevel overworld) {
		this.overworld = overworld;
	}

	public void start() {
		thread.start();
	}

	private void runServer() {
		long nextTick = System.nanoTime();
		while (running) {
			try {
				Runnable task = tasks.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
				if (task != null) {
					task.run();
				} else {
					// Only entities move here; the game also ticks blocks, chunks and weather.
					overworld.entities().forEach(Entity::tick);
					nextTick += 50_000_000L;
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the task on the server thread. */
	public void execute(Runnable task) {
		// Always queued here, even from the server thread, where the game runs it at once.
		tasks.add(task);
	}

	public ServerLevel overworld() { return overworld; }
	public PlayerList getPlayerList() { return playerList; }

	public void halt() {
		running = false;
		thread.interrupt();
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
