/* Stand-in for the game's entity render state: what is drawn of one entity this frame. */
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
	public double x, y, z;
	public double distanceToCameraSq;
	/** Block positions under the entity that receive its shadow. */
	public final List<Object> shadowPieces = new ArrayList<>();
	public float shadowRadius;
}
