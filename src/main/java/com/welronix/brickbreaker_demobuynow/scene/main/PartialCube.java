/*
 * Builds vertex, texture-coordinate and index arrays for a unit cube centred on the origin and
 * passes them to AtlasObject. The front face is always present; the right, left, top and bottom
 * faces are optional. Each face is four vertices drawn as two triangles with the same texture
 * mapping. Each built array is cached in a static table, so every cube with the same faces
 * receives the same array instance.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.ui.objects.AtlasObject;
import com.welronix.ui.objects.AtlasObjectGroup;

/**
 * Knows how to render a cube, but allows you to choose which faces are rendered
 * and which aren't.
 */
public class PartialCube extends AtlasObject {
	private static final int FLOATS_PER_VERTEX = 3;

	/**
	 * The vertices for the front face
	 */
	private static final float[] verticesFront = new float[] { -0.5f, 0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, -0.5f, 0.5f, };
	/**
	 * Four vertices per face: twelve floats divided by three.
	 */
	private static final int VERTICES_PER_FACE = verticesFront.length / FLOATS_PER_VERTEX;

	/**
	 * The vertices for the right face
	 */
	private static final float[] verticesRight = new float[] { 0.5f, 0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f, 0.5f, -0.5f, 0.5f, -0.5f, -0.5f, };

	/**
	 * The vertices for the left face
	 */
	private static final float[] verticesLeft = new float[] { -0.5f, 0.5f, -0.5f, -0.5f, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, -0.5f, 0.5f, };

	/**
	 * The vertices for the top face
	 */
	private static final float[] verticesTop = new float[] { -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f, 0.5f, };

	/**
	 * The vertices for the bottom face
	 */
	private static final float[] verticesBottom = new float[] { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, -0.5f, -0.5f, };

	/**
	 * The texture coordinates for any face
	 */
	private static final float[] texCoords = new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, };

	/**
	 * The indices for any face
	 */
	private static final short[] faceIndices = new short[] { 0, 1, 2, 2, 1, 3 };

	/**
	 * Indices and texture coordinates depend only on the face count, one to five, so they need
	 * five slots. Vertices depend on which faces are present, so they need sixteen slots keyed by
	 * a four-bit mask.
	 */
	private static final short[][] preparedIndices = new short[5][];
	private static final float[][] preparedTexCoords = new float[5][];
	private static final float[][] preparedVertices = new float[16][];

	public PartialCube(AtlasObjectGroup group, String textureName, boolean hasRightFace, boolean hasLeftFace, boolean hasTopFace, boolean hasBottomFace) {
		super(group, textureName, makeVertices(hasRightFace, hasLeftFace, hasTopFace, hasBottomFace), null, null, makeTexCoords(hasRightFace, hasLeftFace, hasTopFace, hasBottomFace), makeIndices(hasRightFace, hasLeftFace, hasTopFace, hasBottomFace));
	}

	private static float[] makeVertices(boolean hasRightFace, boolean hasLeftFace, boolean hasTopFace, boolean hasBottomFace) {
		// Bit mask of optional faces: right is 8, left 4, top 2, bottom 1, so right plus top gives
		// 10.
		int index = (hasRightFace ? 8 : 0) | (hasLeftFace ? 4 : 0) | (hasTopFace ? 2 : 0) | (hasBottomFace ? 1 : 0);
		float[] vertices = preparedVertices[index];
		if (vertices == null) {
			// Adds one for the front face, which is always present; right plus top gives 3 faces
			// and 36 floats.
			int faceCount = (hasRightFace ? 1 : 0) + (hasLeftFace ? 1 : 0) + (hasTopFace ? 1 : 0) + (hasBottomFace ? 1 : 0) + 1;
			vertices = new float[VERTICES_PER_FACE * FLOATS_PER_VERTEX * faceCount];
			System.arraycopy(verticesFront, 0, vertices, 0, verticesFront.length);
			// Faces follow the front in the fixed order right, left, top, bottom, and each one
			// advances dst by 12 floats.
			int dst = VERTICES_PER_FACE * FLOATS_PER_VERTEX;

			if (hasRightFace) {
				System.arraycopy(verticesRight, 0, vertices, dst, verticesRight.length);
				dst += VERTICES_PER_FACE * FLOATS_PER_VERTEX;
			}
			if (hasLeftFace) {
				System.arraycopy(verticesLeft, 0, vertices, dst, verticesLeft.length);
				dst += VERTICES_PER_FACE * FLOATS_PER_VERTEX;
			}
			if (hasTopFace) {
				System.arraycopy(verticesTop, 0, vertices, dst, verticesTop.length);
				dst += VERTICES_PER_FACE * FLOATS_PER_VERTEX;
			}
			if (hasBottomFace) {
				System.arraycopy(verticesBottom, 0, vertices, dst, verticesBottom.length);
			}
			preparedVertices[index] = vertices;
		}
		return vertices;
	}

	private static float[] makeTexCoords(boolean hasRightFace, boolean hasLeftFace, boolean hasTopFace, boolean hasBottomFace) {
		// The number of optional faces, 0 to 4, selects the cache slot.
		int index = (hasRightFace ? 1 : 0) + (hasLeftFace ? 1 : 0) + (hasTopFace ? 1 : 0) + (hasBottomFace ? 1 : 0);
		float[] coords = preparedTexCoords[index];
		if (coords == null) {
			int faceCount = index + 1;
			coords = new float[texCoords.length * faceCount];
			int dst = 0;
			// Every face gets the same four corner coordinates, so the array is the eight-float
			// pattern repeated once per face.
			for (int i = 0; i < faceCount; i++) {
				System.arraycopy(texCoords, 0, coords, dst, texCoords.length);
				dst += texCoords.length;
			}
			preparedTexCoords[index] = coords;
		}
		return coords;
	}

	private static short[] makeIndices(boolean hasRightFace, boolean hasLeftFace, boolean hasTopFace, boolean hasBottomFace) {
		int index = (hasRightFace ? 1 : 0) + (hasLeftFace ? 1 : 0) + (hasTopFace ? 1 : 0) + (hasBottomFace ? 1 : 0);
		short[] indices = preparedIndices[index];
		if (indices == null) {
			int faceCount = index + 1;
			indices = new short[faceIndices.length * faceCount];
			int dst = 0;
			int indexOffset = 0;
			for (int i = 0; i < faceCount; i++) {
				for (int j = 0; j < faceIndices.length; j++) {
					// Each face repeats the triangles 0,1,2 and 2,1,3, shifted by four per face;
					// the third face uses 8,9,10,10,9,11.
					indices[dst + j] = (short) (faceIndices[j] + indexOffset);
				}
				dst += faceIndices.length;
				indexOffset += VERTICES_PER_FACE;
			}
			preparedIndices[index] = indices;
		}
		return indices;
	}
}
