/*
 * Job 12 through the running client, against the Modrinth stand-in in this JVM; then the
 * installer's rules in-process (game dir test-game; loaded: minecraft, java, fabric-api, braneria).
 */
package com.braneria.installer;

import static org.junit.jupiter.api.Assertions.*;

import com.braneria.GameRun;
import com.braneria.config.BraneRiaConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.modrinth.ModrinthStandIn;

/**
 * Exercises BraneRiaAutoInstaller against a local Modrinth server that serves JSON project files
 * written into a temp folder and counts the requests it gets. Before each test the folder and the
 * game's mods dir are emptied, a stray x.jar is removed and autoInstallCompleted is reset in the
 * saved config. Tests then describe projects with project and v, run the installer in-process
 * through install or a whole client through GameRun, and check the installed files, the completed
 * flag and the change in request count. The server URL reaches this JVM through
 * braneria.modrinthApi and client runs through a -D argument.
 */
class BraneRiaAutoInstallerTest {
	/**
	 * REQUIRES opens a dependencies array without closing it; callers append more entries and the
	 * closing bracket, and project later turns its single quotes into double quotes.
	 */
	static final String REQUIRES = ",'dependencies':[{'project_id':'DEPID','dependency_type':'required'}";
	static Path folder, game = FabricLoader.getInstance().getGameDir(), mods = game.resolve("mods");
	static ModrinthStandIn server;

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("modrinth");
		server = ModrinthStandIn.start(folder, 0);
		// The property is set before any install, so the installer in this JVM contacts this
		// server.
		System.setProperty("braneria.modrinthApi", server.apiUrl());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@BeforeEach
	void clear() throws Exception {
		// Emptying both folders starts each test with no projects and no installed files; x.jar is
		// removed in case a download was written outside mods.
		for (Path d : List.of(folder, mods)) {
			for (String f : list(d)) Files.delete(d.resolve(f));
		}
		Files.deleteIfExists(game.resolve("x.jar"));
		BraneRiaConfig cfg = BraneRiaConfig.load();
		// Each test starts with autoInstallCompleted false, so an earlier test's success does not
		// hold the installer back.
		cfg.autoInstallCompleted = false;
		cfg.save();
	}

	static List<String> list(Path dir) throws Exception {
		if (!Files.isDirectory(dir)) return List.of();
		try (var s = Files.list(dir)) {
			return s.map(p -> p.getFileName().toString()).sorted().toList();
		}
	}

	/** A version for 26.1 on fabric whose file holds its own name; extra adds JSON members. */
	static String v(String type, String file, String extra) throws Exception {
		// The file holds its own name as content, which is enough to tell the downloaded files
		// apart.
		Files.writeString(folder.resolve(file), file);
		return "{'version_type':'" + type + "','game_versions':['26.1'],'loaders':['fabric'],'file':'" + file + "'" + extra + "}";
	}

	static void project(String id, String slug, String... versions) throws Exception {
		Files.writeString(folder.resolve(slug + ".json"),
				("{'id':'" + id + "','slug':'" + slug + "','versions':[" + String.join(",", versions) + "]}").replace('\'', '"'));
	}

	/** One start of the installer from the saved config; waits for it and returns the saved config. */
	static BraneRiaConfig install() throws Exception {
		BraneRiaAutoInstaller.startIfNeeded(BraneRiaConfig.load());
		// The installer works on a thread named BraneRia-AutoInstaller; joining it by name, up to
		// 60 seconds, waits for its work before the config is read back from disk.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("BraneRia-AutoInstaller")) t.join(60_000);
		}
		return BraneRiaConfig.load();
	}

	static boolean completed(Path dir) throws Exception {
		return Files.readString(dir.resolve("config/braneria.json")).contains("\"autoInstallCompleted\": true");
	}

	@Test
	void clientInstallsMissingModsAndTheirDependencyOnce() throws Exception {
		project("AANobbMI", "sodium", v("release", "sodium.jar", REQUIRES + "]"));
		project("gvQqBUqZ", "lithium", v("release", "lithium.jar", ""));
		project("DEPID", "dep-lib", v("release", "dep.jar", ""));
		Path dir = GameRun.newGameDir();
		List<String> api = List.of("-Dbraneria.modrinthApi=" + server.apiUrl());
		// "wait 100" gives the background install time before quit; the three files are the two
		// projects plus the DEPID dependency that sodium's release requires.
		GameRun.Result r = GameRun.run(dir, api, List.of(), "wait 100", "quit");
		assertTrue(r.has("[Toast] BraneRia Auto-Setup: 3 Performance-Mods geladen"), r.output());
		assertEquals(List.of("dep.jar", "lithium.jar", "sodium.jar"), list(dir.resolve("mods")));
		assertTrue(completed(dir));
		// The second run in the same dir, now marked completed, must make no request at all.
		int requests = server.requestCount();
		GameRun.run(dir, api, List.of(), "wait 40", "quit");
		assertEquals(requests, server.requestCount());
	}

	@Test
	void nothingMissingIsCompleteWithoutRequest() throws Exception {
		Path dir = GameRun.newGameDir();
		int requests = server.requestCount();
		// Every slug the installer looks for is listed as a loaded mod, so nothing is missing and
		// the run completes without contacting the server.
		GameRun.run(dir, List.of("-Dbraneria.modrinthApi=" + server.apiUrl()), List.of(("sodium iris lithium c2me immediatelyfast "
				+ "moreculling entityculling scalablelux badoptimizations krypton dynamic_fps sodium-extra "
				+ "reeses-sodium-options modmenu").split(" ")), "wait 40", "quit");
		assertTrue(completed(dir));
		assertEquals(requests, server.requestCount());
	}

	@Test
	void requiredDependencyByIdEachProjectOnceReleasePreferred() throws Exception {
		// Release beats beta and alpha, so sodium-r is taken; lithium has only alpha and beta, so
		// beta is taken. The optional OPTID is not installed, and DEPID, required by both, is
		// fetched once.
		project("AANobbMI", "sodium", v("alpha", "sodium-a.jar", ""), v("beta", "sodium-b.jar", ""),
				v("release", "sodium-r.jar", REQUIRES + ",{'project_id':'OPTID','dependency_type':'optional'}]"));
		project("gvQqBUqZ", "lithium", v("alpha", "lithium-a.jar", ""),
				v("beta", "lithium-b.jar", REQUIRES + ",{'project_id':'AANobbMI','dependency_type':'required'}]"));
		project("DEPID", "dep-lib", v("release", "dep.jar", ""));
		project("OPTID", "opt-lib", v("release", "opt.jar", ""));
		int requests = server.requestCount();
		assertTrue(install().autoInstallCompleted);
		assertEquals(List.of("dep.jar", "lithium-b.jar", "sodium-r.jar"), list(mods));
		// the 14 missing slugs, DEPID once, three downloads
		assertEquals(14 + 1 + 3, server.requestCount() - requests);
	}

	@Test
	void wrongHashUnsafeNameAndPresentFileAreSkipped() throws Exception {
		// Three ways a file must not land: sodium's version declares a sha512 the test expects to
		// be rejected, lithium's filename points outside mods, and iris.jar is already present
		// with content "old".
		project("AANobbMI", "sodium", v("release", "sodium.jar", ",'sha512':'" + "0".repeat(128) + "'"));
		project("gvQqBUqZ", "lithium", v("release", "lithium.jar", ",'filename':'../x.jar'"));
		project("YL57xq9U", "iris", v("release", "iris.jar", ""));
		Files.createDirectories(mods);
		Files.writeString(mods.resolve("iris.jar"), "old");
		// Only the rejected download keeps the install open; the present and unsafe files do not
		// count as failures.
		assertFalse(install().autoInstallCompleted, "the failed download is tried again at the next start");
		assertEquals(List.of("iris.jar"), list(mods));
		assertEquals("old", Files.readString(mods.resolve("iris.jar")));
		assertFalse(Files.exists(game.resolve("x.jar")));
	}

	@Test
	void unreachableServerLeavesInstallOpenForNextStart() throws Exception {
		project("AANobbMI", "sodium", v("release", "sodium.jar", ""));
		// The port is kept, so the restarted server answers at the URL already set in the system
		// property.
		int port = server.port();
		server.stop();
		assertFalse(install().autoInstallCompleted);
		server = ModrinthStandIn.start(folder, port);
		assertTrue(install().autoInstallCompleted);
		assertEquals(List.of("sodium.jar"), list(mods));
	}
}
