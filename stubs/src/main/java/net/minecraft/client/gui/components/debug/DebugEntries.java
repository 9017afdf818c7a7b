/* Stand-in for the game's debug screen entries: whether the F3 overlay shows. */
package net.minecraft.client.gui.components.debug;

public class DebugEntries {
	private boolean overlayVisible;

	public boolean isOverlayVisible() { return overlayVisible; }
	public void toggleOverlay() { overlayVisible = !overlayVisible; }
}
