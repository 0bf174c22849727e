/*
 * Models one laser beam from an emitter point toward a target; on each update it finds the first
 * thing the beam strikes and damages or pushes it. The search first walks the brick grid cell by
 * cell toward negative z, starting just inside its front face, and falls back to the wall the beam
 * leaves through. It then tests balls and other shapes, keeping whichever hit has the greater z.
 * Setters supply the emitter and target, getters expose the resulting hit point and normal, and
 * the static vectors are scratch space shared by every instance that hold nothing between calls.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.AffineTransform;
import com.welronix.brickbreaker_demobuynow.game.physics.LineClipper;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class LaserBeam implements PLSavable {
	private static final float DAMAGE_PER_SECOND = 25;
	private Combo combo;
	private Game game;
		private float startX;
		private float startY;
		private float startZ;
		private float targetX;
		private float targetY;
		private float targetZ;
		private float hitX;
		private float hitY;
		private float hitZ;
		private float partialDamage;
		/**
		 * Result of the latest search, kept together with the hit point and hitNormal.
		 */
		private PhysicsObject hitObject;
		private Vector3D hitNormal = new Vector3D();
	
		
		private static final float MIN_X = -8;	// start of bricks, sort of level bounds
		private static final float MAX_X = 8;
		private static final float MIN_Y = -6;
		private static final float MAX_Y = 6;
		private static final float MIN_Z = -16;
		/**
		 * Nudge past a cell boundary so the next grid lookup lands in the neighbouring cell rather
		 * than the one just left.
		 */
		private static final float ALPHA = 0.01f;
		private static final Vector3D tempVector = new Vector3D();
		private static final Vector3D start = new Vector3D();
		private static final Vector3D direction = new Vector3D();
		private static final Vector3D point = new Vector3D();
		private static final Vector3D temp2 = new Vector3D();
		private static final Vector3D temp3 = new Vector3D();
		private static final Vector3D temp4 = new Vector3D();
	
	public LaserBeam() {
	}
	
	public LaserBeam(Game game, Combo combo) {
		this.combo = combo;
		this.game = game;
	}

	public void setTarget(float x, float y, float z) {
		targetX = x;
		targetY = y;
		targetZ = z;
	}
	
	public void setEmitterPoint(float x, float y, float z) {
		startX = x;
		startY = y;
		startZ = z;
	}
	
	public float getStartX() {
		return startX;
	}
	
	public float getStartY() {
		return startY;
	}
	
	public float getStartZ() {
		return startZ;
	}
	
	public float getHitX() {
		return hitX;
	}
	
	public float getHitY() {
		return hitY;
	}
	
	public float getHitZ() {
		return hitZ;
	}
	
	public void update(float timeStep) {
		findHitObject();
		// Fractional damage carries over: at 1/60 s steps each frame adds about 0.417, so the
		// totals 0.417, 0.833 and 1.25 release 1 point on the third frame and keep 0.25.
		partialDamage += DAMAGE_PER_SECOND * timeStep;
		int intDamage = (int)partialDamage;
		if (intDamage > 0) {
			partialDamage -= intDamage;
			if (hitObject instanceof Brick) {
				PhysicsBrick brick = (PhysicsBrick)hitObject;
				// Checked before damage is applied, so the 10 bonus points go to the combo only
				// when this damage breaks the brick.
				if (brick.willBreak(intDamage))
					combo.addPoints(10);
				brick.damage(intDamage, combo);
			} else if (hitObject instanceof Ball) {
				// Push the ball away
				hitObject.currentState.velocity.z -= 4 * timeStep;
				// Ball speed is capped at MAX_SPEED.
				if (hitObject.currentState.velocity.getSquaredMagnitude() > Ball.MAX_SPEED * Ball.MAX_SPEED)
					hitObject.currentState.velocity.setMagnitude(Ball.MAX_SPEED);
			}
		}
	}
	
	private void findHitObject() {
		traceBricks();
		checkBalls();
	}
	
	private void traceBricks() {
		// dx and dy are the change in x and y per unit of z, so any z on the beam maps to its x
		// and y.
		float dz = startZ - targetZ;
		float oneOverDZ = 1/dz;
		float dx = (startX - targetX)*oneOverDZ;
		float dy = (startY - targetY)*oneOverDZ;
		Level level = game.getLevel();
		int width = level.getWidth();
		int height = level.getHeight();
		int depth = level.getDepth();

		float brickWidth = (MAX_X - MIN_X)/width;
		float brickHeight = (MAX_Y - MIN_Y)/height;
		// The grid spans x from -8 to 8, y from -6 to 6 and z from -16 to -3, split into the
		// level's cells.
		float brickDepth = 13.0f/depth;

		float minX = MIN_X;
		float minY = MIN_Y;
		float minZ = MIN_Z;
		
		PhysicsSimulator simulator = game.getRoom().getPhysicsSimulator();
		
		// Starts 0.01 inside the grid's front face at -3.
		float z = -3.01f;
		float zChange = z - startZ;
		float y = dy * zChange + startY;
		float x = dx * zChange + startX;
		
		while (z > minZ && x > minX && x < MAX_X && y < MAX_Y && y > minY) {
			// Adding one cell before truncating and subtracting one after maps points just below
			// the minimum to -1 instead of 0; with 8 columns of width 2, x = -3 gives (5 + 2) / 2
			// = 3.5, so column 2.
			int gridX = (int)((x - minX + brickWidth) / brickWidth) - 1;
			int gridY = (int)((y - minY + brickHeight) / brickHeight) - 1;
			int gridZ = (int)((z - minZ + brickDepth) / brickDepth) - 1;
			
			PhysicsObject hitObject = simulator.getGridObjectAtGridPosition(gridX, gridY, gridZ);
			if (hitObject != null) {
				this.hitObject = hitObject;
				hitX = x;
				hitY = y;
				hitZ = z;
				tempVector.set(x, y, z);
				hitObject.getWorldToObjectTransform().transform(tempVector);
				hitObject.getNormalAtPoint(tempVector, hitNormal);
				hitObject.getObjectToWorldTransform().transformNoTranslate(hitNormal);
				break;
			} else {
				// As z falls, the beam crosses the cell's lower z face; for x, a positive dx means
				// x falls as z falls, so the low edge comes next, and y works the same way.
				float zNextZ = gridZ * brickDepth + minZ - ALPHA;
				float xNextZ;
				if (dx > 0) {
					float nextX = gridX * brickWidth - ALPHA + minX;
					xNextZ = (nextX - x)/dx + z; 
				} else {
					float nextX = (gridX + 1) * brickWidth + ALPHA + minX;
					xNextZ = (nextX - x)/dx + z; 
				}
				float yNextZ;
				if (dy > 0) {
					float nextY = gridY * brickHeight - ALPHA + minY;
					yNextZ = (nextY - y)/dy + z; 
				} else {
					float nextY = (gridY + 1) * brickHeight + ALPHA + minY;
					yNextZ = (nextY - y)/dy + z; 
				}
				// The largest of the three candidate z values is the nearest boundary, since the
				// walk moves toward smaller z.
				if (zNextZ > xNextZ) {
					if (zNextZ > yNextZ) {
						z = zNextZ;
					} else {
						z = yNextZ;
					}
				} else {
					if (xNextZ > yNextZ) {
						z = xNextZ;
					} else {
						z = yNextZ;
					}
				}
				zChange = z - startZ;
				y = dy * zChange + startY;
				x = dx * zChange + startX;
			}
		}
		// Checks run in this order, so a beam that leaves through a corner is credited to the
		// first matching wall.
		if (z <= minZ) {
			this.hitObject = game.getRoom().getBackWall();
			hitZ = minZ;
			hitY = y;
			hitX = x;
			hitNormal.set(0, 0, 1);
		} else if (x >= MAX_X) {
			this.hitObject = game.getRoom().getRightWall();
			hitX = MAX_X;
			hitY = y;
			hitZ = z;
			hitNormal.set(-1, 0, 0);
		} else if (x <= MIN_X) {
			this.hitObject = game.getRoom().getLeftWall();
			hitX = MIN_X;
			hitY = y;
			hitZ = z;
			hitNormal.set(1, 0, 0);
		} else if (y <= MIN_Y) {
			this.hitObject = game.getRoom().getBottomWall();
			hitX = x;
			hitY = MIN_Y;
			hitZ = z;
			hitNormal.set(0, 1, 0);
		} else if (y >= MAX_Y) {
			this.hitObject = game.getRoom().getTopWall();
			hitX = x;
			hitY = MAX_Y;
			hitZ = z;
			hitNormal.set(0, -1, 0);
		}
	}
	
	private void checkBalls() {
		start.set(startX, startY, startZ);
		direction.set(targetX, targetY, targetZ);
		direction.subtract(start);
		direction.normalize();
		PhysicsSimulator simulator = game.getRoom().getPhysicsSimulator();
		// Skip walls, specials, items and paddles
		Vector objects = simulator.getObjects();
		int count = objects.size();
		for (int i = 0; i < count; i++) {
			PhysicsObject obj = (PhysicsObject)objects.elementAt(i);
			if (obj instanceof Wall || obj instanceof Special || obj instanceof Item || obj instanceof Paddle) 
				continue;
			point.setFrom(obj.currentState.position);
			point.subtract(start);
			float r = obj.getRadius();
			// Solves |w * direction - point| = r for the distance w along the unit direction, so a
			// is 1; a negative det means the line misses the object's radius, which also screens
			// LineClipper shapes before the clip.
			float a = direction.dot(direction);
			float b = -2 * direction.dot(point);
			float c = point.dot(point) - r*r;
			float det = b*b - 4*a*c;
			if (det >= 0) {
				if (obj instanceof Sphere) {
					// We might have hit the sphere
					float oneOver2A = 1 / (2 * a);
					float sqrtDetOver2A = (float)Math.sqrt(det) * oneOver2A;
					float minusBOver2A = -b * oneOver2A;
					float w1 = (minusBOver2A + sqrtDetOver2A);
					float w2 = (minusBOver2A - sqrtDetOver2A);
					float w, wz;
					float w1z = w1 * direction.z;
					float w2z = w2 * direction.z;
					// Keeps the crossing with larger z, the first one reached by a beam heading
					// toward negative z.
					if (w1z > w2z) {
						w = w1;
						wz = w1z + start.z;
					} else {
						w = w2;
						wz = w2z + start.z;
					}
					//see if these points are the latest yet
					if (wz > hitZ) {
						hitX = start.x + w*direction.x;
						hitY = start.y + w*direction.y;
						hitZ = wz;
						hitObject = obj;
						point.set(hitX, hitY, hitZ);
						obj.getWorldToObjectTransform().transform(point);
						obj.getNormalAtPoint(point, hitNormal);
						obj.getObjectToWorldTransform().transformNoTranslate(hitNormal);
					}
				} else if (obj instanceof LineClipper) {
					point.setFrom(start);
					temp2.setFrom(direction);
					// Builds a 32-unit segment along the beam and clips it in object space; temp3
					// and temp4 receive the clipped ends.
					temp2.scale(32);
					temp2.add(start);
					AffineTransform toObject = obj.getWorldToObjectTransform();
					toObject.transform(point);
					toObject.transform(temp2);
					if (((LineClipper)obj).clipLine(point, temp2, temp3, temp4)) {
						AffineTransform toWorld = obj.getObjectToWorldTransform();
						toWorld.transform(temp3, point);
						toWorld.transform(temp4, temp2);
						// Keeps the end with larger z and moves its object-space point into temp3,
						// which getNormalAtPoint needs.
						if (temp2.z > point.z) {
							point.setFrom(temp2);
							temp3.setFrom(temp4);
						}
						if (point.z > hitZ) {
							hitX = point.x;
							hitY = point.y;
							hitZ = point.z;
							hitObject = obj;
							obj.getNormalAtPoint(temp3, hitNormal);
							toWorld.transformNoTranslate(hitNormal);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Start, target, hit point, normal and partial damage are not saved.
	 */
	public void saveState(PLStateSaver saver) {
		saver.set("game", game);
		saver.set("combo", combo);
	}

	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		game = (Game)loader.getObject("game", true);
		combo = (Combo)loader.getObject("combo", true);
	}

	public void getHitNormal(Vector3D out) {
		out.setFrom(hitNormal);
	}

	public void setHitNormal(float x, float y, float z) {
		hitNormal.x = x;
		hitNormal.y = y;
		hitNormal.z = z;
	}

	public void setHitPoint(float x, float y, float z) {
		hitX = x;
		hitY = y;
		hitZ = z;
	}

	public void getStart(Vector3D out) {
		out.x = startX;
		out.y = startY;
		out.z = startZ;
	}

	public void getHit(Vector3D out) {
		out.x = hitX;
		out.y = hitY;
		out.z = hitZ;
	}
}
