/*
 * Decides, per entity or block entity, whether rendering can be skipped because the target is
 * beyond a configured distance or hidden behind solid blocks. The two public checks share one
 * pipeline: exemptions, a distance test, a per-frame camera-movement check that may clear the
 * caches, a timed visibility cache, and, when the cache misses or expires and the raycast budget
 * allows, a visibility test. That test casts up to six rays through the loaded block grid. Results
 * are cached as one long per key, holding the frame time in the upper bits and a visible flag in
 * bit 0. All state is static and unsynchronized.
 */
package com.braneria.culling;

import com.braneria.config.BraneRiaConfig;
import com.braneria.metrics.BraneRiaMetrics;
import com.braneria.mixin.BraneRiaMixinPlugin;
import com.braneria.pacing.FramePacer;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OcclusionCuller {
    /**
     * 100 is 10 blocks squared, so targets closer than 10 blocks are never raycast or cached and
     * are always drawn.
     */
    private static final double MIN_CULL_DISTANCE_SQ = 100.0;
    /**
     * Crossing this size in either cache clears both, but only when the camera has not just moved
     * and at most once per 5000 ms.
     */
    private static final int MAX_CACHE_ENTRIES = 8192;

    // Cache: entity id / packed block pos -> (cachedMs << 1) | visibleBit
    private static final Int2LongOpenHashMap ENTITY_CACHE = new Int2LongOpenHashMap(1024);
    /**
     * fastutil get returns 0 for absent keys by default, so a stored value of 0 reads as no entry.
     */
    private static final Long2LongOpenHashMap BLOCK_ENTITY_CACHE = new Long2LongOpenHashMap(1024);

    /**
     * NaN means no reference camera position yet; only X is tested for NaN, so resetting X alone
     * restarts tracking.
     */
    private static double lastCamX = Double.NaN;
    private static double lastCamY = Double.NaN;
    private static double lastCamZ = Double.NaN;

    /**
     * Updated only by the size-driven clear, not by movement clears.
     */
    private static long lastClearMs = 0L;

    // Cache invalidation runs once per new frame instead of on every call;
    // the camera position is the same for all calls within a frame.
    private static long lastCheckedFrameIdx = -1L;

    private OcclusionCuller() {}

    /** Clear all occlusion caches (e.g. on level change). */
    public static void clearCaches() {
        ENTITY_CACHE.clear();
        BLOCK_ENTITY_CACHE.clear();
        // Resetting the frame index lets the next call run the movement check even within the same
        // frame, and it then records the current camera as the new reference.
        lastCamX = Double.NaN;
        lastCheckedFrameIdx = -1L;
    }

    /** Invalidates caches when the camera has moved enough to make them stale.
     *  Camera position is frame-constant, so this runs only once per new frame. */
    private static void checkCameraMovedOncePerFrame(double camX, double camY, double camZ, long nowMs) {
        long fIdx = FramePacer.getFrameIndex();
        // Any further calls in the same frame return here, so each frame costs at most one
        // comparison.
        if (fIdx == lastCheckedFrameIdx) return;
        lastCheckedFrameIdx = fIdx;

        // The first check after start or clearCaches only stores the reference and clears nothing.
        if (Double.isNaN(lastCamX)) {
            lastCamX = camX;
            lastCamY = camY;
            lastCamZ = camZ;
            return;
        }
        final double dx = camX - lastCamX;
        final double dy = camY - lastCamY;
        final double dz = camZ - lastCamZ;
        // 2.25 is 1.5 squared. The reference moves only on a clear, so small moves add up: going
        // from (0,64,0) to (1,64,1) gives 2.0 and keeps the caches, while reaching (1.2,64,1)
        // gives 2.44 and clears them.
        if (dx * dx + dy * dy + dz * dz > 2.25) {
            ENTITY_CACHE.clear();
            BLOCK_ENTITY_CACHE.clear();
            lastCamX = camX;
            lastCamY = camY;
            lastCamZ = camZ;
        } else if (nowMs - lastClearMs > 5000L
                && (ENTITY_CACHE.size() > MAX_CACHE_ENTRIES
                    || BLOCK_ENTITY_CACHE.size() > MAX_CACHE_ENTRIES)) {
            // Both caches are emptied even if only one exceeds the limit.
            ENTITY_CACHE.clear();
            BLOCK_ENTITY_CACHE.clear();
            lastClearMs = nowMs;
        }
    }

    /**
     * Returns true if the entity is beyond the culling distance or occluded from
     * the camera and should be culled.
     */
    public static boolean shouldCullEntity(
            Entity entity,
            double camX,
            double camY,
            double camZ
    ) {
        final BraneRiaConfig cfg = BraneRiaConfig.CURRENT;
        // With no config, culling disabled or a null entity, the answer is always draw.
        if (cfg == null || !cfg.enableEntityCulling || entity == null) return false;

        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) return false;

        // Never cull the local player, the camera entity, glowing entities, or
        // named entities. Skipping these avoids the AABB raycast entirely.
        if (entity == mc.player
                || entity == mc.getCameraEntity()
                || entity.isCurrentlyGlowing()
                || entity.hasCustomName()) return false;

        // Never cull bosses
        if (entity instanceof EnderDragon || entity instanceof WitherBoss) return false;

        final double dx = entity.getX() - camX;
        // Distance is taken to the vertical middle of the bounding box rather than to the entity's
        // feet.
        final double dy = entity.getY() + entity.getBbHeight() * 0.5 - camY;
        final double dz = entity.getZ() - camZ;
        final double distSq = dx * dx + dy * dy + dz * dz;

        // Fast-cull anything beyond the distance limit and record it.
        if (distSq > BraneRiaMetrics.entityMaxDistSq) {
            BraneRiaMetrics.recordEntityCulled();
            return true;
        }

        // Always render close entities — prevents false occlusions in tunnels/caves
        if (distSq < MIN_CULL_DISTANCE_SQ) return false;

        // Another entity-culling implementation is present; leave culling to it.
        if (BraneRiaMixinPlugin.HAS_ENTITY_CULLING) return false;

        final long nowMs = FramePacer.getFrameTimeMs();
        // This must run before the cache read so that entries from before a camera jump are
        // dropped first.
        checkCameraMovedOncePerFrame(camX, camY, camZ, nowMs);

        final int id = entity.getId();
        // Per-entity jitter (0–31 ms) avoids simultaneous cache expiry
        // when many entities are spawned together.
        final long entityTtl = cfg.entityCullingCacheMs + (id & 0x1F);

        final long cached = ENTITY_CACHE.get(id);
        if (cached != 0L) {
            // The unsigned shift recovers the stored frame time. A negative age, meaning the clock
            // is earlier than the entry, skips the hit and forces a new raycast.
            final long age = nowMs - (cached >>> 1);
            // Serve a cache hit if: the entry is still fresh, OR the raycast budget
            // is exhausted. Serving the stale answer is cheaper than another
            // raycast and prevents cascading stalls in heavy scenes.
            if (age >= 0L && (age < entityTtl || !FramePacer.tryConsumeRaycastBudget())) {
                if ((cached & 1L) == 0L) {
                    BraneRiaMetrics.recordEntityCulled();
                    return true;
                }
                return false;
            }
        } else {
            // No cached entry — must raycast. Skip if budget is already exhausted
            // rather than cascading more work onto an already-saturated frame.
            if (!FramePacer.tryConsumeRaycastBudget()) return false;
        }

        final AABB box = entity.getBoundingBox();
        final boolean visible = isBoxVisible(level, camX, camY, camZ,
            box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        // Overwriting the entry with the current time restarts its age.
        ENTITY_CACHE.put(id, (nowMs << 1) | (visible ? 1L : 0L));
        if (!visible) {
            BraneRiaMetrics.recordEntityCulled();
            return true;
        }
        return false;
    }

    /**
     * Returns true if the block entity is beyond the culling distance or occluded
     * (all sample points blocked) and should be skipped from rendering.
     */
    public static boolean shouldCullBlockEntity(
            BlockEntity be,
            Vec3 cameraPos
    ) {
        final BraneRiaConfig cfg = BraneRiaConfig.CURRENT;
        // Same gating as for entities, with a separate enable flag.
        if (cfg == null || !cfg.enableBlockEntityCulling || be == null || cameraPos == null) return false;

        // Never cull beacons, end gateways or end portals: their effects extend
        // far beyond their own block.
        if (be instanceof BeaconBlockEntity
             || be instanceof TheEndGatewayBlockEntity
             || be instanceof TheEndPortalBlockEntity) return false;

        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) return false;

        final BlockPos pos = be.getBlockPos();
        final double camX = cameraPos.x;
        final double camY = cameraPos.y;
        final double camZ = cameraPos.z;

        // Distance is measured to the block's centre.
        final double dx = pos.getX() + 0.5 - camX;
        final double dy = pos.getY() + 0.5 - camY;
        final double dz = pos.getZ() + 0.5 - camZ;
        final double distSq = dx * dx + dy * dy + dz * dz;

        // Fast-cull beyond the distance limit and record it
        if (distSq > BraneRiaMetrics.blockEntityMaxDistSq) {
            BraneRiaMetrics.recordBlockEntityCulled();
            return true;
        }

        // Always render block entities within 10 blocks
        if (distSq < MIN_CULL_DISTANCE_SQ) return false;

        // Another entity-culling implementation is present; leave culling to it.
        if (BraneRiaMixinPlugin.HAS_ENTITY_CULLING) return false;

        final long nowMs = FramePacer.getFrameTimeMs();
        checkCameraMovedOncePerFrame(camX, camY, camZ, nowMs);

        final long packedPos = pos.asLong();
        // Per-block jitter (15–46 ms) to spread cache refreshes and avoid a
        // burst of block-entity raycasts when a chunk loads.
        final long beTtl = cfg.entityCullingCacheMs + 15L + ((int)(packedPos ^ (packedPos >>> 32)) & 0x1F);

        final long cached = BLOCK_ENTITY_CACHE.get(packedPos);
        if (cached != 0L) {
            final long age = nowMs - (cached >>> 1);
            if (age >= 0L && (age < beTtl || !FramePacer.tryConsumeRaycastBudget())) {
                if ((cached & 1L) == 0L) {
                    BraneRiaMetrics.recordBlockEntityCulled();
                    return true;
                }
                return false;
            }
        } else {
            if (!FramePacer.tryConsumeRaycastBudget()) return false;
        }

        // The box is the block's unit cube, its max faces kept just inside the block's cell. Every
        // ray's end cell is then the block itself, which is never tested, so the block does not
        // hide itself.
        final boolean visible = isBoxVisible(level, camX, camY, camZ,
                pos.getX(), pos.getY(), pos.getZ(),
                Math.nextDown(pos.getX() + 1.0), Math.nextDown(pos.getY() + 1.0), Math.nextDown(pos.getZ() + 1.0));
        BLOCK_ENTITY_CACHE.put(packedPos, (nowMs << 1) | (visible ? 1L : 0L));
        if (!visible) {
            BraneRiaMetrics.recordBlockEntityCulled();
            return true;
        }
        return false;
    }

    /**
     * Checks whether any part of an AABB is visible from the camera by sampling
     * six points: center, top-center and four diagonal corners at 3/4 height.
     * Returns true if ANY ray reaches its point — the box is visible from somewhere.
     */
    private static boolean isBoxVisible(
            ClientLevel level,
            double camX,
            double camY,
            double camZ,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        // Center of box (most reliable indicator)
        final double midX = (minX + maxX) * 0.5;
        // Rays are tried in order and the method returns on the first clear one: a plainly visible
        // box costs one ray, while a fully hidden one always costs six.
        final double midY = (minY + maxY) * 0.5;
        final double midZ = (minZ + maxZ) * 0.5;
        if (hasLineOfSight(level, camX, camY, camZ, midX, midY, midZ)) return true;

        // Top-center (catches overhead visibility)
        if (hasLineOfSight(level, camX, camY, camZ, midX, maxY, midZ)) return true;

        // Four diagonal corners at 3/4 height.
        final double upperY = minY + (maxY - minY) * 0.75;
        // Together the four calls cover all four horizontal corners of the box, (min,min),
        // (max,max), (min,max) and (max,min), at the same height.
        if (hasLineOfSight(level, camX, camY, camZ, minX, upperY, minZ)) return true;
        if (hasLineOfSight(level, camX, camY, camZ, maxX, upperY, maxZ)) return true;
        if (hasLineOfSight(level, camX, camY, camZ, minX, upperY, maxZ)) return true;
        return hasLineOfSight(level, camX, camY, camZ, maxX, upperY, minZ);
    }

    /**
     * Traces a ray from (x0,y0,z0) to (x1,y1,z1) through the voxel grid.
     * Returns false if any solid-render block is found along the path.
     * Limited to 192 voxel steps to avoid runaway traversal.
     */
    private static boolean hasLineOfSight(ClientLevel level, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Voxel stepping uses parameter t, running from 0 at the start to 1 at the end. The start
        // cell (the camera's) and the end cell are never tested for blocks.
        int x = Mth.floor(x0);
        int y = Mth.floor(y0);
        int z = Mth.floor(z0);
        final int endX = Mth.floor(x1);
        final int endY = Mth.floor(y1);
        final int endZ = Mth.floor(z1);

        // When start and end share a cell there is nothing between them.
        if (x == endX && y == endY && z == endZ) return true;

        final double dx = x1 - x0;
        final double dy = y1 - y0;
        final double dz = z1 - z0;

        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;

        // tDelta is the change in t per block along each axis. For example x0=0.5 and x1=3.5 give
        // dx=3 and tDeltaX=1/3.
        double tDeltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.MAX_VALUE;
        double tDeltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.MAX_VALUE;
        double tDeltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.MAX_VALUE;

        // tMax is the t of the first boundary crossing per axis: with x0=0.5 this is (0+1-0.5)/3 =
        // 1/6. For an axis with no movement, MAX_VALUE means it is never chosen.
        double tMaxX = stepX > 0 ? (x + 1.0 - x0) * tDeltaX : stepX < 0 ? (x0 - x) * tDeltaX : Double.MAX_VALUE;
        double tMaxY = stepY > 0 ? (y + 1.0 - y0) * tDeltaY : stepY < 0 ? (y0 - y) * tDeltaY : Double.MAX_VALUE;
        double tMaxZ = stepZ > 0 ? (z + 1.0 - z0) * tDeltaZ : stepZ < 0 ? (z0 - z) * tDeltaZ : Double.MAX_VALUE;

        final int minBuildY = level.getMinY();
        final int maxBuildY = level.getMaxY();

        // -----------------------------------------------------------------------
        // Chunk / section pointer cache.
        //
        // The current chunk and section are kept across steps and only looked
        // up again when the ray crosses into another chunk column or section.
        // All-air sections are skipped without reading any block state.
        // -----------------------------------------------------------------------
        int cachedChunkX = Integer.MIN_VALUE;
        int cachedChunkZ = Integer.MIN_VALUE;
        int cachedSectionIdx = Integer.MIN_VALUE;
        LevelChunk cachedChunk = null;
        LevelChunkSection cachedSection = null;

        // Bound the traversal to 192 voxel steps (prevents runaway on long rays)
        for (int step = 0; step < 192; step++) {
            // The axis with the smallest tMax advances by one cell. The comparisons are strict, so
            // on ties Z is preferred over X or Y, and Y over X. A diagonal corner crossing
            // therefore takes one axis per iteration.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }

            // Reaching the target cell means no solid block was met on the way.
            if (x == endX && y == endY && z == endZ) break;

            // Outside the build range there are no blocks to block the ray
            if (y < minBuildY || y >= maxBuildY) continue;

            // Refresh cached chunk / section pointer only on chunk-column change
            final int cx = x >> 4;
            final int cz = z >> 4;
            if (cx != cachedChunkX || cz != cachedChunkZ) {
                // getChunkNow returns null if the chunk is not loaded and never loads it.
                cachedChunk = level.getChunkSource().getChunkNow(cx, cz);
                cachedChunkX = cx;
                cachedChunkZ = cz;
                // Invalidating the section index forces the next section lookup to read from the
                // new chunk.
                cachedSectionIdx = Integer.MIN_VALUE;
                cachedSection = null;
            }

            if (cachedChunk == null) continue; // not loaded yet — treat as transparent

            // Moving only vertically within the same column re-reads just the sections array,
            // never the chunk.
            final int secIdx = cachedChunk.getSectionIndex(y);
            if (secIdx != cachedSectionIdx) {
                final LevelChunkSection[] sections =
                        cachedChunk.getSections();
                // An index outside the array yields null, which the next check treats as
                // transparent.
                cachedSection = (secIdx >= 0 && secIdx < sections.length) ? sections[secIdx] : null;
                cachedSectionIdx = secIdx;
            }

            // hasOnlyAir() is far cheaper than calling getBlockState()
            if (cachedSection == null || cachedSection.hasOnlyAir()) continue;

            // Direct section lookup avoids world + chunk re-queries on every voxel step.
            final BlockState state = cachedSection.getBlockState(x & 15, y & 15, z & 15);
            // Only solid-render blocks block the ray; slabs, stairs, fences and
            // glass panes let it pass.
            if (!state.isAir() && state.isSolidRender()) return false;
        }

        // Reached either by arriving at the end cell or by using up the step cap.
        return true;
    }
}
