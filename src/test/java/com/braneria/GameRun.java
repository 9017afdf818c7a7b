/*
 * Test helper: starts the client as its own process, as the README's start does (the stand-in
 * loader as java agent, the mod on the class path), feeds it typed input lines and collects what it
 * printed. Extra mod ids become folders holding a fabric.mod.json on the class path.
 */
package com.braneria;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameRun {
	private GameRun() {}

	/** What one client run printed, and how it ended. */
	public record Result(String output, int exitCode) {
		public boolean has(String text) {
			return output.contains(text);
		}

		public List<String> lines(String prefix) {
			return output.lines().filter(l -> l.startsWith(prefix)).toList();
		}
	}

	/** The FPS figure of a status line. */
	public static int fps(String statusLine) {
		Matcher m = Pattern.compile("FPS: (\\d+)").matcher(statusLine);
		if (!m.find()) throw new AssertionError(statusLine);
		return Integer.parseInt(m.group(1));
	}

	public static Path newGameDir() throws IOException {
		Path root = Path.of(System.getProperty("standin.gameDir")).getParent();
		Files.createDirectories(root);
		return Files.createTempDirectory(root, "run-");
	}

	public static Result run(Path gameDir, List<String> jvmArgs, List<String> extraMods, String... input) throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("standin.jar") + ":" + System.getProperty("mod.classes"));
		for (String id : extraMods) {
			Path mod = Files.createDirectories(gameDir.resolve("extra-mods").resolve(id));
			Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\":\"" + id + "\",\"version\":\"1.0\"}");
			cp.append(':').append(mod);
		}
		Path script = gameDir.resolve("input.txt");
		Files.write(script, List.of(input));
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + System.getProperty("standin.jar"), "-Dbraneria.modrinthApi=http://127.0.0.1:9/v2",
				"-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8"));
		cmd.addAll(jvmArgs);
		cmd.addAll(List.of("-cp", cp.toString(), "net.minecraft.client.main.Main", "--input", script.toString()));
		Process process = new ProcessBuilder(cmd).directory(gameDir.toFile()).redirectErrorStream(true)
				.redirectOutput(gameDir.resolve("output.txt").toFile()).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("client did not stop:\n" + Files.readString(gameDir.resolve("output.txt")));
		}
		return new Result(Files.readString(gameDir.resolve("output.txt"), StandardCharsets.UTF_8), process.exitValue());
	}
}
