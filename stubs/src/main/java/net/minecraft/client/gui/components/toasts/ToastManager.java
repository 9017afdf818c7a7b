/* Stand-in for the game's toast manager: a shown toast is printed. */
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
	public void show(Object id, String title, String message) {
		System.out.println("[Toast] " + title + ": " + message);
	}
}
