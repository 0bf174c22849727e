package com.welronix.ui.node;

import com.welronix.system.Image;
import com.welronix.util.Insets;

/**
 * An image stretched to the view's size with static edges (a nine-part image): the corners keep
 * their size, the edges stretch along them and the middle both ways. Fill mode 2 leaves the
 * middle out, so only the frame is drawn; modes 0 and 1 draw every part.
 */
public class ExpandingImageView extends Sprite {
	/** Shows the image; the size stays as it is. */
	public void setImage(Image image) {
		showImage(image);
	}

	/** The image pixels at each edge that keep their size. */
	public void setStaticEdgeInsets(Insets insets) {
		edgeInsets = insets;
	}

	public void setFillMode(int mode) {
		fillMode = mode;
	}
}
