/*
 * Stand-in for the game's entity render dispatcher: per entity, asks whether it should render,
 * then extracts its state and shadow.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
	/** Entities farther than this are never drawn. */
	private static final double RENDER_DISTANCE_SQ = 128.0 * 128.0;

	private final EntityRenderer<Entity, EntityRenderState> renderer = new EntityRenderer<>(0.5f);

	public boolean shouldRender(Entity entity, double camX, double camY, double camZ) {
		double dx = entity.getX() - camX, dy = entity.getY() - camY, dz = entity.getZ() - camZ;
		return dx * dx + dy * dy + dz * dz < RENDER_DISTANCE_SQ;
	}

	public EntityRenderState extract(Minecraft minecraft, Entity entity, double camX, double camY, double camZ) {
		EntityRenderState state = new EntityRenderState();
		renderer.extractRenderState(entity, state, camX, camY, camZ);
		renderer.extractShadow(state, minecraft, entity.level());
		return state;
	}
}
