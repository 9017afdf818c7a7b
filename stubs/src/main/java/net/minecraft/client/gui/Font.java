/* Stand-in for the game's Font: a fixed-width font, 6 px per character, 9 px high. */
package net.minecraft.client.gui;

public class Font {
	public final int lineHeight = 9;

	public int width(String text) {
		return text.length() * 6;
	}
}
