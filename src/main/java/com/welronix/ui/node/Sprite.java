package com.welronix.ui.node;

import com.welronix.system.Image;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.util.Insets;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view showing an image (which may be a part of its texture), sized to the image when the
 * image is set. It takes no part in interaction unless enabled.
 */
public class Sprite extends View {
	private Image image;
	/** Image pixels at each edge that keep their size when the image is stretched, or null. */
	Insets edgeInsets;
	/** 2 leaves out the middle part of a stretched image. */
	int fillMode;
	/** The texture being drawn, while render runs. */
	private Texture2D drawn;

	public Sprite() {
		interactionEnabled = false;
	}

	public Sprite(String imageName) {
		this();
		setImageName(imageName);
	}

	public Sprite(Image image) {
		this();
		setImage(image);
	}

	/** Shows the image (null shows nothing) and takes its size. */
	public void setImage(Image image) {
		showImage(image);
		if (image != null)
			setSize(image.getWidth(), image.getHeight());
	}

	public Image getImage() {
		return image;
	}

	/** A null name shows no image. */
	public void setImageName(String name) {
		setImage(name == null ? null : Image.getImage(name));
	}

	/** Shows the image without changing the size. */
	void showImage(Image image) {
		this.image = image;
		texture = image == null ? null : (Texture2D) image.getNativeObject();
	}

	public void render(GL10 gl) {
		// The view would stretch the whole texture over the rect; doRender draws only the image's
		// part of it, so the texture is hidden from the view while it renders.
		drawn = texture;
		texture = null;
		super.render(gl);
		texture = drawn;
		drawn = null;
	}

	/**
	 * Draws the image over the rect in nine parts: the corners keep their size, the edges stretch
	 * along them and the middle both ways.
	 */
	protected void doRender(GL10 gl) {
		if (drawn == null)
			return;
		float tw = drawn.getWidth(), th = drawn.getHeight();
		float ix = 0, iy = 0, iw = tw, ih = th;
		if (image != null && image.getNativeObject() == drawn) {
			ix = image.getX();
			iy = image.getY();
			iw = image.getWidth();
			ih = image.getHeight();
		}
		Insets e = edgeInsets;
		float[] sx = {ix, ix + (e == null ? 0 : e.getLeft()), ix + iw - (e == null ? 0 : e.getRight()), ix + iw};
		float[] sy = {iy, iy + (e == null ? 0 : e.getTop()), iy + ih - (e == null ? 0 : e.getBottom()), iy + ih};
		float[] dx = {0, sx[1] - sx[0], getWidthf() - (sx[3] - sx[2]), getWidthf()};
		float[] dy = {0, sy[1] - sy[0], getHeightf() - (sy[3] - sy[2]), getHeightf()};
		drawn.bind();
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 3; i++)
				if (dx[i + 1] > dx[i] && dy[j + 1] > dy[j] && !(fillMode == 2 && i == 1 && j == 1))
					Quad.draw(gl, dx[i], dy[j], dx[i + 1] - dx[i], dy[j + 1] - dy[j], sx[i] / tw, sy[j] / th, sx[i + 1] / tw, sy[j + 1] / th);
		drawn.unbind();
	}
}
