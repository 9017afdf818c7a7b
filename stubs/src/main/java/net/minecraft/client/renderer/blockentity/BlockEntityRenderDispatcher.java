/* Stand-in for the game's block entity render dispatcher: knows the camera and extracts states. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
	/** Block entities farther than this are never drawn. */
	private static final double RENDER_DISTANCE_SQ = 64.0 * 64.0;

	private Vec3 cameraPos = new Vec3(0, 0, 0);

	public void prepare(Vec3 cameraPos) {
		this.cameraPos = cameraPos;
	}

	/** The block entity's state for this frame, or null when it is not drawn. */
	public BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity) {
		BlockPos pos = blockEntity.getBlockPos();
		double d = cameraPos.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
		return d > RENDER_DISTANCE_SQ ? null : new BlockEntityRenderState(pos, d);
	}
}
