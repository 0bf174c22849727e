package com.welronix.system;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.ui.Texture2D;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * An image: a rectangle of a texture. Images are loaded by file name through ResourceLoader and
 * decoded with BitmapFactory, which needs no GL context, so any thread may load them; the texture
 * uploads itself on the GL thread when first bound. Loaded images are cached by name for as long
 * as memory allows.
 */
public class Image {
	/** SoftReferences to loaded images, by name. */
	static final Hashtable cache = new Hashtable();

	private final Texture2D texture;
	private final int x, y, width, height;

	private Image(Texture2D texture, int x, int y, int width, int height) {
		this.texture = texture;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Returns the named image; a missing or undecodable file throws a RuntimeException. */
	public static Image getImage(String name) {
		SoftReference reference = (SoftReference) cache.get(name);
		Image image = reference == null ? null : (Image) reference.get();
		if (image != null)
			return image;
		InputStream in = ResourceLoader.getInstance().loadResource(name);
		if (in == null)
			throw new RuntimeException("No image file " + name);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		if (bitmap == null)
			throw new RuntimeException("Can't decode image " + name);
		image = new Image(new Texture2D(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		cache.put(name, new SoftReference(image));
		return image;
	}

	/** The whole texture this image lies in, a com.welronix.ui.Texture2D. */
	public Object getNativeObject() {
		return texture;
	}

	/** The left edge of this image in its texture, in pixels. */
	public int getX() {
		return x;
	}

	/** The top edge of this image in its texture, in pixels from the texture's top. */
	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Returns the part of this image at x, y (from its top left) of the given size. */
	public Image getSubimage(int x, int y, int width, int height) {
		return new Image(texture, this.x + x, this.y + y, width, height);
	}
}
