/*
 * Jobs 20 to 25 in process: the frame-path stand-ins (with the mod's mixins applied by the agent)
 * called as the game's frame calls them, in a client whose level holds a 3x3 stone patch at x=5
 * that hides x=30 from the camera at the origin.
 */
package com.braneria.world;

import static org.junit.jupiter.api.Assertions.*;

import com.braneria.BraneRiaClient;
import com.braneria.config.BraneRiaConfig;
import com.braneria.culling.OcclusionCuller;
import com.braneria.metrics.BraneRiaMetrics;
import com.braneria.pacing.FramePacer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderSection;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FramePathTest {
	/**
	 * Static, so the level and its entities outlive each test: entities added by one test stay in
	 * the level for the rest.
	 */
	static Minecraft mc;
	static ClientLevel level;
	final EntityRenderDispatcher entities = new EntityRenderDispatcher();
	final BlockEntityRenderDispatcher blockEntities = new BlockEntityRenderDispatcher();

	@BeforeAll
	static void client() {
		mc = new Minecraft(FabricLoader.getInstance().getGameDir());
		level = new ClientLevel(new ServerLevel(-64, 320));
		mc.level = level;
		mc.player = new LocalPlayer();
		level.addFreshEntity(mc.player);
		mc.player.setPos(0.5, 0, 0.5);
		mc.gameRenderer.mainCamera().setup(mc.player);
		BraneRiaConfig.get().applyPreset(BraneRiaConfig.Preset.EXTREME_MAC);
		// A 120 ms cache lifetime, which the 200 ms sleep in the cache test outlasts.
		BraneRiaConfig.get().entityCullingCacheMs = 120;
		BraneRiaMetrics.recomputeThresholds();
	}

	@BeforeEach
	void wall() {
		patch(Blocks.STONE);
		OcclusionCuller.clearCaches();
		// Starting a frame resets the per-frame raycast budget that the cache tests drain.
		FramePacer.onFrameStart();
	}

	static void patch(Block block) {
		// Fills x=5, y 0 to 2, z -1 to 1, crossing the line from the eye at (0.5, 1.6, 0.5) to
		// anything at x>5 on z=0.5.
		for (int y = 0; y <= 2; y++) for (int z = -1; z <= 1; z++) level.setBlockAndUpdate(new BlockPos(5, y, z), block.defaultBlockState());
	}

	static <T extends Entity> T at(T entity, double x) {
		// z=0.5 keeps each entity on the camera's line along x, so only x decides whether the
		// patch is in the way.
		entity.setPos(x, 0, 0.5);
		level.addFreshEntity(entity);
		return entity;
	}

	boolean drawn(Entity e, double camZ) {
		return entities.shouldRender(e, 0.5, 1.6, camZ);
	}

	boolean drawn(BlockEntity be) {
		blockEntities.prepare(new Vec3(0.5, 1.6, 0.5));
		return blockEntities.tryExtractRenderState(be) != null;
	}

	/** Job 20 and its rules: walls, the distance limit, the 10-block radius, the exemptions. */
	@Test
	void entitiesAndBlockEntitiesBehindStoneOrTooFarAreCulled() {
		// About 29.5 blocks away behind the wall; the next three are about 30.5 with nothing
		// between, 70.5 past the 56-block limit, and 7.5 inside the 10-block radius despite the
		// wall.
		assertFalse(drawn(at(new Villager(), 30), 0.5), "through the wall");
		assertTrue(drawn(at(new Villager(), -30), 0.5), "clear ray");
		assertFalse(drawn(at(new Villager(), -70), 0.5), "beyond 56 blocks");
		assertTrue(drawn(at(new Villager(), 8), 0.5), "under 10 blocks, behind the wall");
		// Both stand behind the wall at x=30, so only their exemptions can get them drawn.
		Villager named = at(new Villager(), 30), glowing = at(new Villager(), 30);
		named.setCustomName("Bob");
		glowing.setGlowingTag(true);
		for (Entity e : new Entity[] {named, glowing, at(new EnderDragon(), 30), at(new WitherBoss(), 30)}) assertTrue(drawn(e, 0.5), "exempt");
		mc.player.setPos(30, 0, 0.5);
		assertTrue(drawn(mc.player, 0.5), "the player and camera entity");
		mc.player.setPos(0.5, 0, 0.5);

		assertFalse(drawn(new ChestBlockEntity(new BlockPos(30, 0, 0))), "chest through the wall");
		assertTrue(drawn(new ChestBlockEntity(new BlockPos(-30, 0, 0))), "chest in the clear");
		// The block at x=-60 is about 60 blocks from the eye, past the 48-block limit for block
		// entities; x=7 is within the 10-block radius.
		assertFalse(drawn(new ChestBlockEntity(new BlockPos(-60, 0, 0))), "chest beyond 48 blocks");
		assertTrue(drawn(new ChestBlockEntity(new BlockPos(7, 0, 0))), "chest under 10 blocks");
		BlockPos hidden = new BlockPos(30, 0, 0);
		for (BlockEntity be : new BlockEntity[] {new BeaconBlockEntity(hidden), new TheEndPortalBlockEntity(hidden), new TheEndGatewayBlockEntity(hidden)}) {
			assertTrue(drawn(be), "exempt");
		}
	}

	/** A cached answer outlives the wall until it expires, or past expiry while the budget is spent; a level change clears it. */
	@Test
	void cachedAnswersAreServedUntilExpiryOrWhileTheBudgetIsSpent() throws Exception {
		Villager v = at(new Villager(), 30);
		assertFalse(drawn(v, 0.5));
		while (FramePacer.tryConsumeRaycastBudget()) { }
		// With no cached answer and no raycast possible, the check falls back to drawing.
		assertTrue(drawn(at(new Villager(), 31), 0.5), "never cached and no budget left: drawn");
		patch(Blocks.AIR);
		FramePacer.onFrameStart();
		assertFalse(drawn(v, 0.5), "fresh cached answer");
		// 200 ms exceeds the 120 ms lifetime, so the answer is now stale.
		Thread.sleep(200);
		FramePacer.onFrameStart();
		while (FramePacer.tryConsumeRaycastBudget()) { }
		assertFalse(drawn(v, 0.5), "expired, but the budget is spent");
		FramePacer.onFrameStart();
		// A new frame restores the budget, so the stale answer is replaced by a raycast through
		// the now empty patch.
		assertTrue(drawn(v, 0.5), "expired and raycast again");

		patch(Blocks.STONE);
		Villager w = at(new Villager(), 30);
		FramePacer.onFrameStart();
		assertFalse(drawn(w, 0.5));
		patch(Blocks.AIR);
		// A tick with no level followed by one with the level back is the level change being
		// tested.
		mc.level = null;
		BraneRiaClient.onClientTick(mc);
		mc.level = level;
		BraneRiaClient.onClientTick(mc);
		FramePacer.onFrameStart();
		assertTrue(drawn(w, 0.5), "level change cleared the cache");
	}

	@Test
	void movingTheCameraOverOneAndAHalfBlocksClearsTheCaches() {
		Villager v = at(new Villager(), 30);
		assertFalse(drawn(v, 0.5));
		patch(Blocks.AIR);
		FramePacer.onFrameStart();
		// The answer was cached with the eye at z=0.5; 1.7 is 1.2 from there, under the 1.5
		// threshold.
		assertFalse(drawn(v, 1.7), "moved 1.2 blocks: cache kept");
		FramePacer.onFrameStart();
		// 2.5 is 2.0 from z=0.5 but only 0.8 from 1.7, so the move is measured from where the
		// caches were kept, not from the last frame.
		assertTrue(drawn(v, 2.5), "moved 2 blocks: cache cleared");
	}

	/** Job 21. */
	@Test
	void shadowsPastTheLimitAreEmptied() {
		Villager near = at(new Villager(), 3), far = at(new Villager(), 40);
		// Stone under each villager at y=-1 gives its shadow ground to fall on, so an empty shadow
		// for the far one comes from the distance limit.
		level.setBlockAndUpdate(new BlockPos(3, -1, 0), Blocks.STONE.defaultBlockState());
		level.setBlockAndUpdate(new BlockPos(40, -1, 0), Blocks.STONE.defaultBlockState());
		assertFalse(entities.extract(mc, near, 0.5, 1.6, 0.5).shadowPieces.isEmpty());
		var state = entities.extract(mc, far, 0.5, 1.6, 0.5);
		assertTrue(state.shadowPieces.isEmpty());
		assertEquals(0, state.shadowRadius);
	}

	int spawned(SimpleParticleType type, double x) {
		int before = mc.particleEngine.countParticles();
		level.addParticle(type, x, 1, 0.5, 0, 0, 0);
		return mc.particleEngine.countParticles() - before;
	}

	/** Job 22: the ambient types only with the option on, the spawn distance, the group cap. */
	@Test
	void particlesAreFilteredAtSpawnAndCappedPerGroup() {
		BraneRiaConfig cfg = BraneRiaConfig.get();
		cfg.skipAmbientWeatherParticles = false;
		assertEquals(1, spawned(ParticleTypes.CAMPFIRE_COSY_SMOKE, 3));
		cfg.skipAmbientWeatherParticles = true;
		// Campfire smoke is dropped as ambient only while the option is on; flame is kept at x=3
		// but dropped at x=50, about 49.5 blocks out.
		assertEquals(0, spawned(ParticleTypes.CAMPFIRE_COSY_SMOKE, 3));
		assertEquals(1, spawned(ParticleTypes.FLAME, 3));
		assertEquals(0, spawned(ParticleTypes.FLAME, 50), "beyond the spawn distance");

		ParticleEngine engine = new ParticleEngine();
		// A separate engine, filled with 5 more flames than the cap at one spot near the camera,
		// keeps exactly the cap.
		for (int i = 0; i < BraneRiaMetrics.effectiveMaxParticles + 5; i++) engine.createParticle(ParticleTypes.FLAME, 1, 1, 1, 0, 0, 0);
		assertEquals(BraneRiaMetrics.effectiveMaxParticles, engine.countParticles());
	}

	/** Job 23. */
	@Test
	void lightmapPassesInsideEpsAreSkipped() {
		Lightmap lightmap = new Lightmap();
		LightmapRenderState state = new LightmapRenderState();
		state.needsUpdate = true;
		state.skyFactor = 0.5f;
		lightmap.render(state);
		int skipped = FramePacer.getLightmapPassesSkippedTotal();
		state.skyFactor = 0.501f;
		// 0.501 differs from the last rendered 0.5 by about 0.001, inside the threshold, so no
		// pass runs and the skip counter grows by one.
		lightmap.render(state);
		assertEquals(1, lightmap.passes());
		assertEquals(skipped + 1, FramePacer.getLightmapPassesSkippedTotal());
		state.skyFactor = 0.502f;
		// 0.502 is only 0.001 from 0.501 but 0.002 from 0.5, and it runs, so the comparison is
		// against the last value actually rendered.
		lightmap.render(state);
		assertEquals(2, lightmap.passes());
	}

	/** Ends the anti-stutter window: a gap of 2 s or more is not counted as a frame interval. */
	static void calm() throws InterruptedException {
		Thread.sleep(2050);
		FramePacer.onFrameStart();
	}

	static void stutter() throws InterruptedException {
		FramePacer.onFrameStart();
		Thread.sleep(300);
		FramePacer.onFrameStart();
		assertTrue(FramePacer.isInAntiStutterRecovery());
	}

	/** Job 24. */
	@Test
	void animationsStopUnfocusedAndHalveInRecovery() throws Exception {
		TextureAtlas atlas = new TextureAtlas();
		calm();
		assertFalse(FramePacer.isInAntiStutterRecovery());
		for (int i = 0; i < 4; i++) atlas.cycleAnimationFrames();
		mc.setWindowActive(false);
		for (int i = 0; i < 4; i++) atlas.cycleAnimationFrames();
		mc.setWindowActive(true);
		assertEquals(4, atlas.animationCycles());
		stutter();
		// In recovery only every other call cycles, so four calls add 2 to the earlier 4.
		for (int i = 0; i < 4; i++) atlas.cycleAnimationFrames();
		assertEquals(6, atlas.animationCycles());
	}

	/** Job 25: one sync compile a frame; in recovery none, and uploads only every other frame. */
	@Test
	void syncCompilesAndUploadsAreBudgeted() throws Exception {
		SectionRenderDispatcher sections = new SectionRenderDispatcher();
		RenderSection[] s = new RenderSection[3];
		for (int i = 0; i < 3; i++) s[i] = new RenderSection(new LevelChunkSection());
		new SectionRenderDispatcher().rebuildSection(s[2], false);
		calm();
		int deferred = FramePacer.getSyncChunksDeferredTotal();
		// Two sync rebuilds in one frame: the first compiles at once, the second is deferred,
		// adding one to the counter.
		sections.rebuildSection(s[0], true);
		sections.rebuildSection(s[1], true);
		assertEquals(1, sections.syncCompiles(), "one sync compile a frame, within 2.2 ms of its start");
		stutter();
		// In recovery even this first sync rebuild of the frame is deferred, the second deferral
		// since the baseline.
		sections.rebuildSection(s[2], true);
		assertEquals(1, sections.syncCompiles());
		assertEquals(deferred + 2, FramePacer.getSyncChunksDeferredTotal());
		while (sections.pendingUploads() < 3) Thread.sleep(5);
		// Forces an odd frame index: if it is even, one more frame start makes it odd.
		if ((FramePacer.getFrameIndex() & 1) == 0) FramePacer.onFrameStart();
		sections.uploadPending();
		assertEquals(3, sections.pendingUploads(), "odd frame in recovery: uploads wait");
		// The next index is even, so the three pending uploads all go.
		FramePacer.onFrameStart();
		sections.uploadPending();
		assertEquals(0, sections.pendingUploads());
	}
}
