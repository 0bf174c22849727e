package com.welronix.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welronix.system.Image;
import com.welronix.system.ResourceLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several images packed into one texture, found by image name, stored bottom row first (GL's
 * texel frame). Built without GL, so any thread may make one.
 */
public class TextureAtlas {
	private static final Hashtable named = new Hashtable();

	private final Texture2D texture;
	private final Hashtable infos = new Hashtable();

	/**
	 * Packs the named images in rows, spacing pixels apart.
	 */
	public TextureAtlas(Vector imageNames, int spacing) {
		int count = imageNames.size();
		Bitmap[] bitmaps = new Bitmap[count];
		int[] px = new int[count], py = new int[count];
		int totalWidth = 0, maxWidth = 0;
		for (int i = 0; i < count; i++) {
			bitmaps[i] = ((Texture2D) Image.getImage((String) imageNames.elementAt(i)).getNativeObject()).getBitmap();
			totalWidth += bitmaps[i].getWidth() + spacing;
			maxWidth = Math.max(maxWidth, bitmaps[i].getWidth());
		}
		int rowLimit = Math.max(maxWidth, (int) Math.ceil(Math.sqrt(totalWidth * (double) maxWidth)));
		int x = 0, y = 0, rowHeight = 0, width = 1;
		for (int i = 0; i < count; i++) {
			if (x > 0 && x + bitmaps[i].getWidth() > rowLimit) {
				x = 0;
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			px[i] = x;
			py[i] = y;
			x += bitmaps[i].getWidth() + spacing;
			width = Math.max(width, x - spacing);
			rowHeight = Math.max(rowHeight, bitmaps[i].getHeight());
		}
		int height = Math.max(1, y + rowHeight);
		Bitmap atlas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(atlas);
		// Stored upside down, so texel rows count from the bottom as GL's t axis does
		canvas.scale(1, -1, 0, height / 2f);
		for (int i = 0; i < count; i++) {
			canvas.drawBitmap(bitmaps[i], px[i], py[i], null);
			SubtextureInfo info = new SubtextureInfo();
			info.x = px[i];
			info.width = bitmaps[i].getWidth();
			info.height = bitmaps[i].getHeight();
			// y is the image's top row counted from the bottom (GL texel frame)
			info.y = height - py[i];
			info.texMinX = (float) info.x / width;
			info.texMaxX = (float) (info.x + info.width) / width;
			info.texMinY = (float) (info.y - info.height) / height;
			info.texMaxY = (float) info.y / height;
			infos.put(imageNames.elementAt(i), info);
		}
		texture = new Texture2D(atlas);
	}

	/**
	 * A prebuilt atlas file, loaded once: a text file naming one image a line.
	 */
	public static synchronized TextureAtlas getAtlasNamed(String name) {
		TextureAtlas atlas = (TextureAtlas) named.get(name);
		if (atlas == null) {
			Vector names = new Vector();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(ResourceLoader.getInstance().loadResource(name), "UTF-8"));
				for (String line; (line = in.readLine()) != null;)
					if (line.trim().length() > 0)
						names.addElement(line.trim());
				in.close();
			} catch (java.io.IOException e) {
				throw new RuntimeException("Cannot read atlas " + name, e);
			}
			atlas = new TextureAtlas(names, 2);
			named.put(name, atlas);
		}
		return atlas;
	}

	public Texture2D getTexture() {
		return texture;
	}

	public SubtextureInfo getInfoForSprite(String imageName) {
		return (SubtextureInfo) infos.get(imageName);
	}

	/** Where one image lies: texels (y counted from the bottom) and normalised 0..1. */
	public static class SubtextureInfo {
		public int x, y, width, height;
		public float texMinX, texMinY, texMaxX, texMaxY;
	}
}
