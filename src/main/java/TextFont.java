import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font that draws in the Graphics' current colour. When outline is non-zero each string gets a
 * 1 px outline in outlineColor, which makes a line 2 px wider (hasPadding).
 */
public final class TextFont {

	private final Font font;
	private final int outlineColor;
	final boolean hasPadding;

	/**
	 * No IOException is thrown here.
	 */
	public TextFont(Font font, int outlineColor, int outline) throws IOException {
		this.font = font;
		this.outlineColor = outlineColor;
		hasPadding = outline != 0;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		// The four offset copies come first so the text lies on top; the caller's colour is put
		// back.
		if (hasPadding) {
			int color = g.getColor();
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.setColor(color);
		}
		g.drawString(text, x, y, anchor);
	}
}
