package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * A sphere of radius 1 centred on the origin, the texture wrapped once around it (u around the
 * y axis, v from the top pole down).
 */
public class Sphere extends Object3D {
	private static final int SLICES = 16, STACKS = 8;
	private static final Model.Mesh MESH;

	static {
		int ring = SLICES + 1;
		float[] vertices = new float[(STACKS + 1) * ring * 3], texCoords = new float[(STACKS + 1) * ring * 2];
		short[] indices = new short[STACKS * SLICES * 6];
		for (int i = 0, v = 0; i <= STACKS; i++) {
			double polar = Math.PI * i / STACKS;
			for (int j = 0; j <= SLICES; j++, v++) {
				double azimuth = 2 * Math.PI * j / SLICES;
				vertices[v * 3] = (float) (Math.sin(polar) * Math.sin(azimuth));
				vertices[v * 3 + 1] = (float) Math.cos(polar);
				vertices[v * 3 + 2] = (float) (Math.sin(polar) * Math.cos(azimuth));
				texCoords[v * 2] = (float) j / SLICES;
				texCoords[v * 2 + 1] = (float) i / STACKS;
			}
		}
		for (int i = 0, n = 0; i < STACKS; i++) {
			for (int j = 0; j < SLICES; j++) {
				short top = (short) (i * ring + j), bottom = (short) (top + ring);
				short[] quad = { top, bottom, (short) (top + 1), (short) (top + 1), bottom, (short) (bottom + 1) };
				System.arraycopy(quad, 0, indices, n, 6);
				n += 6;
			}
		}
		// On a unit sphere the normal is the position.
		MESH = new Model.Mesh(vertices, vertices, texCoords, indices, GL10.GL_TRIANGLES);
	}

	protected void doRender(GL10 gl) {
		MESH.draw(gl, MESH.texCoordBuffer);
	}
}
