package com.welronix.ui.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.util.IntVector;

import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view showing text in a font: "\n" breaks lines, and a wrapping label also breaks them to fit
 * its width. The text is drawn in the label's colour (its tint), one glyph texture per character.
 * <p>
 * Alignment: the low bits are horizontal (0 left, 1 right, 2 centre), 16 puts the text at the
 * bottom and 32 centres it vertically (top otherwise). Display mode 5 keeps the text on one line
 * per "\n" and cuts lines that are too wide for the label, ending them with "...".
 * <p>
 * The default font is the layout's "ui.Label" "font".
 */
public class Label extends View {
	private static final int HORIZONTAL = 15, VERTICAL = 48, BOTTOM = 16, CENTRED = 32;
	private static final int DISPLAY_CUT = 5;
	/** Glyphs by font, each a Hashtable of Glyphs by Character (main thread only). */
	private static final Hashtable glyphs = new Hashtable();

	private String text;
	private ConcreteFont font;
	private boolean wraps;
	private int alignment, displayMode;
	/** The laid-out lines, or null when the text, font or wrapping changed. */
	private String[] lines;
	private float linesWidth;

	public Label() {
		this("");
	}

	/** A label sized to its text. */
	public Label(String text) {
		this.text = text;
		font = Layout.getDefaultProperties().getChildDictionary("ui.Label", true).getFont("font");
		sizeToFit();
	}

	/** Changes the text; the size stays as it is. */
	public void setText(String text) {
		this.text = text;
		lines = null;
	}

	public String getText() {
		return text;
	}

	public void setFont(ConcreteFont font) {
		this.font = font;
		lines = null;
	}

	public ConcreteFont getFont() {
		return font;
	}

	public void setWraps(boolean wraps) {
		this.wraps = wraps;
		lines = null;
	}

	/** Sets both the horizontal and the vertical alignment. */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setHorizontalAlignment(int alignment) {
		this.alignment = (this.alignment & VERTICAL) | (alignment & HORIZONTAL);
	}

	public void setVerticalAlignment(int alignment) {
		this.alignment = (this.alignment & HORIZONTAL) | (alignment & VERTICAL);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		lines = null;
	}

	/** The width of the widest laid-out line. */
	public int getTextWidth() {
		String[] l = getLines();
		int width = 0;
		for (int i = 0; i < l.length; i++)
			width = Math.max(width, font.stringWidth(l[i]));
		return width;
	}

	/**
	 * Fits the size to the text: a wrapping label keeps its width and takes the height of its
	 * wrapped lines; another, or a wrapping one with no width yet, takes the width of its widest
	 * line too.
	 */
	public void sizeToFit() {
		float height = getLines().length * font.getHeight();
		setSize(wraps && getWidthf() > 0 ? getWidthf() : getTextWidth(), height);
	}

	private String[] getLines() {
		boolean widthMatters = wraps || displayMode == DISPLAY_CUT;
		if (lines == null || widthMatters && linesWidth != getWidthf()) {
			IntVector breaks = new IntVector();
			ConcreteFont.formatString(text, wraps && getWidth() > 0 ? getWidth() : Integer.MAX_VALUE, font, breaks);
			lines = new String[breaks.size()];
			int length = text.length();
			for (int i = 0, start = 0; i < lines.length; i++) {
				int end = ((Integer) breaks.elementAt(i)).intValue();
				lines[i] = displayMode == DISPLAY_CUT ? cut(text.substring(start, end)) : text.substring(start, end);
				// The newline or the spaces at a break belong to no line (as in formatString).
				start = end;
				if (start < length && text.charAt(start) == '\n')
					start++;
				else
					while (start < length && text.charAt(start) == ' ')
						start++;
			}
			linesWidth = getWidthf();
		}
		return lines;
	}

	/** The line, shortened and ended with "..." when it is wider than the label. */
	private String cut(String line) {
		if (font.stringWidth(line) <= getWidth())
			return line;
		int n = line.length();
		while (n > 0 && font.stringWidth(line.substring(0, n) + "...") > getWidth())
			n--;
		return line.substring(0, n) + "...";
	}

	protected void doRender(GL10 gl) {
		String[] l = getLines();
		float lineHeight = font.getHeight();
		float y = 0, free = getHeightf() - l.length * lineHeight;
		if ((alignment & VERTICAL) == CENTRED)
			y = free / 2;
		else if ((alignment & VERTICAL) == BOTTOM)
			y = free;
		Hashtable fontGlyphs = (Hashtable) glyphs.get(font);
		if (fontGlyphs == null)
			glyphs.put(font, fontGlyphs = new Hashtable());
		Texture2D bound = null;
		for (int i = 0; i < l.length; i++, y += lineHeight) {
			float x = getWidthf() - font.stringWidth(l[i]);
			if ((alignment & HORIZONTAL) == 2)
				x /= 2;
			else if ((alignment & HORIZONTAL) != 1)
				x = 0;
			for (int j = 0; j < l[i].length(); j++) {
				Character c = Character.valueOf(l[i].charAt(j));
				Glyph glyph = (Glyph) fontGlyphs.get(c);
				if (glyph == null)
					fontGlyphs.put(c, glyph = new Glyph(font, c.charValue()));
				bound = glyph.texture;
				bound.bind();
				Quad.draw(gl, x, y, glyph.texture.getWidth(), lineHeight, 0, 0, 1, 1);
				x += glyph.advance;
			}
		}
		if (bound != null)
			bound.unbind();
	}

	/** One character drawn white on a transparent bitmap a line high. */
	private static class Glyph {
		final Texture2D texture;
		final float advance;

		Glyph(ConcreteFont font, char c) {
			Paint paint = font.getPaint();
			paint.setColor(0xffffffff);
			String s = String.valueOf(c);
			advance = paint.measureText(s);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(advance)), Math.max(1, font.getHeight()), Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawText(s, 0, font.getBaselinePosition(), paint);
			texture = new Texture2D(bitmap);
		}
	}
}
