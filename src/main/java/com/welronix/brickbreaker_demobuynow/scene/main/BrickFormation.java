/*
 * Builds a group of textured cubes from a boolean grid, one cube per true cell, that slides at
 * constant velocity within its own z plane. The owner calls setVelocity and setLimit after
 * construction. Each update then moves the group and removes it from its parent once it passes a
 * limit.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.objects.AtlasObjectGroup;

import java.util.Vector;

public class BrickFormation extends AtlasObjectGroup {
	private static final TextureAtlas BRICK_FORMATION_ATLAS;
	private static final int BRICK_WIDTH = 8;
	private static final int BRICK_HEIGHT = 6;
	private static final int BRICK_DEPTH = 6;

	static {
		BRICK_FORMATION_ATLAS = new TextureAtlas(makeBrickVector(), 4);
	}

	private float vx;
	private float vy;
	private float depth;
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	private int width;
	private int height;

	private static Vector makeBrickVector() {
		Vector v = new Vector();
		v.addElement("menu_brick.png");
		return v;
	}

	public BrickFormation() {
		this(new boolean[][] {{true}}, 0);
	}

	public BrickFormation(boolean[][] locations, float depth) {
		super(BRICK_FORMATION_ATLAS, 8195);

		this.depth = depth;
		height = locations.length;
		// Width comes from row 0, so the grid must be non-empty and rectangular; a 5 by 3 grid
		// spans 40 by 18 units through getWidth and getHeight.
		width = locations[0].length;

		for (int y = 0; y < locations.length; y++) {
			for (int x = 0; x < locations[y].length; x++) {
				if (locations[y][x]) {
					boolean down = y > 0 && locations[y - 1][x];
					boolean up = y < locations.length - 1 && locations[y + 1][x];
					boolean left = x > 0 && locations[y][x - 1];
					boolean right = x + 1 < locations[y].length && locations[y][x + 1];
					addBrick(x, y, down, up, left, right);
				}
			}
		}
	}

	public float getDepth() {
		return depth;
	}

	public float getWidth() {
		return width * BRICK_WIDTH;
	}

	public float getHeight() {
		return height * BRICK_HEIGHT;
	}

	// the first neighbour flag is treated as the lower neighbour when choosing the faces
	private void addBrick(int x, int y, boolean down, boolean up, boolean left, boolean right) {
		// Each side flag is true only where no neighbouring cell holds a brick; cell (x, y) is
		// centered at ((x + 0.5) * 8, (y + 0.5) * 6), which makes the group's origin its
		// lower-left corner.
		PartialCube pc = new PartialCube(this, "menu_brick.png", !right, !left, !up, !down);
		pc.setPosition((x + 0.5f) * BRICK_WIDTH, (y + 0.5f) * BRICK_HEIGHT, BRICK_DEPTH * 0.5f);
		pc.setScale(BRICK_WIDTH, BRICK_HEIGHT, BRICK_DEPTH);
	}

	public void setVelocity(float vx, float vy) {
		this.vx = vx;
		this.vy = vy;
	}

	public void setLimit(float minX, float maxX, float minY, float maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public boolean needsUpdates() {
		return true;
	}

	/**
	 * The limits start at zero, so without setLimit any movement removes the group; the test uses
	 * the new position, which is still set afterward.
	 */
	public void update(float dt) {
		float x = this.getX() + vx * dt;
		float y = this.getY() + vy * dt;
		if (x < minX || x > maxX || y < minY || y > maxY) {
			removeFromParent();
		}
		setPosition(x, y, depth);
	}

}
