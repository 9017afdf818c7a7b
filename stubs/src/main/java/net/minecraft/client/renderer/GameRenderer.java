/*
 * Stand-in for the game's GameRenderer. Each frame, with a level: the camera follows the camera
 * entity, the lightmap renders with the day's light, the changed sections are compiled and
 * uploaded, each entity that should render is extracted with its shadow, and each block entity's
 * state is extracted.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
	private final Minecraft minecraft;
	private final Camera mainCamera = new Camera();
	public final Lightmap lightmap = new Lightmap();
	private final LightmapRenderState lightmapState = new LightmapRenderState();
	public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	public final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
	public final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
	private int entitiesDrawn;
	private int blockEntitiesDrawn;

	public GameRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public Camera mainCamera() {
		return mainCamera;
	}

	public void render(boolean advanceGameTime) {
		ClientLevel level = minecraft.level;
		if (level == null) return;
		mainCamera.setup(minecraft.getCameraEntity());
		Vec3 cam = mainCamera.position();

		extractLightmap(level);
		lightmap.render(lightmapState);
		sectionRenderDispatcher.update(level, cam);

		int drawn = 0;
		for (Entity entity : level.entities()) {
			if (entityRenderDispatcher.shouldRender(entity, cam.x, cam.y, cam.z)) {
				entityRenderDispatcher.extract(minecraft, entity, cam.x, cam.y, cam.z);
				drawn++;
			}
		}
		entitiesDrawn = drawn;

		blockEntityRenderDispatcher.prepare(cam);
		drawn = 0;
		for (BlockEntity blockEntity : level.blockEntities()) {
			if (blockEntityRenderDispatcher.tryExtractRenderState(blockEntity) != null) drawn++;
		}
		blockEntitiesDrawn = drawn;
	}

	/** The sky follows the sun over the 24000-tick day: full by day, dark at night, fading at dawn and dusk. */
	private void extractLightmap(ClientLevel level) {
		float dayFraction = (level.getDayTime() % 24000L) / 24000f;
		lightmapState.needsUpdate = true;
		lightmapState.skyFactor = (float) Math.clamp(Math.sin(dayFraction * 2 * Math.PI) * 2 + 0.5, 0, 1);
		lightmapState.blockFactor = 1.0f;
		lightmapState.brightness = minecraft.options.gamma().get().floatValue();
		lightmapState.blockLightTint.set(1.0f, 0.9f, 0.8f);
		lightmapState.skyLightColor.set(lightmapState.skyFactor, lightmapState.skyFactor, 1.0f);
		lightmapState.ambientColor.set(0.05f, 0.05f, 0.05f);
		lightmapState.nightVisionColor.set(1.0f, 1.0f, 1.0f);
	}

	public int entitiesDrawn() { return entitiesDrawn; }
	public int blockEntitiesDrawn() { return blockEntitiesDrawn; }
}
