package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube centred on the origin with half-extent 1 (edges at ±1), so that scaling it by a radius
 * bounds a sphere of that radius. Each face shows the whole texture.
 */
public class Cube extends Object3D {
	private static final Model.Mesh MESH;

	static {
		float[] vertices = new float[72], normals = new float[72], texCoords = new float[48];
		short[] indices = new short[36];
		for (int face = 0; face < 6; face++) {
			// Face normal along axis a with sign s; u runs along axis b and v down along axis c,
			// chosen so that (b, c, a) keeps the quad counter-clockwise seen from outside.
			int a = face % 3, b = (a + 1) % 3, c = (a + 2) % 3;
			float s = face < 3 ? 1 : -1;
			for (int k = 0; k < 4; k++) {
				int v = face * 4 + k;
				float u = k & 1, w = k >> 1;
				vertices[v * 3 + a] = s;
				vertices[v * 3 + b] = s * (u * 2 - 1);
				vertices[v * 3 + c] = w * 2 - 1;
				normals[v * 3 + a] = s;
				texCoords[v * 2] = u;
				texCoords[v * 2 + 1] = 1 - w;
			}
			short first = (short) (face * 4);
			short[] quad = { first, (short) (first + 1), (short) (first + 2), (short) (first + 2), (short) (first + 1), (short) (first + 3) };
			System.arraycopy(quad, 0, indices, face * 6, 6);
		}
		MESH = new Model.Mesh(vertices, normals, texCoords, indices, GL10.GL_TRIANGLES);
	}

	protected void doRender(GL10 gl) {
		MESH.draw(gl, MESH.texCoordBuffer);
	}
}
