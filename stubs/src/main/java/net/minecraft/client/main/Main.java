/*
 * Stand-in for the game's main: runs the preLaunch entrypoints, builds the client (which runs the
 * client entrypoints) and runs it on the "Render thread". Typed input comes a line at a time from
 * standard input, or from the file given with --input, each line once the one before it has been
 * handled; "wait N" pauses the input for N ticks.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;

import standin.loader.StandInLoader;

public final class Main {
	private Main() {}

	public static void main(String[] args) throws IOException {
		Thread.currentThread().setName("Render thread");
		Reader input = args.length == 2 && args[0].equals("--input")
				? Files.newBufferedReader(Path.of(args[1]))
				: new InputStreamReader(System.in, StandardCharsets.UTF_8);
		StandInLoader.get().invokeEntrypoints("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
		Minecraft minecraft = new Minecraft(FabricLoader.getInstance().getGameDir());
		Thread reader = new Thread(() -> readInput(minecraft, new BufferedReader(input)), "Input");
		reader.setDaemon(true);
		reader.start();
		minecraft.run();
		System.exit(0);
	}

	private static void readInput(Minecraft minecraft, BufferedReader input) {
		try {
			for (String line; (line = input.readLine()) != null; ) {
				if (line.startsWith("wait ")) {
					Thread.sleep(Long.parseLong(line.substring(5).trim()) * 50L);
				} else {
					minecraft.postInput(line).await();
				}
			}
		} catch (IOException | InterruptedException | NumberFormatException e) {
			System.out.println("[Game] Input stopped: " + e);
		}
	}
}
