/* Stand-in for the game's KeyMapping: counts presses of its key until they are consumed. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
	public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

	private final int key;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
		this.key = key;
	}

	public static void click(int key) {
		for (KeyMapping mapping : ALL) {
			if (mapping.key == key) mapping.clickCount++;
		}
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	/** A key category; its name is the translation key.category.NAMESPACE.PATH. */
	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
