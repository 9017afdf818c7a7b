/* Stand-in for the game's TextureAtlas: animated sprites step one frame per cycle. */
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
	private long animationCycles;

	public void cycleAnimationFrames() {
		animationCycles++;
	}

	public long animationCycles() {
		return animationCycles;
	}
}
