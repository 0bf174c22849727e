/*
 * Animates one piece of a shattered brick for a quarter of a second. The debris number chooses
 * both the model file and a row of INITIAL_OFFSETS. That row sets the piece's starting offset as a
 * fraction of the brick's size, and also the outward direction of its velocity. Each frame, update
 * applies gravity, moves and spins the piece, halves its opacity in the second half of its life,
 * and removes it from the parent once its lifespan is over.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.util.Random;

public class BrickDebris3D extends AtlasModel
{
	public BrickDebris3D(int debrisNumber, AtlasObjectGroup atlasGroup, String textureName, Brick brick)
	{
		// This convenience constructor takes the position and size from the brick.
		this(debrisNumber, atlasGroup, textureName, brick.getX(), brick.getY(), brick.getZ(), brick.getWidth(), brick.getHeight(), brick.getDepth());
	}
	
	public BrickDebris3D(int debrisNumber, AtlasObjectGroup atlasGroup, String textureName, float x, float y, float z, float width, float height, float depth)
	{
		// debrisNumber must be from 0 to DEBRIS_TYPES - 1, because it picks both the model file
		// and the offset row.
		super("broken_brick_" + debrisNumber + ".cmdl", atlasGroup, textureName);

		// Offsets scale with the brick's size. For debris 1 with width 2, x starts at x - 0.5009.
		this.x = INITIAL_OFFSETS[debrisNumber * 3] * width + x;
		this.y = INITIAL_OFFSETS[debrisNumber * 3 + 1] * height + y;
		this.z = INITIAL_OFFSETS[debrisNumber * 3 + 2] * depth + z;
		setPosition(this.x, this.y, this.z);
		float scale = 0.75f;
		setScale(scale * width, scale * height, scale * depth);

		// Pieces fly outward along their offset direction. For debris 1, vx is -0.25045 * 14,
		// about -3.51, plus a random amount in [-3, 3).
		vx = INITIAL_OFFSETS[debrisNumber * 3] * BRICK_SPEED + (Random.sharedRandom.nextFloat() - 0.5f) * RANDOM_SPEED_FACTOR;
		vy = INITIAL_OFFSETS[debrisNumber * 3 + 1] * BRICK_SPEED + (Random.sharedRandom.nextFloat() - 0.5f) * RANDOM_SPEED_FACTOR;
		vz = INITIAL_OFFSETS[debrisNumber * 3 + 2] * BRICK_SPEED + (Random.sharedRandom.nextFloat() - 0.5f) * RANDOM_SPEED_FACTOR;

		rx = Random.sharedRandom.nextFloat();
		ry = Random.sharedRandom.nextFloat();
		rz = Random.sharedRandom.nextFloat();
		// The random spin axis is normalized to unit length. Its components are non-negative, so
		// the axis always points into the positive octant.
		float mag = 1.0f / (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
		rx *= mag;
		ry *= mag;
		rz *= mag;

		rotationSpeed = (Random.sharedRandom.nextFloat() - 0.5f) * ROTATION_SPEED;
	}

	@Override
	public boolean needsUpdates()
	{
		return true;
	}

	@Override
	public void update(float elapsedTime)
	{
		timeAlive += elapsedTime;
		// With LIFESPAN 0.25, the piece is fully opaque for the first 0.125 s, shown at 0.5 after
		// that, and removed after 0.25 s.
		if (timeAlive > LIFESPAN)
			removeFromParent();
		else
		{
			float proportionLeft = (float) (1 - timeAlive / LIFESPAN);
			float opacity;
			if (proportionLeft > 0.5f)
				opacity = 1.0f;
			else
				opacity = 0.5f;
			setOpacity(opacity);

			vy += GRAVITY * elapsedTime;
			x += vx * elapsedTime;
			y += vy * elapsedTime;
			z += vz * elapsedTime;
			setPosition(x, y, z);
			rotateRad(rotationSpeed * elapsedTime, rx, ry, rz);
		}
	}

	private static final float LIFESPAN = 0.25f;
	private static final float GRAVITY = -10.0f;
	private static final float BRICK_SPEED = 14.0f;
	private static final float RANDOM_SPEED_FACTOR = 6.0f;
	private static final float ROTATION_SPEED = 8.0f;

	private static final float[] INITIAL_OFFSETS = {
		0.04965f, 0.04715f, 0.00000f,
		-0.25045f, -0.25000f, -0.25000f,
		-0.24955f, -0.25000f, 0.25000f,
		0.25045f, -0.25000f, -0.25000f,
		0.25045f, -0.29240f, 0.25000f,
		0.25045f, 0.25000f, -0.25000f,
		0.25045f, 0.27055f, 0.25000f,
		-0.25045f, 0.25000f, -0.23415f,
		-0.24955f, 0.25000f, 0.25000f};
	/**
	 * This value is 9, one type for each three-value row of offsets.
	 */
	public static final int DEBRIS_TYPES = INITIAL_OFFSETS.length / 3;

	private float timeAlive;
	private float x, y, z;
	private float vx, vy, vz;
	private float rx, ry, rz;
	private float rotationSpeed;
}
