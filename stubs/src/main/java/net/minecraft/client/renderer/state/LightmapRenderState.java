/* Stand-in for the game's lightmap render state: the inputs of one lightmap pass. */
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

public class LightmapRenderState {
	public boolean needsUpdate;
	public float skyFactor;
	public float blockFactor;
	public float nightVisionEffectIntensity;
	public float darknessEffectScale;
	public float bossOverlayWorldDarkening;
	public float brightness;
	public final Vector3f blockLightTint = new Vector3f();
	public final Vector3f skyLightColor = new Vector3f();
	public final Vector3f ambientColor = new Vector3f();
	public final Vector3f nightVisionColor = new Vector3f();
}
