/*
 * Stand-in for the game's MouseHandler. There is no mouse here, so no movement accumulates; it
 * counts how often the accumulated movement is applied.
 */
package net.minecraft.client;

public class MouseHandler {
	private int movementsHandled;

	public MouseHandler(Minecraft minecraft) {
	}

	public void handleAccumulatedMovement() {
		movementsHandled++;
	}

	public int movementsHandled() {
		return movementsHandled;
	}
}
