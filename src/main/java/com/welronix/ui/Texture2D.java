package com.welronix.ui;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL texture made from a Bitmap. Making one needs no GL: the pixels are uploaded on the main
 * thread at the first bind, and again after the GL context was lost. Texture coordinates 0..1
 * span the whole bitmap, row 0 at v = 0.
 */
public class Texture2D {
	/** Bumped whenever the GL context is (re)created, which drops every uploaded texture. */
	static int contextGeneration;

	private final Bitmap bitmap;
	private final int width, height;
	private int name;
	private int generation = -1;
	private boolean wrap;
	private boolean paramsDirty = true;

	public Texture2D(Bitmap bitmap) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** GL_REPEAT when true, clamp to edge when false (the default). */
	public void setTextureWrap(boolean wrap) {
		this.wrap = wrap;
		paramsDirty = true;
	}

	/** Binds this texture to GL_TEXTURE_2D on the main thread's GL, uploading it first if needed. */
	public void bind() {
		GL10 gl = Director.gl;
		if (generation != contextGeneration) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			name = ids[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
			Bitmap b = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			b.copyPixelsToBuffer(pixels);
			pixels.position(0);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			generation = contextGeneration;
			paramsDirty = true;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
		}
		if (paramsDirty) {
			int mode = wrap ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, mode);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, mode);
			paramsDirty = false;
		}
	}

	public void unbind() {
		Director.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}
}
