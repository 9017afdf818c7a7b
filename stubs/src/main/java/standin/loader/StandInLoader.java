/*
 * Stand-in for Fabric Loader's part: every fabric.mod.json on the class path is a mod, plus the
 * built-in mods "minecraft" (the game's version) and "java". The property standin.withoutFabricApi
 * leaves the fabric-api mod out (the mod's standalone mode). The game dir is the working directory
 * or standin.gameDir; the config dir is its config folder. Entrypoints run in file order.
 */
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class StandInLoader implements FabricLoader {
	public static final String GAME_VERSION = "26.1";
	private static StandInLoader instance;

	/** A mod found on the class path (or built in), with what its fabric.mod.json declares. */
	public record Mod(String id, String version, JsonObject json) implements ModContainer, ModMetadata, Version {
		@Override public ModMetadata getMetadata() { return this; }
		@Override public String getId() { return id; }
		@Override public Version getVersion() { return this; }
		@Override public String getFriendlyString() { return version; }

		List<String> strings(String key, String sub) {
			JsonElement e = json.get(key);
			if (e != null && sub != null) e = e.getAsJsonObject().get(sub);
			List<String> out = new ArrayList<>();
			if (e != null) e.getAsJsonArray().forEach(v -> out.add(v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString()));
			return out;
		}
	}

	private final Map<String, Mod> mods = new LinkedHashMap<>();
	private final Path gameDir = Path.of(System.getProperty("standin.gameDir", "")).toAbsolutePath();

	public static synchronized StandInLoader get() {
		if (instance == null) {
			instance = new StandInLoader();
			instance.scan();
		}
		return instance;
	}

	private void scan() {
		mods.put("minecraft", new Mod("minecraft", GAME_VERSION, new JsonObject()));
		mods.put("java", new Mod("java", Runtime.version().feature() + "", new JsonObject()));
		boolean withoutFabricApi = Boolean.getBoolean("standin.withoutFabricApi");
		try {
			for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
				try (InputStream in = url.openStream()) {
					JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
					String id = json.get("id").getAsString();
					if (withoutFabricApi && id.equals("fabric-api")) continue;
					mods.putIfAbsent(id, new Mod(id, json.has("version") ? json.get("version").getAsString() : "0", json));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not read the mods on the class path", e);
		}
		System.out.println("[Loader] Loading " + mods.size() + " mods: " + String.join(", ", mods.keySet()));
	}

	public List<Mod> mods() {
		return List.copyOf(mods.values());
	}

	/** Runs each mod's entrypoints of the given kind, in the order the files give. */
	public <T> void invokeEntrypoints(String kind, Class<T> type, Consumer<T> call) {
		for (Mod mod : mods.values()) {
			for (String className : mod.strings("entrypoints", kind)) {
				try {
					call.accept(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Could not run " + kind + " entrypoint " + className + " of " + mod.id(), e);
				}
			}
		}
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	@Override
	public Path getGameDir() {
		return gameDir;
	}

	@Override
	public Path getConfigDir() {
		return gameDir.resolve("config");
	}
}
