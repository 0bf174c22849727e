package com.welronix.ui.objects;

import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One piece of geometry drawn from the atlas of an AtlasObjectGroup. The constructor adds the
 * object to its group. Texture coordinates are given in 0..1 of the named sub-texture and are
 * mapped into the atlas when the object draws, again whenever the group's atlas or the texture
 * name changes. The given arrays are kept and never changed, so instances may share them.
 */
public class AtlasObject extends Object3D {
	private final Model.Mesh mesh;
	private String textureName;
	/** The atlas that mappedTexCoords was computed for; null forces a new mapping. */
	private TextureAtlas mappedAtlas;
	private FloatBuffer mappedTexCoords;

	/**
	 * @param vertices  3 floats a vertex
	 * @param normals   3 floats a vertex, or null
	 * @param colors    per-vertex colours; not drawn: the object draws in its node colour
	 * @param texCoords 2 floats a vertex
	 * @param indices   a triangle list
	 */
	public AtlasObject(AtlasObjectGroup group, String textureName, float[] vertices, float[] normals, float[] colors, float[] texCoords, short[] indices) {
		this(group, textureName, new Model.Mesh(vertices, normals, texCoords, indices, GL10.GL_TRIANGLES));
	}

	AtlasObject(AtlasObjectGroup group, String textureName, Model.Mesh mesh) {
		this.mesh = mesh;
		this.textureName = textureName;
		group.addChild(this);
	}

	/** Draws the whole object from another sub-texture of the atlas. */
	public void setTexture(String textureName) {
		this.textureName = textureName;
		mappedAtlas = null;
	}

	/**
	 * The sub-texture that a vertex's texture coordinates refer to: the object's texture name. A
	 * subclass with several sub-textures (one per face) answers per vertex, and calls setTexture
	 * when its answers change.
	 */
	protected String getTextureName(int vertex) {
		return textureName;
	}

	public void render(GL10 gl) {
		Node parent = getParentNode();
		TextureAtlas atlas = parent instanceof AtlasObjectGroup ? ((AtlasObjectGroup) parent).getTexturingAtlas() : null;
		if (atlas == null) {
			texture = null;
		} else {
			if (atlas != mappedAtlas)
				mapTexCoords(atlas);
			texture = mappedTexCoords != null ? atlas.getTexture() : null;
		}
		super.render(gl);
	}

	private void mapTexCoords(TextureAtlas atlas) {
		float[] in = mesh.texCoords, out = new float[in.length];
		String name = null;
		TextureAtlas.SubtextureInfo info = null;
		for (int i = 0; i < out.length; i += 2) {
			String vertexName = getTextureName(i / 2);
			if (info == null || !vertexName.equals(name)) {
				name = vertexName;
				info = atlas.getInfoForSprite(name);
				// A sub-texture the atlas lacks (a brick kept across a theme change): drawn untextured
				if (info == null) {
					mappedTexCoords = null;
					mappedAtlas = atlas;
					return;
				}
			}
			out[i] = info.texMinX + in[i] * (info.texMaxX - info.texMinX);
			out[i + 1] = info.texMinY + in[i + 1] * (info.texMaxY - info.texMinY);
		}
		mappedTexCoords = Model.Mesh.buffer(out);
		mappedAtlas = atlas;
	}

	protected void doRender(GL10 gl) {
		mesh.draw(gl, texture != null ? mappedTexCoords : mesh.texCoordBuffer);
	}
}
