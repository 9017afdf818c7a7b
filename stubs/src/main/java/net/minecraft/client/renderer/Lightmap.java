/* Stand-in for the game's Lightmap: each pass computes the 16x16 sky/block light table. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

public class Lightmap {
	private final int[] pixels = new int[256];
	private int passes;

	public void render(LightmapRenderState state) {
		for (int sky = 0; sky < 16; sky++) {
			for (int block = 0; block < 16; block++) {
				float s = sky / 15f * state.skyFactor, b = block / 15f * state.blockFactor;
				// Brightness multiplies each channel here, so 0 gives black; the game's brightness
				// option reshapes the light curve instead.
				float r = Math.min(1f, s * state.skyLightColor.x() + b * state.blockLightTint.x() + state.ambientColor.x()) * state.brightness;
				float g = Math.min(1f, s * state.skyLightColor.y() + b * state.blockLightTint.y() + state.ambientColor.y()) * state.brightness;
				float bl = Math.min(1f, s * state.skyLightColor.z() + b * state.blockLightTint.z() + state.ambientColor.z()) * state.brightness;
				pixels[sky * 16 + block] = 0xFF000000 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (bl * 255);
			}
		}
		passes++;
	}

	/** Passes that ran (not skipped). */
	public int passes() {
		return passes;
	}
}
