/* Stand-in for the game's toast manager: a shown toast is printed. */
package net.minecraft.client.gui.components.toasts;

import java.util.HashMap;
import java.util.Map;

public class ToastManager {
	private final Map<Object, String> shown = new HashMap<>();

	public void show(Object id, String title, String message) {
		shown.put(id, title + ": " + message);
		System.out.println("[Toast] " + title + ": " + message);
	}

	public String current(Object id) {
		return shown.get(id);
	}
}
