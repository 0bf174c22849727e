/*
 * Defines what the rest of the game reads from a brick: its position and size, hit points, colour,
 * special flags, per-face textures for each hit-point stage and texture scaling. Listeners
 * registered with addListener receive callbacks as the brick is hit, damaged, broken, removed or
 * changes state or visibility.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;

public interface Brick
{
	/**
	 * Callbacks a brick sends; hit also passes the contact position and the ball that struck it.
	 */
	public interface Listener
	{
		public void damaged(Brick brick);
		public void broken(Brick brick);
		public void hit(Brick brick, Vector3D position, PhysicsObject ball);
		public void removed(Brick brick);
		public void stateChanged(Brick brick);
		public void visibilityChanged(Brick me);
	}

	public void addListener(Listener listener);
	public float getX();
	public float getY();
	public float getZ();

	public float getWidth();
	public float getHeight();
	public float getDepth();
	
	public boolean isIndestructible();
	public int getHP();
	
	public float getRed();
	public float getGreen();
	public float getBlue();
	public float getAlpha();

	public boolean isExploding();
	public boolean isTreasure();

	public boolean isInvisible();

	/**
	 * The hp argument picks the texture stage for that many hit points; the returned array holds
	 * one texture per face.
	 */
	public String[] getTextures(int hp);
	/**
	 * Takes the same hp argument and returns the same per-face layout as getTextures, for the
	 * selected look.
	 */
	public String[] getSelectedTextures(int hp);

	public int getTexScaleX();
	public int getTexScaleY();
	public int getTexScaleZ();

	public void removeListener(Listener listener);
	public boolean isSelected();
}
