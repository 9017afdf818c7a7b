/*
 * Stand-in for the game's section render dispatcher: each frame the changed sections around the
 * camera are compiled (the nearest at once on the render thread, the rest on a worker) and the
 * compiled ones are uploaded; an upload that does not happen stays queued for a later frame.
 */
package net.minecraft.client.renderer.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

public class SectionRenderDispatcher {
	/**
	 * Fixed here, while the game follows the render distance setting.
	 */
	private static final int RADIUS_CHUNKS = 10;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Section Compile Worker");
		t.setDaemon(true);
		return t;
	});
	private final Map<LevelChunkSection, RenderSection> sections = new HashMap<>();
	private final Queue<RenderSection> toUpload = new ConcurrentLinkedQueue<>();
	private int syncCompiles, asyncCompiles;

	public void update(Level level, Vec3 camera) {
		int camX = Mth.floor(camera.x) >> 4, camY = Mth.floor(camera.y) >> 4, camZ = Mth.floor(camera.z) >> 4;
		for (int cx = camX - RADIUS_CHUNKS; cx <= camX + RADIUS_CHUNKS; cx++) {
			for (int cz = camZ - RADIUS_CHUNKS; cz <= camZ + RADIUS_CHUNKS; cz++) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) continue;
				LevelChunkSection[] array = chunk.getSections();
				for (int i = 0; i < array.length; i++) {
					if (array[i] == null) continue;
					RenderSection section = sections.computeIfAbsent(array[i], RenderSection::new);
					if (section.isDirty()) {
						int sy = (level.getMinY() >> 4) + i;
						boolean near = Math.abs(cx - camX) <= 1 && Math.abs(cz - camZ) <= 1 && Math.abs(sy - camY) <= 1;
						rebuildSection(section, near);
					}
				}
			}
		}
		uploadPending();
	}

	public void rebuildSection(RenderSection section, boolean sync) {
		section.markRequested();
		if (sync) {
			syncCompiles++;
			section.compile();
			toUpload.add(section);
		} else {
			asyncCompiles++;
			worker.execute(() -> {
				section.compile();
				toUpload.add(section);
			});
		}
	}

	public void uploadPending() {
		for (int n = toUpload.size(); n > 0; n--) {
			RenderSection section = toUpload.poll();
			if (!upload(section)) {
				toUpload.add(section);
			}
		}
	}

	/**
	 * Here this only copies the compiled counts and always succeeds, so no section is ever queued
	 * again; the game's dispatcher uploads mesh buffers to the GPU.
	 */
	public boolean upload(RenderSection section) {
		section.upload();
		return true;
	}

	public void clear() {
		sections.clear();
		toUpload.clear();
	}

	public int syncCompiles() { return syncCompiles; }
	public int asyncCompiles() { return asyncCompiles; }
	public int pendingUploads() { return toUpload.size(); }
}
