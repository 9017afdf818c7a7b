/*
 * Stand-in for the game's GUI render-state extractor: it records the text and fills that were
 * drawn, in order, so they can be printed.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
	/** One drawn element. text is null for a fill. */
	public record Drawn(String text, int x1, int y1, int x2, int y2, int color) {
		@Override
		public String toString() {
			return text == null
					? String.format("fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color)
					: String.format("text %d,%d #%08X %s", x1, y1, color, text);
		}
	}

	private final List<Drawn> drawn = new ArrayList<>();

	public void fill(int x1, int y1, int x2, int y2, int color) {
		drawn.add(new Drawn(null, x1, y1, x2, y2, color));
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		drawn.add(new Drawn(text, x, y, x + font.width(text), y + font.lineHeight, color));
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color, true);
	}

	public void centeredText(Font font, Component text, int x, int y, int color) {
		centeredText(font, text.getString(), x, y, color);
	}

	public List<Drawn> drawn() {
		return drawn;
	}
}
