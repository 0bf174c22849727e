package com.welronix.ui.objects;

/**
 * A width x height quad drawn from a sub-texture of its group's atlas, centred on the origin and
 * facing +Z like Rectangle. The constructor adds it to the group.
 */
public class AtlasRectangle extends AtlasObject {
	private static final float[] TEX_COORDS = { 0, 1, 1, 1, 0, 0, 1, 0 };
	private static final short[] INDICES = { 0, 1, 2, 2, 1, 3 };

	public AtlasRectangle(AtlasObjectGroup group, String textureName, float width, float height) {
		super(group, textureName, new float[] { -width / 2, -height / 2, 0, width / 2, -height / 2, 0, -width / 2, height / 2, 0, width / 2, height / 2, 0 },
				new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 }, null, TEX_COORDS, INDICES);
	}
}
