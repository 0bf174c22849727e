package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * A flat disk of diameter 1 in the XY plane, centred on the origin and facing +Z, drawn as a fan
 * of the given number of segments. doRender sets no colour, so a subclass may set the GL colour
 * itself before calling it.
 */
public class Disk extends Object3D {
	private final Model.Mesh mesh;

	public Disk(int segments) {
		int count = segments + 2;
		float[] vertices = new float[count * 3], normals = new float[count * 3], texCoords = new float[count * 2];
		texCoords[0] = texCoords[1] = 0.5f;
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				double angle = 2 * Math.PI * (i - 1) / segments;
				float x = 0.5f * (float) Math.cos(angle), y = 0.5f * (float) Math.sin(angle);
				vertices[i * 3] = x;
				vertices[i * 3 + 1] = y;
				texCoords[i * 2] = 0.5f + x;
				texCoords[i * 2 + 1] = 0.5f - y;
			}
			normals[i * 3 + 2] = 1;
		}
		mesh = new Model.Mesh(vertices, normals, texCoords, null, GL10.GL_TRIANGLE_FAN);
	}

	protected void doRender(GL10 gl) {
		mesh.draw(gl, mesh.texCoordBuffer);
	}
}
