/*
 * Joins the entity render dispatcher's per-entity should-render check to the occlusion culler. An
 * entity the dispatcher would draw is still skipped when OcclusionCuller finds it beyond the
 * distance limit or hidden behind solid blocks, as seen from the camera position the check gets.
 */
package com.braneria.mixin.client;

import com.braneria.culling.OcclusionCuller;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity distance and occlusion culling.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private void braneria$cullOccludedEntities(Entity entity, double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        // Only an entity the game would draw is tested, so the culled count holds only real savings.
        if (cir.getReturnValueZ() && OcclusionCuller.shouldCullEntity(entity, camX, camY, camZ)) {
            cir.setReturnValue(false);
        }
    }
}
