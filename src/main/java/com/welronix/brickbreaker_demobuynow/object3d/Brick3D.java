package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.ui.objects.AtlasObject;
import com.welronix.ui.objects.AtlasObjectGroup;

/**
 * Scene node for a brick: a box of the brick's size at its position, drawn in its colour with its
 * front, top, bottom, left and right faces (no back face) from the brick atlas. A face whose
 * texture is null is left out. Each face shows its texture repeated getTexScaleX/Y/Z times along
 * the brick's x, y and z edges, as separate tiles because atlas textures cannot wrap. The textures
 * follow the brick's HP stage and, for switch bricks, its selected state.
 */
public abstract class Brick3D extends AtlasObject implements Brick.Listener {
	/**
	 * Per face, in the order of the brick's texture arrays (front, top, bottom, left, right): the
	 * corner where the texture's top-left lies and the edges along which u and v grow, in half
	 * sizes; then the axes (0 x, 1 y, 2 z) whose repeat counts tile u and v. Each face is seen
	 * from outside with v growing downward, so its outward normal is v cross u.
	 */
	private static final int[][] FACES = new int[][] {
			{ -1, 1, 1, 2, 0, 0, 0, -2, 0, 0, 1 },
			{ -1, 1, -1, 2, 0, 0, 0, 0, 2, 0, 2 },
			{ -1, -1, 1, 2, 0, 0, 0, 0, -2, 0, 2 },
			{ -1, 1, -1, 0, 0, 2, 0, -2, 0, 2, 1 },
			{ 1, 1, 1, 0, 0, -2, 0, -2, 0, 2, 1 } };

	protected Brick brick;
	protected Room3D room3D;
	/**
	 * How far a fade between hidden and shown has got; subclasses drive it. Starts at 0.
	 */
	protected float visiblePercent;
	/**
	 * The left face's texture, for debris.
	 */
	protected String leftTexture;
	/**
	 * The face (index into the texture arrays) of each vertex.
	 */
	private byte[] vertexFaces;
	private String[] textures;

	public Brick3D(Brick brick, Room3D room3D, AtlasObjectGroup group) {
		this(brick, room3D, group, new Geometry(brick));
	}

	private Brick3D(Brick brick, Room3D room3D, AtlasObjectGroup group, Geometry geometry) {
		super(group, geometry.textures[0], geometry.vertices, null, null, geometry.texCoords, geometry.indices);
		this.brick = brick;
		this.room3D = room3D;
		vertexFaces = geometry.vertexFaces;
		setPosition(brick.getX(), brick.getY(), brick.getZ());
		setColor(brick.getRed(), brick.getGreen(), brick.getBlue(), brick.getAlpha());
		updateTextures();
		brick.addListener(this);
	}

	public float getVisiblePercent() {
		return visiblePercent;
	}

	protected String getTextureName(int vertex) {
		return faceTexture(vertexFaces[vertex]);
	}

	/**
	 * A one-entry array covers every face; a face without a texture of its own shows the first.
	 */
	private String faceTexture(int face) {
		String name = textures[textures.length == 1 ? 0 : face];
		return name != null ? name : textures[0];
	}

	/**
	 * Takes the texture set for the brick's HP and selected state.
	 */
	private void updateTextures() {
		textures = textureSet(brick);
		leftTexture = faceTexture(3);
		setTexture(textures[0]);
	}

	private static String[] textureSet(Brick brick) {
		return brick.isSelected() ? brick.getSelectedTextures(brick.getHP()) : brick.getTextures(brick.getHP());
	}

	public void damaged(Brick brick) {
		updateTextures();
	}

	public void stateChanged(Brick brick) {
		updateTextures();
	}

	public void broken(Brick brick) {
		removeFromParent();
	}

	/**
	 * The brick left the level. It stays a listener: the brick calls its listeners from a loop
	 * that does not expect the list to shrink.
	 */
	public void removed(Brick brick) {
		removeFromParent();
	}

	/**
	 * Moves the node to the group its fade starts in and lets the subclass run the fade.
	 */
	public void visibilityChanged(Brick brick) {
		removeFromParent();
		room3D.readdBrick(this, brick);
		setNeedsUpdates(true);
	}

	/**
	 * The vertex arrays for a brick, centred on the origin.
	 */
	private static class Geometry {
		String[] textures;
		float[] vertices;
		float[] texCoords;
		short[] indices;
		byte[] vertexFaces;

		Geometry(Brick brick) {
			textures = textureSet(brick);
			float[] half = new float[] { brick.getWidth() / 2, brick.getHeight() / 2, brick.getDepth() / 2 };
			int[] repeats = new int[] { Math.max(1, brick.getTexScaleX()), Math.max(1, brick.getTexScaleY()),
					Math.max(1, brick.getTexScaleZ()) };
			int tiles = 0;
			for (int f = 0; f < 5; f++)
				if (hasFace(f))
					tiles += repeats[FACES[f][9]] * repeats[FACES[f][10]];
			vertices = new float[tiles * 12];
			texCoords = new float[tiles * 8];
			indices = new short[tiles * 6];
			vertexFaces = new byte[tiles * 4];
			int tile = 0;
			for (int f = 0; f < 5; f++) {
				if (!hasFace(f))
					continue;
				int[] face = FACES[f];
				int nu = repeats[face[9]], nv = repeats[face[10]];
				for (int i = 0; i < nu; i++) {
					for (int j = 0; j < nv; j++, tile++) {
						// Corners top-left, bottom-left, top-right, bottom-right of the tile.
						for (int c = 0; c < 4; c++) {
							float u = (float) (i + c / 2) / nu, v = (float) (j + c % 2) / nv;
							int vertex = tile * 4 + c;
							for (int axis = 0; axis < 3; axis++)
								vertices[vertex * 3 + axis] = half[axis] * (face[axis] + u * face[3 + axis] + v * face[6 + axis]);
							texCoords[vertex * 2] = c / 2;
							texCoords[vertex * 2 + 1] = c % 2;
							vertexFaces[vertex] = (byte) f;
						}
						short first = (short) (tile * 4);
						indices[tile * 6] = first;
						indices[tile * 6 + 1] = indices[tile * 6 + 4] = (short) (first + 1);
						indices[tile * 6 + 2] = indices[tile * 6 + 3] = (short) (first + 2);
						indices[tile * 6 + 5] = (short) (first + 3);
					}
				}
			}
		}

		private boolean hasFace(int face) {
			return textures.length == 1 || textures[face] != null;
		}
	}
}
