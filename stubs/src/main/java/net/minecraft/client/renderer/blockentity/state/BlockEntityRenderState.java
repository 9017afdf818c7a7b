/* Stand-in for the game's block entity render state. */
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

public record BlockEntityRenderState(BlockPos pos, double distanceToCameraSq) {}
