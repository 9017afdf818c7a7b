/*
 * Stand-in for the Modrinth API (not Modrinth's code), written from what BraneRiaAutoInstaller
 * reads. It serves GET /v2/project/{slug or id}/version?loaders=[..]&game_versions=[..] and the
 * files, from a folder holding one <anything>.json per project:
 *   {"id": "AANobbMI", "slug": "sodium", "versions": [{"version_type": "release",
 *    "game_versions": ["26.1"], "loaders": ["fabric"],
 *    "dependencies": [{"project_id": "P7dR8mSH", "dependency_type": "required"}],
 *    "file": "sodium-1.0.jar"}]}
 * where "file" names a file in the same folder. A version may also give "filename" (the name the
 * installer is told) and "sha512" (the hash it is told), so a test can serve an unsafe name or a
 * wrong hash. Listens on 127.0.0.1 only and counts every request.
 */
package standin.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A Modrinth API stand-in on loopback, serving versions and files from a folder of projects. */
public final class ModrinthStandIn {
    private final Path folder;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private ModrinthStandIn(final Path folder, final int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving {@code folder} on 127.0.0.1:{@code port} (0 picks a free port). */
    public static ModrinthStandIn start(final Path folder, final int port) throws IOException {
        return new ModrinthStandIn(folder, port);
    }

    public int port() { return server.getAddress().getPort(); }
    public String apiUrl() { return "http://127.0.0.1:" + port() + "/v2"; }
    public int requestCount() { return requests.get(); }
    public void stop() { server.stop(0); }

    private void handle(final HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            // "/v2/project/{idOrSlug}/version" or "/files/{projectId}/{file}", already decoded.
            final String[] p = ex.getRequestURI().getPath().split("/");
            byte[] body = null;
            if (p.length == 5 && p[1].equals("v2") && p[2].equals("project") && p[4].equals("version")) {
                final JsonObject project = project(p[3]);
                if (project != null) {
                    body = versions(project, query(ex.getRequestURI().getRawQuery())).toString().getBytes(UTF_8);
                }
            } else if (p.length == 4 && p[1].equals("files") && Files.isRegularFile(folder.resolve(p[3]))) {
                body = Files.readAllBytes(folder.resolve(p[3]));
            }
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    /** The project whose id or slug is {@code idOrSlug}, or null. */
    private JsonObject project(final String idOrSlug) throws IOException {
        final List<Path> files;
        try (Stream<Path> s = Files.list(folder)) {
            files = s.filter(f -> f.toString().endsWith(".json")).toList();
        }
        for (final Path f : files) {
            final JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            if (idOrSlug.equals(o.get("id").getAsString()) || idOrSlug.equals(o.get("slug").getAsString())) {
                return o;
            }
        }
        return null;
    }

    /** Query values are URL-encoded JSON arrays, e.g. loaders=%5B%22fabric%22%5D. */
    private static Map<String, JsonArray> query(final String raw) {
        final Map<String, JsonArray> q = new HashMap<>();
        for (final String kv : raw == null ? new String[0] : raw.split("&")) {
            final int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), JsonParser.parseString(URLDecoder.decode(kv.substring(i + 1), UTF_8)).getAsJsonArray());
            }
        }
        return q;
    }

    /** The project's versions that meet the query, in the folder's order, as the API shapes them. */
    private JsonArray versions(final JsonObject project, final Map<String, JsonArray> q) throws IOException {
        final String id = project.get("id").getAsString();
        final JsonArray out = new JsonArray();
        for (final JsonElement e : project.getAsJsonArray("versions")) {
            final JsonObject v = e.getAsJsonObject();
            if (!meets(v, "loaders", q) || !meets(v, "game_versions", q)) continue;
            final String file = v.get("file").getAsString();
            final JsonObject hashes = new JsonObject();
            hashes.addProperty("sha512", v.has("sha512") ? v.get("sha512").getAsString() : sha512(folder.resolve(file)));
            final JsonObject f = new JsonObject();
            f.addProperty("url", "http://127.0.0.1:" + port() + "/files/" + enc(id) + "/" + enc(file));
            f.addProperty("filename", v.has("filename") ? v.get("filename").getAsString() : file);
            f.addProperty("primary", true);
            f.add("hashes", hashes);
            final JsonArray files = new JsonArray();
            files.add(f);
            final JsonObject o = new JsonObject();
            o.addProperty("project_id", id);
            for (final String k : new String[] {"version_type", "game_versions", "loaders", "dependencies"}) {
                if (v.has(k)) o.add(k, v.get(k));
            }
            o.add("files", files);
            out.add(o);
        }
        return out;
    }

    /** True when the query does not filter on {@code key}, or the version has one of its values. */
    private static boolean meets(final JsonObject v, final String key, final Map<String, JsonArray> q) {
        if (!q.containsKey(key)) return true;
        for (final JsonElement w : q.get(key)) {
            if (v.has(key) && v.getAsJsonArray(key).contains(w)) return true;
        }
        return false;
    }

    private static String enc(final String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    private static String sha512(final Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code <folder> [port]}: serves until the process is ended. */
    public static void main(final String[] args) throws IOException {
        final Path folder = Path.of(args[0]);
        final ModrinthStandIn s = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Modrinth stand-in serving " + folder + " at " + s.apiUrl());
    }
}
