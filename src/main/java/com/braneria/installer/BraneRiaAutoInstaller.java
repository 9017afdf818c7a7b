/*
 * Fetches missing mods from a fixed recommended list through the Modrinth API on a background
 * thread. startIfNeeded checks the config flags and a single-run flag before starting a worker
 * that runs runInstall. runInstall queues every unloaded slug and resolves each one to a Fabric
 * build for the running game version. It then queues that build's required dependencies by project
 * id and downloads its primary file with downloadAndVerify. A visited set turns this into a
 * breadth-first walk that fetches each project once, and the outcome is written back to the config
 * so later launches can skip the work.
 */
package com.braneria.installer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.braneria.config.BraneRiaConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads and installs the recommended performance-mod stack from Modrinth
 * in the background — without blocking the game and without crashing on
 * network errors.
 *
 * <p>Downloaded jars are dropped into the mods folder; a restart is
 * required for Fabric to pick them up.
 *
 * <p>Safety:
 * <ul>
 *   <li>Runs on a daemon thread.</li>
 *   <li>Every request is wrapped in try/catch — offline users see no crash,
 *       just no auto-install (next launch retries).</li>
 *   <li>Files are downloaded to a temp location, SHA-512 verified against
 *       Modrinth's reported hash, and atomically moved.</li>
 *   <li>Already-present jars are skipped via a filename check.</li>
 *   <li>Only one install run at a time (guarded by {@link #RUNNING}).</li>
 *   <li>{@link BraneRiaConfig#autoInstallCompleted} prevents re-runs across
 *       launches once the install has finished.</li>
 * </ul>
 */
public final class BraneRiaAutoInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/AutoInstaller");
    private static final String MODRINTH_API = System.getProperty("braneria.modrinthApi", "https://api.modrinth.com/v2");
    private static final String USER_AGENT = "BraneRia/3.1.0 (https://mods.example)";

    /**
     * Set by the compareAndSet in startIfNeeded and cleared only in the finally block of
     * runInstall, so a second start while a run is active returns at once.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /** Status string describing install progress. */
    public static volatile String STATUS_MESSAGE = "";
    /**
     * Updated after each successful install. A run that installs nothing leaves the value
     * unchanged.
     */
    public static volatile int INSTALLED_COUNT = 0;

    /** Recommended stack — Modrinth slug → Fabric modId. */
    private static final Map<String, String> RECOMMENDED_STACK = new LinkedHashMap<>();
    static {
        RECOMMENDED_STACK.put("fabric-api",         "fabric-api");
        RECOMMENDED_STACK.put("sodium",             "sodium");
        RECOMMENDED_STACK.put("iris",               "iris");
        RECOMMENDED_STACK.put("lithium",            "lithium");
        RECOMMENDED_STACK.put("c2me-fabric",        "c2me");
        RECOMMENDED_STACK.put("immediatelyfast",    "immediatelyfast");
        RECOMMENDED_STACK.put("moreculling",        "moreculling");
        RECOMMENDED_STACK.put("entityculling",      "entityculling");
        RECOMMENDED_STACK.put("scalablelux",        "scalablelux");
        RECOMMENDED_STACK.put("badoptimizations",   "badoptimizations");
        RECOMMENDED_STACK.put("krypton",            "krypton");
        RECOMMENDED_STACK.put("dynamic-fps",        "dynamic_fps");
        RECOMMENDED_STACK.put("sodium-extra",       "sodium-extra");
        RECOMMENDED_STACK.put("reeses-sodium-options", "reeses-sodium-options");
        RECOMMENDED_STACK.put("modmenu",            "modmenu");
    }

    private BraneRiaAutoInstaller() { }

    /** Starts the background installer if enabled and not yet completed. */
    public static void startIfNeeded(final BraneRiaConfig cfg) {
        if (!cfg.autoInstallPerformanceMods || cfg.autoInstallCompleted) {
            return;
        }
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }
        // The thread is a daemon, so it does not hold the JVM open on exit. It runs one step above
        // minimum priority to stay behind game threads.
        final Thread worker = new Thread(() -> runInstall(cfg), "BraneRia-AutoInstaller");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY + 1);
        worker.start();
    }

    private static void runInstall(final BraneRiaConfig cfg) {
        try {
            final FabricLoader loader = FabricLoader.getInstance();
            // The loaded game's own version string becomes the game_versions filter. The literal
            // is used only when no such container exists.
            final String mcVersion = loader.getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("26.4");
            final Path modsDir = loader.getGameDir().resolve("mods");
            Files.createDirectories(modsDir);

            // Determine which recommended mods are missing at runtime.
            final Deque<String> queue = new ArrayDeque<>();
            // "Missing" means not loaded in this session. A jar already on disk but not loaded is
            // still queued and is caught later by the filename check.
            for (final Map.Entry<String, String> entry : RECOMMENDED_STACK.entrySet()) {
                if (!loader.isModLoaded(entry.getValue())) {
                    queue.add(entry.getKey());
                }
            }
            // Add colorwheel for Create users if it is missing.
            if (loader.isModLoaded("create") && !loader.isModLoaded("colorwheel")) {
                queue.add("colorwheel");
            }
            // When nothing is missing, the install is marked complete without any network traffic.
            if (queue.isEmpty()) {
                cfg.autoInstallCompleted = true;
                cfg.save();
                LOGGER.info("All recommended performance mods are already installed.");
                return;
            }

            STATUS_MESSAGE = "Lade Performance-Mods (" + queue.size() + ")...";
            LOGGER.info("Checking {} missing performance mods on Modrinth for Minecraft {} (Fabric)...",
                    queue.size(), mcVersion);

            // A single client is reused for every request. Redirects are followed because download
            // URLs may point elsewhere.
            final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

            // The queue mixes slugs and project ids, and a slug and the id of the same project are
            // different strings. Both kinds therefore end up in visited, and the id is added again
            // once it is known.
            final Set<String> visited = new HashSet<>();
            // Pre-seed visited with mods the user already has (by Modrinth project id)
            if (loader.isModLoaded("fabric-api")) visited.add("P7dR8mSH");
            if (loader.isModLoaded("sodium"))    visited.add("AANobbMI");
            if (loader.isModLoaded("iris"))      visited.add("YL57xq9U");
            if (loader.isModLoaded("cloth-config")) visited.add("9s6osm5g");
            if (loader.isModLoaded("placeholder-api")) visited.add("eXts2L7r");

            int installed = 0;
            // Counts any exception or failed download in a per-project step, not only network
            // failures. A nonzero value keeps the install from being marked complete.
            int networkErrors = 0;

            while (!queue.isEmpty()) {
                final String projectIdOrSlug = queue.poll();
                // Set.add returns false for an entry already seen, so each slug or id is handled
                // once even if it was queued twice before being processed.
                if (projectIdOrSlug == null || !visited.add(projectIdOrSlug)) {
                    continue;
                }

                try {
                    // Fetch the latest version compatible with Fabric + current MC version.
                    final JsonObject version = fetchLatestCompatibleVersion(
                        client, projectIdOrSlug, mcVersion);
                    // A null result means a non-200 response or no matching builds. It is skipped
                    // without counting as an error.
                    if (version == null) {
                        LOGGER.debug("No Fabric {} build found for '{}', skipping.", mcVersion, projectIdOrSlug);
                        continue;
                    }
                    // Track this Modrinth project id so deps with the same id won't re-download.
                    if (version.has("project_id") && !version.get("project_id").isJsonNull()) {
                        visited.add(version.get("project_id").getAsString());
                    }

                    // Queue required dependencies.
                    final JsonArray deps = version.getAsJsonArray("dependencies");
                    if (deps != null) {
                        for (final JsonElement depEl : deps) {
                            final JsonObject dep = depEl.getAsJsonObject();
                            // Only dependencies typed "required" that carry a project_id are
                            // queued; every other dependency entry is ignored.
                            if (dep.has("dependency_type")
                                && "required".equals(dep.get("dependency_type").getAsString())
                                && dep.has("project_id") && !dep.get("project_id").isJsonNull()) {
                                final String depProjId = dep.get("project_id").getAsString();
                                if (!visited.contains(depProjId)) {
                                    queue.add(depProjId);
                                }
                            }
                        }
                    }

                    // Pick the primary file and download it.
                    final JsonObject primaryFile = findPrimaryFile(version);
                    if (primaryFile == null) {
                        continue;
                    }
                    final String filename = primaryFile.get("filename").getAsString();
                    final String downloadUrl = primaryFile.get("url").getAsString();
                    // The SHA-512 value is optional, and null is passed through to
                    // downloadAndVerify.
                    final String expectedSha512 = (primaryFile.has("hashes")
                        && primaryFile.getAsJsonObject("hashes").has("sha512"))
                        ? primaryFile.getAsJsonObject("hashes").get("sha512").getAsString()
                        : null;

                    final Path normalizedModsDir = modsDir.normalize();
                    final Path target = modsDir.resolve(filename).normalize();
                    // The API-supplied filename must resolve inside the mods folder and must not
                    // be the folder itself. For example, "../x.jar" normalizes to a path outside
                    // the folder and is skipped.
                    if (!target.startsWith(normalizedModsDir) || target.equals(normalizedModsDir)) {
                        LOGGER.warn("Skipped '{}': file name '{}' does not resolve inside the mods folder.",
                            projectIdOrSlug, filename);
                        continue;
                    }
                    // A file with the same name counts as present and is counted neither as
                    // installed nor as an error.
                    if (Files.isRegularFile(target)) {
                        continue; // already installed
                    }

                    // A false return (non-200 status or hash mismatch) counts as an error, so the
                    // install stays open for the next start.
                    if (downloadAndVerify(client, downloadUrl, target, expectedSha512)) {
                        installed++;
                        INSTALLED_COUNT = installed;
                        LOGGER.info("Auto-installed {} ({})", filename, projectIdOrSlug);
                    } else {
                        networkErrors++;
                    }
                } catch (Exception e) {
                    networkErrors++;
                    LOGGER.warn("Skipped '{}' due to error: {}", projectIdOrSlug, e.getMessage());
                }
            }

            // Any install marks the run complete even if other projects failed. Zero installs with
            // zero errors also marks it complete. Only failures with nothing installed leave it
            // open, so the next launch retries.
            if (installed > 0) {
                cfg.autoInstallCompleted = true;
                cfg.save();
                STATUS_MESSAGE = installed + " Performance-Mods geladen — Neustart aktiviert vollen Boost!";
                LOGGER.info("BraneRia AutoInstaller finished: {} mods installed into {}. Restart Minecraft to activate.", installed, modsDir);
            } else if (networkErrors == 0) {
                // Nothing installed but no errors either: no need to retry
                cfg.autoInstallCompleted = true;
                cfg.save();
                STATUS_MESSAGE = "";
            } else {
                STATUS_MESSAGE = "";
            }
        } catch (Throwable t) {
            LOGGER.warn("BraneRia AutoInstaller aborted: {}", t.getMessage());
            STATUS_MESSAGE = "";
        } finally {
            RUNNING.set(false);
        }
    }

    private static JsonObject fetchLatestCompatibleVersion(
        final HttpClient client, final String idOrSlug, final String mcVersion) throws IOException, InterruptedException {
        // Both filters are one-element JSON array strings, percent-encoded for the query, and the
        // id or slug is encoded as a path segment.
        final String loaders = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
        final String versions = URLEncoder.encode("[\"" + mcVersion + "\"]", StandardCharsets.UTF_8);
        final String url = MODRINTH_API + "/project/"
            + URLEncoder.encode(idOrSlug, StandardCharsets.UTF_8)
            + "/version?loaders=" + loaders + "&game_versions=" + versions;
        final HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", USER_AGENT)
            .GET()
            .build();
        final HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) return null;
        final JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
        if (arr.isEmpty()) return null;
        // Prefer "release" type over beta/alpha when both are available.
        for (final String wanted : new String[] { "release", "beta", "alpha" }) {
            for (JsonElement el : arr) {
                final JsonObject obj = el.getAsJsonObject();
                if (obj.has("version_type") && wanted.equals(obj.get("version_type").getAsString())) {
                    return obj;
                }
            }
        }
        // Reached only when no entry has one of those three types.
        return arr.get(0).getAsJsonObject();
    }

    /**
     * Returns the file flagged primary, otherwise the first file, or null when the files array is
     * missing or empty.
     */
    private static JsonObject findPrimaryFile(final JsonObject version) {
        final JsonArray files = version.getAsJsonArray("files");
        if (files == null || files.isEmpty()) return null;
        for (JsonElement el : files) {
            final JsonObject f = el.getAsJsonObject();
            if (f.has("primary") && f.get("primary").getAsBoolean()) return f;
        }
        return files.get(0).getAsJsonObject();
    }

    /**
     * Streams the body into a temporary sibling file while hashing it, compares digests, then
     * moves the file onto the target. It returns false on a non-200 status or a mismatch. On any
     * exception it deletes the temporary file, rethrows IOException and InterruptedException
     * unchanged, and wraps everything else in an IOException.
     */
    private static boolean downloadAndVerify(
        final HttpClient client,
        final String url,
        final Path target,
        final String expectedSha512) throws IOException, InterruptedException {
        // The temporary file sits in the same directory, so the move stays on one file system,
        // which ATOMIC_MOVE requires.
        final Path tmp = target.resolveSibling(target.getFileName().toString() + ".braneria.tmp");
        try {
            final HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(45))
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
            final HttpResponse<InputStream> resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
            if (resp.statusCode() != 200) {
                // Closing the unread body releases the connection.
                resp.body().close();
                return false;
            }

            final MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            // Both streams are closed before the digest is compared and the file is moved.
            try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(tmp)) {
                final byte[] buf = new byte[16 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    sha512.update(buf, 0, read);
                }
            }

            // When no hash was reported, the file is moved without any comparison. The hex digest
            // is compared ignoring case.
            if (expectedSha512 != null && !expectedSha512.isEmpty()) {
                final String actual = HexFormat.of().formatHex(sha512.digest());
                if (!actual.equalsIgnoreCase(expectedSha512)) {
                    LOGGER.warn("SHA-512 mismatch for {}, discarding download.", target.getFileName());
                    Files.deleteIfExists(tmp);
                    return false;
                }
            }

            // REPLACE_EXISTING covers a file that appears at the target after the caller's
            // existence check.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            Files.deleteIfExists(tmp);
            if (e instanceof IOException io) throw io;
            if (e instanceof InterruptedException ie) throw ie;
            throw new IOException(e);
        }
    }
}
