/*
 * Builds a model file in memory and checks the vertices, index count, indices, texture coordinates
 * and bounds that Model.read gives back.
 */
package com.welronix.ui.objects;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ModelTest {
	@Test
	public void modelFileGivesItsVerticesIndicesAndBounds() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A tag, then two ints, both 3 here.
		out.writeBytes("CMDL");
		out.writeInt(3);
		out.writeInt(3);
		float[][] corners = { { -1, 0, 2 }, { 3, 0, 2 }, { 0, 5, -4 } };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				out.writeFloat(corners[i][j]);
			out.writeFloat(0); out.writeFloat(0); out.writeFloat(1); // normal
			out.writeFloat(i); out.writeFloat(1 - i);                 // u, v
		}
		for (int i = 0; i < 3; i++)
			out.writeShort(2 - i);
		Model.Mesh mesh = Model.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(9, mesh.vertices.length);
		assertEquals(3, mesh.count);
		assertEquals(2, mesh.indices[0]);
		// Vertex 2 writes u = 2 and v = 1 - 2 = -1, which is the sixth value when pairs run u, v.
		assertEquals(-1f, mesh.texCoords[5], 0);
		// Min then max per axis, taken from the corners: x -1 to 3, y 0 to 5, z -4 to 2.
		float[] bounds = { -1, 3, 0, 5, -4, 2 };
		for (int i = 0; i < 6; i++)
			assertEquals(bounds[i], mesh.bounds[i], 0);
	}
}
