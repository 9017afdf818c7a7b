/* Stand-in for the game's MouseHandler: mouse motion adds up until it turns the player. */
package net.minecraft.client;

public class MouseHandler {
	private final Minecraft minecraft;
	private double accumulatedDX;
	private double accumulatedDY;
	private int movementsHandled;

	public MouseHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void onMove(double dx, double dy) {
		accumulatedDX += dx;
		accumulatedDY += dy;
	}

	public void handleAccumulatedMovement() {
		movementsHandled++;
		if (minecraft.player != null) {
			minecraft.player.setYRot(minecraft.player.getYRot() + (float) accumulatedDX * 0.15f);
			minecraft.player.setXRot(Math.clamp(minecraft.player.getXRot() + (float) accumulatedDY * 0.15f, -90f, 90f));
		}
		accumulatedDX = 0;
		accumulatedDY = 0;
	}

	public int movementsHandled() {
		return movementsHandled;
	}
}
