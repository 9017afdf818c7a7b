/*
 * Joins block entity render-state extraction to the occlusion culler. Before a block entity's
 * state is extracted, OcclusionCuller is asked with the dispatcher's camera position; a culled
 * block entity yields no state, so nothing is drawn for it this frame.
 */
package com.braneria.mixin.client;

import com.braneria.culling.OcclusionCuller;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block entity distance and occlusion culling.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {

    @Shadow
    private Vec3 cameraPos;

    @Inject(method = "tryExtractRenderState", at = @At("HEAD"), cancellable = true)
    private void braneria$cullOccludedBlockEntities(BlockEntity blockEntity, CallbackInfoReturnable<BlockEntityRenderState> cir) {
        if (OcclusionCuller.shouldCullBlockEntity(blockEntity, cameraPos)) {
            cir.setReturnValue(null);
        }
    }
}
