package com.welronix.ui.objects;

import com.welronix.system.ResourceLoader;
import com.welronix.ui.Object3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh loaded from an engine model file (.cmdl). Every getModelNamed call returns a new node;
 * the mesh itself is read once per name and shared. The file names no texture: callers assign
 * the node's texture, and an untextured model draws in the node's colour.
 * <p>
 * Model file format (.cmdl), big-endian as java.io.DataOutputStream writes it:
 * <pre>
 *   4 bytes          magic "CMDL"
 *   int32            vertexCount
 *   int32            indexCount (a triangle list, so a multiple of 3)
 *   vertexCount x    float32 x, y, z, nx, ny, nz, u, v   (v = 0 is the top row of the image)
 *   indexCount x     uint16 vertex index; counter-clockwise triangles face outward
 * </pre>
 */
public class Model extends Object3D {
	private static final Hashtable meshes = new Hashtable();

	final Mesh mesh;

	Model(Mesh mesh) {
		this.mesh = mesh;
	}

	/** Returns a new node drawing the named model. */
	public static Model getModelNamed(String fileName) {
		return new Model(getMesh(fileName));
	}

	static Mesh getMesh(String fileName) {
		Mesh mesh = (Mesh) meshes.get(fileName);
		if (mesh == null) {
			InputStream in = ResourceLoader.getInstance().loadResource(fileName);
			if (in == null)
				throw new IllegalArgumentException("No model named " + fileName);
			try {
				mesh = read(in);
				in.close();
			} catch (IOException e) {
				throw new RuntimeException("Cannot read model " + fileName + ": " + e);
			}
			meshes.put(fileName, mesh);
		}
		return mesh;
	}

	/** Reads one model file (format above). */
	static Mesh read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != 0x434d444c) // "CMDL"
			throw new IOException("not a model file");
		int vertexCount = in.readInt();
		short[] indices = new short[in.readInt()];
		float[] vertices = new float[vertexCount * 3], normals = new float[vertexCount * 3], texCoords = new float[vertexCount * 2];
		for (int i = 0; i < vertexCount; i++) {
			for (int j = 0; j < 3; j++)
				vertices[i * 3 + j] = in.readFloat();
			for (int j = 0; j < 3; j++)
				normals[i * 3 + j] = in.readFloat();
			texCoords[i * 2] = in.readFloat();
			texCoords[i * 2 + 1] = in.readFloat();
		}
		for (int i = 0; i < indices.length; i++)
			indices[i] = in.readShort();
		return new Mesh(vertices, normals, texCoords, indices, GL10.GL_TRIANGLES);
	}

	/** The model-space bounds of the mesh, before the node's scale. */
	public float getMinX() { return mesh.bounds[0]; }
	public float getMaxX() { return mesh.bounds[1]; }
	public float getMinY() { return mesh.bounds[2]; }
	public float getMaxY() { return mesh.bounds[3]; }
	public float getMinZ() { return mesh.bounds[4]; }
	public float getMaxZ() { return mesh.bounds[5]; }

	protected void doRender(GL10 gl) {
		mesh.draw(gl, mesh.texCoordBuffer);
	}

	/**
	 * Read-only geometry shared by the nodes of this package: 3 floats a vertex, 3 floats a
	 * normal (or none), 2 texture coordinates a vertex, and an optional index list. Building one
	 * needs no GL: the arrays are drawn from client memory.
	 */
	static final class Mesh {
		final float[] vertices, normals, texCoords;
		final short[] indices;
		final FloatBuffer vertexBuffer, normalBuffer, texCoordBuffer;
		final ShortBuffer indexBuffer;
		final int mode, count;
		/** minX, maxX, minY, maxY, minZ, maxZ. */
		final float[] bounds = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE };

		Mesh(float[] vertices, float[] normals, float[] texCoords, short[] indices, int mode) {
			this.vertices = vertices;
			this.normals = normals;
			this.texCoords = texCoords;
			this.indices = indices;
			this.mode = mode;
			vertexBuffer = buffer(vertices);
			normalBuffer = normals == null ? null : buffer(normals);
			texCoordBuffer = texCoords == null ? null : buffer(texCoords);
			if (indices == null) {
				indexBuffer = null;
				count = vertices.length / 3;
			} else {
				indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
				indexBuffer.put(indices).position(0);
				count = indices.length;
			}
			for (int i = 0; i < vertices.length; i++) {
				int axis = (i % 3) * 2;
				bounds[axis] = Math.min(bounds[axis], vertices[i]);
				bounds[axis + 1] = Math.max(bounds[axis + 1], vertices[i]);
			}
		}

		static FloatBuffer buffer(float[] values) {
			FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			b.put(values).position(0);
			return b;
		}

		/**
		 * Draws with the given texture coordinates. The vertex and texture coordinate arrays are
		 * enabled by the engine throughout; the normal array is enabled here while needed.
		 */
		void draw(GL10 gl, FloatBuffer texCoords) {
			if (normalBuffer != null) {
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
			}
			if (texCoords != null)
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			if (indexBuffer != null)
				gl.glDrawElements(mode, count, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			else
				gl.glDrawArrays(mode, 0, count);
			if (normalBuffer != null)
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		}
	}
}
