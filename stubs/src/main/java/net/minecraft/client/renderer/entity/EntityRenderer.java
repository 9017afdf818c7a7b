/* Stand-in for the game's EntityRenderer: extracts an entity's state and its shadow. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	private final float shadowRadius;

	public EntityRenderer(float shadowRadius) {
		this.shadowRadius = shadowRadius;
	}

	public void extractRenderState(T entity, S state, double camX, double camY, double camZ) {
		state.x = entity.getX();
		state.y = entity.getY();
		state.z = entity.getZ();
		double dx = state.x - camX, dy = state.y - camY, dz = state.z - camZ;
		state.distanceToCameraSq = dx * dx + dy * dy + dz * dz;
	}

	/** The shadow falls on the solid blocks below the entity, up to two blocks down. */
	public void extractShadow(S state, Minecraft minecraft, Level level) {
		state.shadowPieces.clear();
		state.shadowRadius = shadowRadius;
		int x = Mth.floor(state.x), z = Mth.floor(state.z);
		for (int y = Mth.floor(state.y) - 1; y >= Mth.floor(state.y) - 2; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			if (level.getBlockState(pos).isSolidRender()) state.shadowPieces.add(pos);
		}
	}
}
