/*
 * Hooks the start of extractShadow for every entity render state. When shadow culling is on and
 * the entity is past a squared distance held in BraneRiaMetrics, it empties the state's shadow
 * data and cancels extraction.
 */
package com.braneria.mixin.client;

import com.braneria.config.BraneRiaConfig;
import com.braneria.metrics.BraneRiaMetrics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entity shadow distance culling.
 *
 * Shadows of entities beyond the configured range are cleared from the
 * EntityRenderState before shadow extraction runs.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin<S extends EntityRenderState> {

    @Inject(method = "extractShadow", at = @At("HEAD"), cancellable = true)
    private void braneria$cullDistantEntityShadows(S state, Minecraft minecraft, Level level, CallbackInfo ci) {
        BraneRiaConfig cfg = BraneRiaConfig.CURRENT;
        // A null CURRENT or disabled culling returns at once, leaving extraction unchanged.
        if (cfg == null || !cfg.enableShadowCulling) return;

        // Distance cull on distanceToCameraSq directly.
        double maxDistSq = BraneRiaMetrics.shadowMaxDistSq;
        // Both sides are squared, so no square root is taken. For example, a limit of 1024 (32
        // blocks) culls an entity with distanceToCameraSq 1100. A limit of zero or less culls
        // every shadow.
        if (maxDistSq <= 0 || state.distanceToCameraSq > maxDistSq) {
            // The state is cleared as well as the call cancelled, so shadowPieces and shadowRadius
            // keep nothing from before this call.
            state.shadowPieces.clear();
            state.shadowRadius = 0;
            BraneRiaMetrics.recordShadowCulled();
            ci.cancel();
        }
    }
}
