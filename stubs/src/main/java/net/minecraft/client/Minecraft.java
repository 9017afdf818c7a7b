/*
 * Stand-in for the game client. It builds the window on a Vulkan backend, runs the client
 * entrypoints, and loops on the render thread: queued input events and tasks, 20 ticks a second,
 * one frame, then a wait to the framerate limit. Typed input lines (see README) reach it as SDL
 * events. Only what the mod's jobs need is here.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.debug.DebugEntries;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.lwjgl.glfw.GLFW;

import standin.loader.StandInLoader;

public class Minecraft implements WindowEventHandler {
	private static final long TICK_NS = 50_000_000L;
	private static Minecraft instance;

	public final Options options = new Options();
	public final Font font = new Font();
	public final DebugEntries debugEntries = new DebugEntries();
	public final Gui gui;
	public final MouseHandler mouseHandler;
	private final SDLEventHandler sdlEventHandler = new SDLEventHandler();
	public final GameRenderer gameRenderer;
	public final ParticleEngine particleEngine = new ParticleEngine();
	public final TextureAtlas textureAtlas = new TextureAtlas();
	private final FramerateLimitTracker framerateLimitTracker;
	private final VulkanBackend gpuBackend;
	private final Window window;
	private final LevelStorageSource levelSource;
	private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final boolean fabricApi;

	public ClientLevel level;
	public LocalPlayer player;
	private IntegratedServer singleplayerServer;
	private volatile boolean running = true;
	private volatile boolean windowActive = true;
	private int fps;
	private int framesThisSecond;
	private long fpsSecondStart;

	public Minecraft(Path gameDir) {
		instance = this;
		gui = new Gui(this);
		mouseHandler = new MouseHandler(this);
		gameRenderer = new GameRenderer(this);
		framerateLimitTracker = new FramerateLimitTracker(this);
		levelSource = new LevelStorageSource(gameDir.resolve("saves"));
		gpuBackend = new VulkanBackend();
		// Opens the window at 1280x720; the game's own client opens at 854x480 by default.
		window = new Window(this, gpuBackend, 1280, 720, "BraneRia stand-in client");
		framebufferSizeChanged();
		fabricApi = FabricLoader.getInstance().isModLoaded("fabric-api");
		StandInLoader.get().invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
		if (fabricApi) {
			ClientCommandRegistrationCallback.EVENT.fire(c -> c.register(commands, null));
		}
		gpuBackend.compileBuiltinPipelines();
		gui.setScreen(new TitleScreen());
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public void run() {
		if (fabricApi) {
			ClientLifecycleEvents.CLIENT_STARTED.fire(l -> l.onClientStarted(this));
		}
		System.out.println("[Game] Client started");
		long nextTick = System.nanoTime();
		fpsSecondStart = nextTick;
		while (running) {
			long frameStart = System.nanoTime();
			RenderSystem.pollEvents(sdlEventHandler);
			Runnable task;
			while ((task = tasks.poll()) != null) task.run();
			for (int ticks = 0; running && System.nanoTime() >= nextTick && ticks < 10; ticks++) {
				tick();
				nextTick += TICK_NS;
			}
			if (System.nanoTime() - nextTick > 1_000_000_000L) nextTick = System.nanoTime();
			renderFrame(true);
			int limit = framerateLimitTracker.getFramerateLimit();
			if (limit < 260) {
				long target = frameStart + 1_000_000_000L / Math.max(1, limit);
				for (long remaining; (remaining = target - System.nanoTime()) > 0; ) LockSupport.parkNanos(remaining);
			}
		}
		if (singleplayerServer != null) disconnect();
		window.close();
		gpuBackend.close();
		System.out.println("[Game] Stopped");
	}

	public void tick() {
		if (level != null) level.tick();
		particleEngine.tick();
		textureAtlas.cycleAnimationFrames();
		if (fabricApi) {
			ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(this));
		}
	}

	private void renderFrame(boolean advanceGameTime) {
		GpuSurface surface = window.surface();
		surface.acquireNextTexture();
		gameRenderer.render(advanceGameTime);
		gui.extractRenderState(new GuiGraphicsExtractor());
		surface.present(window.getWidth(), window.getHeight());
		framesThisSecond++;
		long now = System.nanoTime();
		if (now - fpsSecondStart >= 1_000_000_000L) {
			fps = framesThisSecond;
			framesThisSecond = 0;
			fpsSecondStart = now;
		}
	}

	@Override
	public void framebufferSizeChanged() {
		window.surface().configure(window.getScreenWidth(), window.getScreenHeight());
		System.out.println("[Game] Framebuffer " + window.getWidth() + "x" + window.getHeight() + " (window " + window.getScreenWidth() + "x" + window.getScreenHeight() + ")");
	}

	/**
	 * A typed input line, as an SDL event: handled on the render thread when events are polled. The
	 * latch opens once the line and the tasks it queued have run, so a typist can wait for it.
	 */
	public CountDownLatch postInput(String line) {
		CountDownLatch handled = new CountDownLatch(1);
		sdlEventHandler.post(() -> {
			handleInput(line.trim());
			execute(handled::countDown);
		});
		return handled;
	}

	private void handleInput(String line) {
		if (line.isEmpty()) return;
		if (line.startsWith("/")) {
			try {
				commands.execute(line.substring(1), new CommandSource());
			} catch (CommandSyntaxException e) {
				System.out.println("[Chat] " + e.getMessage());
			}
			return;
		}
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0].toLowerCase()) {
			case "click" -> click(rest);
			case "slider" -> slider(rest);
			case "escape" -> {
				if (gui.screen() != null) gui.screen().onClose();
			}
			case "screen" -> print("Screen", gui.screen() == null ? null : gui.screen()::extractRenderState);
			case "hud" -> print("Hud", gui::extractHud);
			case "focus" -> setWindowActive(rest.equals("on"));
			case "minimize" -> window.setIconified(rest.equals("on"));
			case "resize" -> {
				String[] size = rest.split("\\s+");
				window.resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			}
			case "join" -> join(rest);
			case "leave" -> disconnect();
			case "quit" -> stop();
			default -> {
				if (words[0].matches("(?i)F([1-9]|1[0-2])")) {
					int n = Integer.parseInt(words[0].substring(1));
					if (n == 3) debugEntries.toggleOverlay();
					KeyMapping.click(GLFW.GLFW_KEY_F1 + n - 1);
				} else {
					System.out.println("[Game] Unknown input: " + line);
				}
			}
		}
	}

	private AbstractWidget findWidget(String label) {
		Screen screen = gui.screen();
		if (screen == null) return null;
		for (AbstractWidget w : screen.children()) if (w.getMessage().getString().equals(label)) return w;
		for (AbstractWidget w : screen.children()) if (w.getMessage().getString().startsWith(label)) return w;
		return null;
	}

	private void click(String label) {
		if (findWidget(label) instanceof Button button) {
			System.out.println("[Game] Clicked " + button.getMessage().getString());
			button.onPress();
		} else {
			System.out.println("[Game] No button " + label);
		}
	}

	/** "slider LABEL POSITION": drags the slider whose label starts with LABEL to POSITION (0 to 1). */
	private void slider(String rest) {
		int cut = rest.lastIndexOf(' ');
		if (cut > 0 && findWidget(rest.substring(0, cut)) instanceof AbstractSliderButton slider) {
			slider.setValue(Double.parseDouble(rest.substring(cut + 1)));
			System.out.println("[Game] Slider " + slider.getMessage().getString());
		} else {
			System.out.println("[Game] No slider " + rest);
		}
	}

	private void print(String what, java.util.function.Consumer<GuiGraphicsExtractor> draw) {
		if (draw == null) {
			System.out.println("[" + what + "] (none)");
			return;
		}
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		draw.accept(graphics);
		System.out.println("[" + what + "] " + graphics.drawn().size() + " drawn");
		graphics.drawn().forEach(d -> System.out.println("[" + what + "] " + d));
	}

	private void join(String name) {
		if (level != null) disconnect();
		WorldOpenFlows flows = createWorldOpenFlows();
		if (levelSource.levelExists(name)) {
			flows.openWorld(name, () -> {});
		} else {
			flows.createFreshLevel(name, new LevelSettings(name, GameType.CREATIVE), new WorldOptions(name.hashCode()), WorldPresets::createNormalWorldDimensions, gui.screen());
		}
	}

	/** Called by the world opening flows once the integrated server runs. */
	public void setLevel(ClientLevel level, LocalPlayer player, IntegratedServer server) {
		this.level = level;
		this.player = player;
		this.singleplayerServer = server;
		gui.setScreen(null);
		System.out.println("[Game] Joined the world");
	}

	public void disconnect() {
		if (singleplayerServer != null) singleplayerServer.halt();
		level = null;
		player = null;
		singleplayerServer = null;
		particleEngine.clearParticles();
		gameRenderer.sectionRenderDispatcher.clear();
		gui.setScreen(new TitleScreen());
		System.out.println("[Game] Left the world");
	}

	public Window getWindow() { return window; }
	public boolean isWindowActive() { return windowActive; }
	public void setWindowActive(boolean active) { windowActive = active; }
	public int getFps() { return fps; }
	/**
	 * Always the local player, or null outside a world; the game's own client keeps a separate
	 * camera entity, which spectating another entity changes.
	 */
	public Entity getCameraEntity() { return player; }
	public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
	public LevelStorageSource getLevelSource() { return levelSource; }
	public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, levelSource); }
	/**
	 * Always queues, even on the render thread, so the task runs at the loop's next drain of the
	 * queue; the game's own client runs a task at once when called on its own thread outside
	 * another task.
	 */
	public void execute(Runnable task) { tasks.add(task); }
	public void stop() { running = false; }

	/** Chat command feedback is printed. */
	private final class CommandSource implements FabricClientCommandSource {
		@Override
		public void sendFeedback(Component message) {
			System.out.println("[Chat] " + message.getString());
		}

		@Override
		public Minecraft getClient() {
			return Minecraft.this;
		}
	}
}
