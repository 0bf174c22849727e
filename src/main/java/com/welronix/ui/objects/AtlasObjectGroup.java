package com.welronix.ui.objects;

import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;

/**
 * A group of AtlasObjects that all draw from one texture atlas, in child order. The atlas may come
 * later (setAtlas); the children's texture coordinates follow it.
 * <p>
 * The format flags hold one hexadecimal digit per vertex attribute: position, normal &lt;&lt; 4,
 * colour &lt;&lt; 8 and texture coordinates &lt;&lt; 12. A group whose texture digit is 0 draws its
 * children untextured, in their colours.
 */
public class AtlasObjectGroup extends Object3D {
	private TextureAtlas atlas;
	private final int formatFlags;

	public AtlasObjectGroup(TextureAtlas atlas, int formatFlags) {
		this.atlas = atlas;
		this.formatFlags = formatFlags;
	}

	public void setAtlas(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	/** The atlas the children draw from, or null when they draw untextured. */
	TextureAtlas getTexturingAtlas() {
		return (formatFlags & 0xf000) != 0 ? atlas : null;
	}
}
