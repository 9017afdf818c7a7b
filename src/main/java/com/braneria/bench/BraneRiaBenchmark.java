/*
 * Runs an automated frame-time benchmark, but only when the braneria.bench system property is
 * non-blank. A client-tick state machine opens or creates a fixed world, places the player, then
 * warms up and measures two camera-locked scenes. Meanwhile a per-frame hook records frame
 * intervals into the list for whichever measuring phase is current. The stress scene is built on
 * the integrated server thread, and culling counters are sampled every tenth measured tick. After
 * the last measurement a text report is written and the client is stopped. All state is static and
 * phase never leaves DONE, so one run per process.
 */
package com.braneria.bench;

import com.braneria.BraneRiaPreLaunch;
import com.braneria.config.BraneRiaConfig;
import com.braneria.macos.MacNativeBridge;
import com.braneria.metrics.BraneRiaMetrics;
import com.braneria.pacing.FramePacer;
import com.braneria.vulkan.BraneRiaPipelineCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BraneRiaBenchmark {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/Bench");
    /**
     * Read once at class load and trimmed, so a whitespace-only property leaves the benchmark
     * inactive; the label also names the report file.
     */
    private static final String BENCH_LABEL = System.getProperty("braneria.bench", "").trim();
    private static final String WORLD_ID = "BraneRia_Bench";

    /**
     * Phases advance strictly in declaration order, and every transition zeroes phaseTicks.
     */
    private enum Phase { WAIT_TITLE, WAIT_WORLD, WARMUP_VISTA, MEASURE_VISTA, SETUP_STRESS, WARMUP_STRESS, MEASURE_STRESS, DONE }

    private static Phase phase = Phase.WAIT_TITLE;
    /**
     * Incremented before the switch, so the first tick spent in a phase sees the value 1.
     */
    private static int phaseTicks = 0;
    /**
     * Zero means no previous frame yet; it is reset to the current time when each measurement
     * starts so warmup frames are not counted.
     */
    private static long lastFrameNs = 0;
    /**
     * Guards the one-time world edit, since SETUP_STRESS runs for 40 ticks.
     */
    private static boolean stressSceneSpawned = false;

    private static final List<Long> vistaFrameNs = new ArrayList<>(4096);
    private static final List<Long> stressFrameNs = new ArrayList<>(4096);

    /**
     * Running sums of last-frame culling counts, divided by stressSampleTicks in the report to
     * give a mean per sample.
     */
    private static int stressCulledESum = 0, stressCulledBESum = 0, stressCulledSSum = 0, stressCulledPSum = 0;
    private static int stressSampleTicks = 0;
    /**
     * Reporting focused against total measured ticks shows whether the window lost focus during
     * measurement.
     */
    private static int focusedTicks = 0, totalMeasuredTicks = 0;

    private BraneRiaBenchmark() {}

    public static boolean isActive() {
        return !BENCH_LABEL.isEmpty();
    }

    /**
     * Records the interval since the previous call; only the two MEASURE phases store samples.
     */
    public static void onFrameRendered() {
        if (!isActive()) return;
        long now = System.nanoTime();
        if (lastFrameNs != 0L) {
            long dt = now - lastFrameNs;
            // Keeps intervals strictly between 0.1 ms and 2 s: a 16.7 ms frame is stored, while a
            // 3 s load stall or a near-zero repeated call is dropped.
            if (dt > 100_000L && dt < 2_000_000_000L) {
                if (phase == Phase.MEASURE_VISTA) vistaFrameNs.add(dt);
                else if (phase == Phase.MEASURE_STRESS) stressFrameNs.add(dt);
            }
        }
        // Updated on every call, even when the interval was rejected, so the next interval always
        // starts at this frame.
        lastFrameNs = now;
    }

    public static void onClientTick(Minecraft mc) {
        if (!isActive() || phase == Phase.DONE) return;
        phaseTicks++;
        switch (phase) {
            case WAIT_TITLE -> {
                // phaseTicks counts from the start of WAIT_TITLE, not from when the title screen
                // appeared, so the 20-tick wait may already be over when it shows.
                if (mc.gui.screen() instanceof TitleScreen && phaseTicks >= 20) {
                    LOGGER.info("[Bench:{}] Opening deterministic benchmark world '{}'...", BENCH_LABEL, WORLD_ID);
                    phase = Phase.WAIT_WORLD;
                    phaseTicks = 0;
                    // Reuses an existing world of this name; otherwise it creates one from the
                    // demo settings and options, with the title screen as parent.
                    if (mc.getLevelSource().levelExists(WORLD_ID)) {
                        mc.createWorldOpenFlows().openWorld(WORLD_ID, () -> {});
                    } else {
                        mc.createWorldOpenFlows().createFreshLevel(
                            WORLD_ID, MinecraftServer.DEMO_SETTINGS, WorldOptions.DEMO_OPTIONS,
                            WorldPresets::createNormalWorldDimensions, mc.gui.screen()
                        );
                    }
                }
            }
            case WAIT_WORLD -> {
                // Needs the client level, player and integrated server all present; because
                // phaseTicks counts from entering WAIT_WORLD, a slow load moves on the first tick
                // everything is ready.
                if (mc.level != null && mc.player != null && mc.getSingleplayerServer() != null) {
                    if (phaseTicks >= 20) {
                        // Closes any open screen so the game view itself is what renders.
                        mc.gui.setScreen(null);
                        setupVistaPosition(mc);
                        LOGGER.info("[Bench:{}] World loaded! Starting Vista Warmup (100 ticks)...", BENCH_LABEL);
                        phase = Phase.WARMUP_VISTA;
                        phaseTicks = 0;
                    }
                }
            }
            case WARMUP_VISTA -> {
                // Runs only on the first warmup tick.
                if (phaseTicks == 1) MacNativeBridge.activateAppForBench();
                // Relocked every tick so the client view matches the server-side teleport and
                // cannot drift.
                lockCamera(mc, 0.5, 118.0, 0.5, 45f, 18f);
                if (phaseTicks >= 100) {
                    // The list is cleared and lastFrameNs reset together, so the first measured
                    // interval starts here and excludes warmup frames.
                    vistaFrameNs.clear();
                    lastFrameNs = System.nanoTime();
                    LOGGER.info("[Bench:{}] Measuring Scene 1: Open World Vista (140 ticks / 7s)...", BENCH_LABEL);
                    phase = Phase.MEASURE_VISTA;
                    phaseTicks = 0;
                }
            }
            case MEASURE_VISTA -> {
                lockCamera(mc, 0.5, 118.0, 0.5, 45f, 18f);
                totalMeasuredTicks++;
                if (mc.isWindowActive()) focusedTicks++;
                // 140 ticks is about 7 s at the nominal 20 ticks per second.
                if (phaseTicks >= 140) {
                    LOGGER.info("[Bench:{}] Vista done ({} frames). Setting up Scene 2: Base/Mob Farm Stress Test...", BENCH_LABEL, vistaFrameNs.size());
                    phase = Phase.SETUP_STRESS;
                    phaseTicks = 0;
                }
            }
            case SETUP_STRESS -> {
                if (!stressSceneSpawned) {
                    stressSceneSpawned = true;
                    buildStressScene(mc);
                }
                lockCamera(mc, 100.5, 122.0, 100.5, -45f, 10f);
                // The 40 ticks give the queued server task time to run and the new blocks and
                // entities time to reach the client.
                if (phaseTicks >= 40) {
                    LOGGER.info("[Bench:{}] Starting Stress Warmup (60 ticks)...", BENCH_LABEL);
                    phase = Phase.WARMUP_STRESS;
                    phaseTicks = 0;
                }
            }
            case WARMUP_STRESS -> {
                lockCamera(mc, 100.5, 122.0, 100.5, -45f, 10f);
                // Particles are emitted during warmup as well as measurement, so particle load is
                // already steady when sampling begins.
                emitStressParticles(mc);
                if (phaseTicks >= 60) {
                    stressFrameNs.clear();
                    lastFrameNs = System.nanoTime();
                    LOGGER.info("[Bench:{}] Measuring Scene 2: Heavy Base + Mob Farm + Particles (140 ticks / 7s)...", BENCH_LABEL);
                    phase = Phase.MEASURE_STRESS;
                    phaseTicks = 0;
                }
            }
            case MEASURE_STRESS -> {
                lockCamera(mc, 100.5, 122.0, 100.5, -45f, 10f);
                emitStressParticles(mc);
                totalMeasuredTicks++;
                if (mc.isWindowActive()) focusedTicks++;
                // Samples on ticks 10, 20, … 140, which gives 14 samples. Each reads the last
                // frame's counts, so it is a snapshot, not an accumulation.
                if (phaseTicks % 10 == 0) {
                    stressCulledESum += BraneRiaMetrics.getLastEntitiesCulled();
                    stressCulledBESum += BraneRiaMetrics.getLastBlockEntitiesCulled();
                    stressCulledSSum += BraneRiaMetrics.getLastShadowsCulled();
                    stressCulledPSum += BraneRiaMetrics.getLastParticlesCulled();
                    stressSampleTicks++;
                }
                if (phaseTicks >= 140) {
                    // DONE is set before the report so any later tick returns at once.
                    phase = Phase.DONE;
                    writeReportAndExit(mc);
                }
            }
        }
    }

    /**
     * Queued with execute so the player changes run on the server thread.
     */
    private static void setupVistaPosition(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return;
        server.execute(() -> {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                sp.setGameMode(GameType.CREATIVE);
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
                sp.teleportTo(0.5, 118.0, 0.5);
                sp.setYRot(45f); sp.setXRot(18f);
            }
        });
    }

    /**
     * Edits the overworld on the server thread: teleports players, clears a floored room, splits
     * it with a wall, then fills both halves with chests and motionless villagers.
     */
    private static void buildStressScene(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return;
        server.execute(() -> {
            ServerLevel level = server.overworld();
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                sp.setGameMode(GameType.CREATIVE);
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
                sp.teleportTo(100.5, 122.0, 100.5);
                sp.setYRot(-45f); sp.setXRot(10f);
            }
            // Platform foundation
            for (int x = 108; x <= 134; x++) {
                for (int z = 108; z <= 134; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, 119, z), Blocks.STONE.defaultBlockState());
                    for (int y = 120; y <= 125; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
            // A stone wall at x 116, spanning the whole z range and y 120–125, separates the
            // smaller west group from the larger east group.
            for (int i = 108; i <= 134; i++) {
                for (int y = 120; y <= 125; y++) level.setBlockAndUpdate(new BlockPos(116, y, i), Blocks.STONE.defaultBlockState());
            }
            // Chests lining the mob farm as block entity workload
            for (int i = 0; i < 24; i++) {
                // 24 chests in 4 columns by 6 rows on every other z; for example, i = 23 gives x
                // 113, z 120.
                int cx = 110 + (i % 4), cz = 110 + (i / 4) * 2;
                level.setBlockAndUpdate(new BlockPos(cx, 120, cz), Blocks.CHEST.defaultBlockState());
            }
            for (int i = 0; i < 60; i++) {
                // 60 chests in 10 columns by 6 rows; for example, i = 59 gives x 128, z 120, east
                // of the wall.
                int cx = 119 + (i % 10), cz = 110 + (i / 10) * 2;
                level.setBlockAndUpdate(new BlockPos(cx, 120, cz), Blocks.CHEST.defaultBlockState());
            }
            // spawn heavy villager crowds deterministically
            List<Villager> existing = level.getEntitiesOfClass(Villager.class, new AABB(105, 118, 105, 138, 130, 138));
            // Counts villagers in a box around the room, so reopening the saved world with 120
            // already present adds none.
            if (existing.size() < 120) {
                for (int i = 0; i < 30; i++) {
                    Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
                    // A 5 by 6 grid spaced 0.8 by 1.5 blocks; no-AI keeps them in place, and a
                    // null from create is skipped.
                    if (v != null) { v.setPos(111.5 + (i % 5) * 0.8, 120, 110.5 + (i / 5) * 1.5); v.setNoAi(true); level.addFreshEntity(v); }
                }
                for (int i = 0; i < 90; i++) {
                    Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
                    // A 10 by 9 grid; for example, i = 89 lands at x 128.4, z 124.9.
                    if (v != null) { v.setPos(118.5 + (i % 10) * 1.1, 120, 110.5 + (i / 10) * 1.8); v.setNoAi(true); level.addFreshEntity(v); }
                }
            }
        });
    }

    private static void emitStressParticles(Minecraft mc) {
        if (mc.level == null) return;
        for (int i = 0; i < 60; i++) {
            // 60 emitter points: x steps by 1.8 from 106 to 140.2, rows sit at z 106, 116 and 126,
            // and y cycles through five heights from 120.5 to 122.9.
            double px = 106 + (i % 20) * 1.8, py = 120.5 + (i % 5) * 0.6, pz = 106 + (i / 20) * 10;
            // Two particles per point, so 120 particles are added each call, on the client only.
            mc.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, px, py, pz, 0, 0.03, 0);
            mc.level.addParticle(ParticleTypes.FLAME, px + 0.3, py, pz + 0.3, 0, 0.01, 0);
        }
    }

    /**
     * Setting both the current and previous rotation stops tick interpolation from blending
     * angles, and zero velocity prevents drift between ticks.
     */
    private static void lockCamera(Minecraft mc, double x, double y, double z, float yaw, float pitch) {
        if (mc.player != null) {
            mc.player.setPos(x, y, z);
            mc.player.setYRot(yaw); mc.player.setXRot(pitch);
            mc.player.yRotO = yaw; mc.player.xRotO = pitch;
            mc.player.setDeltaMovement(0, 0, 0);
        }
    }

    /**
     * Turns nanosecond intervals into a one-line stat string; an empty list yields just frames=0.
     */
    private static String summarize(List<Long> samples) {
        if (samples.isEmpty()) return "frames=0";
        long[] arr = new long[samples.size()];
        long sum = 0;
        for (int i = 0; i < arr.length; i++) { arr[i] = samples.get(i); sum += arr[i]; }
        Arrays.sort(arr);
        double avgMs = (sum / (double) arr.length) / 1_000_000.0;
        double var = 0;
        for (long v : arr) { double d = (v / 1_000_000.0) - avgMs; var += d * d; }
        // Population standard deviation in milliseconds, dividing by n rather than n minus 1.
        double stdMs = Math.sqrt(var / arr.length);
        double meanFps = 1000.0 / avgMs;
        // For an even count this takes the upper middle value; with 4 samples that is arr[2].
        double medianMs = (arr[arr.length / 2]) / 1_000_000.0;
        double medianFps = 1000.0 / medianMs;
        // Nearest-rank 99th percentile: 500 samples give ceil(495) − 1 = 494, and a single sample
        // gives index 0.
        int idx99 = Math.min(arr.length - 1, (int) Math.ceil(arr.length * 0.99) - 1);
        double p99Ms = arr[idx99] / 1_000_000.0;
        double low1Fps = 1000.0 / p99Ms;
        // The 0.1% low uses the single slowest frame, not a 99.9th percentile rank.
        double p999Ms = arr[arr.length - 1] / 1_000_000.0;
        double low01Fps = 1000.0 / p999Ms;
        // Locale.ROOT keeps '.' as the decimal separator whatever the system locale.
        return String.format(Locale.ROOT,
            "frames=%d | meanFPS=%.1f | medianFPS=%.1f | 1%%LowFPS=%.1f | 0.1%%Low=%.1f | avgMs=%.2f | p99Ms=%.2f | jitterStdMs=%.2f",
            arr.length, meanFps, medianFps, low1Fps, low01Fps, avgMs, p99Ms, stdMs);
    }

    private static void writeReportAndExit(Minecraft mc) {
        try {
            int fbW = mc.getWindow().getWidth();
            int fbH = mc.getWindow().getHeight();
            int winW = mc.getWindow().getScreenWidth();
            int winH = mc.getWindow().getScreenHeight();
            // At least 1 to avoid division by zero when no samples were taken; the integer
            // division truncates the means.
            int div = Math.max(1, stressSampleTicks);
            String report = String.format(Locale.ROOT,
                """
                === BRANERIA BENCHMARK RESULT: %s ===
                Preset: %s
                Hardware: %s (%dP+%dE) | GPU: %s | Thermal: %s
                Framebuffer: %dx%d (Window: %dx%d) | WindowFocusedTicks: %d/%d
                PreLaunch Tunings: %s
                VkPipelineCache: active=%s | preloadedKB=%d | pipelinesCompiled=%d | totalCompileMs=%.1f
                SCENE_1_VISTA:  %s
                SCENE_2_STRESS: %s
                STRESS_CULLED_PER_FRAME: entities=%d | blockEntities=%d | shadows=%d | particles=%d
                ENTERPRISE_PACING: lightmapSkipped=%d | syncChunksDeferred=%d | spikeRecoveries=%d
                """,
                BENCH_LABEL, BraneRiaConfig.get().activePreset, MacNativeBridge.getCpuBrand(),
                MacNativeBridge.getPerformanceCores(), MacNativeBridge.getEfficiencyCores(),
                MacNativeBridge.getMetalGpuName(), MacNativeBridge.getThermalStateLabel(BraneRiaMetrics.getThermalState()),
                fbW, fbH, winW, winH, focusedTicks, totalMeasuredTicks,
                BraneRiaPreLaunch.APPLIED_TUNINGS,
                BraneRiaPipelineCache.isActive(), BraneRiaPipelineCache.getLoadedKb(), BraneRiaPipelineCache.getTotalPipelinesCompiled(), BraneRiaPipelineCache.getTotalCompileMs(),
                summarize(vistaFrameNs), summarize(stressFrameNs),
                stressCulledESum / div, stressCulledBESum / div, stressCulledSSum / div, stressCulledPSum / div,
                FramePacer.getLightmapPassesSkippedTotal(), FramePacer.getSyncChunksDeferredTotal(), FramePacer.getSpikeRecoveriesTotal());
            // Resolved against the parent of the working directory.
            Path outDir = Path.of("..", "build", "bench");
            Files.createDirectories(outDir);
            // Files.writeString with default options creates the file or truncates an existing
            // one, so a rerun with the same label replaces its report.
            Path outFile = outDir.resolve(BENCH_LABEL + ".txt");
            Files.writeString(outFile, report);
            LOGGER.info("\n{}", report);
        } catch (Exception e) {
            // Failures are only logged; there is no retry.
            LOGGER.error("Failed to write benchmark report", e);
        } finally {
            // In finally, so the client stops whether or not the report was written.
            mc.stop();
        }
    }
}
