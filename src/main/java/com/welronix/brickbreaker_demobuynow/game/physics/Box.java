/*
 * Models a solid rectangular box as a rigid body stored by its half-extents, deriving from them
 * its bounding radius, diagonal inertia tensor and eight object-space corners. Collision queries
 * work in the box's own frame: a sphere is tested by clamping its center to the box, while another
 * box is rejected if either box's eight corners all fall beyond one face of the other, before the
 * inherited intersection search runs. The class also clips segments to the box, measures signed
 * distances along a direction to its faces, snaps its orientation for resting and derives a
 * world-space bounding range. Every instance shares one static scratch vector, and each box lends
 * its scratch corner array to other boxes during tests.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Box extends PointSampledPhysicsObject implements LineClipper {
	/**
	 * Twelve index pairs into the corner array; each pair differs in exactly one coordinate sign,
	 * so each pair names one box edge, e.g. (0,1) runs along z and (1,5) along x.
	 */
	private static int[] BOX_EDGES = new int[24];

	static {
		BOX_EDGES[0] = 0;
		BOX_EDGES[1] = 1;
		BOX_EDGES[2] = 1;
		BOX_EDGES[3] = 5;
		BOX_EDGES[4] = 5;
		BOX_EDGES[5] = 4;
		BOX_EDGES[6] = 4;
		BOX_EDGES[7] = 0;
		BOX_EDGES[8] = 0;
		BOX_EDGES[9] = 2;
		BOX_EDGES[10] = 1;
		BOX_EDGES[11] = 3;
		BOX_EDGES[12] = 4;
		BOX_EDGES[13] = 6;
		BOX_EDGES[14] = 5;
		BOX_EDGES[15] = 7;
		BOX_EDGES[16] = 2;
		BOX_EDGES[17] = 3;
		BOX_EDGES[18] = 3;
		BOX_EDGES[19] = 7;
		BOX_EDGES[20] = 7;
		BOX_EDGES[21] = 6;
		BOX_EDGES[22] = 6;
		BOX_EDGES[23] = 2;
	}

	/**
	 * Corner i has x negated when bit 4 of i is set, y when bit 2 is set and z when bit 1 is set,
	 * so corner 0 is (+,+,+) and corner 7 is (-,-,-).
	 */
	private Vector3D[] myVertices = new Vector3D[8];
	/**
	 * Output buffer for transformed corners; another box's separatingAxisTest writes this box's
	 * corners here, and recalculateExtremes overwrites it too.
	 */
	private Vector3D[] myScratch = new Vector3D[8];
	private Vector3D[] myEdgeScratch = new Vector3D[26];

	private Matrix3x3 momentOfInertia;

	private Matrix3x3 momentOfInertiaInverse;

	/**
	 * Half of width, height and depth, so the box spans -sizex..sizex and so on in its own frame.
	 */
	protected float sizex, sizey, sizez;

	// radius is half the diagonal of the box
	private float radius;

	/**
	 * The inverse matrix must exist before reinitialize, because recalculateProperties writes into
	 * its entries rather than replacing it; the corner array is filled there too.
	 */
	public Box(float width, float height, float depth, float theMass) {
		for (int i = 0; i < 24; i++) {
			myEdgeScratch[i] = new Vector3D();
		}
		for (int i = 0; i < 8; i++) {
			myScratch[i] = new Vector3D();
		}
		momentOfInertia = new Matrix3x3();
		momentOfInertiaInverse = new Matrix3x3();
		reinitialize(width, height, depth, theMass);
	}

	public Box() {
		this(1, 1, 1, 1);
	}

	public Box(float width, float height, float depth) {
		this(width, height, depth, 1);
	}

	/**
	 * Stores half-extents, so a width of 4 gives sizex 2, then rebuilds everything derived from
	 * size and mass.
	 */
	public void reinitialize(float width, float height, float depth, float theMass) {
		mass = theMass;
		sizex = width / 2;
		sizey = height / 2;
		sizez = depth / 2;
		recalculateProperties();
	}

	private void recalculateProperties() {
		float width = sizex * 2;
		float height = sizey * 2;
		float depth = sizez * 2;
		radius = (float) Math.sqrt(sizex * sizex + sizey * sizey + sizez * sizez);
		momentOfInertia = new Matrix3x3();
		// Solid-cuboid inertia with 1/12 as the factor: mass 12 and height = depth = 1 give m[0] =
		// 12/12 * (1 + 1) = 2.
		momentOfInertia.m[0] = (mass * 0.083333336f * (height * height + depth * depth));
		momentOfInertia.m[4] = (mass * 0.083333336f * (width * width + depth * depth));
		momentOfInertia.m[8] = (mass * 0.083333336f * (width * width + height * height));
		// Only diagonal entries are inverted; a zero mass, or two zero dimensions on one axis,
		// makes that entry zero, and float division then stores Infinity.
		momentOfInertiaInverse.m[0] = 1 / momentOfInertia.m[0];
		momentOfInertiaInverse.m[4] = 1 / momentOfInertia.m[4];
		momentOfInertiaInverse.m[8] = 1 / momentOfInertia.m[8];
		// Corners are rebuilt from the new half-extents so that collision sampling follows any
		// size change.
		myVertices[0] = new Vector3D(sizex, sizey, sizez);
		myVertices[1] = new Vector3D(sizex, sizey, -sizez);
		myVertices[2] = new Vector3D(sizex, -sizey, sizez);
		myVertices[3] = new Vector3D(sizex, -sizey, -sizez);
		myVertices[4] = new Vector3D(-sizex, sizey, sizez);
		myVertices[5] = new Vector3D(-sizex, sizey, -sizez);
		myVertices[6] = new Vector3D(-sizex, -sizey, sizez);
		myVertices[7] = new Vector3D(-sizex, -sizey, -sizez);
	}

	/**
	 * For a sphere, the closest box point is written into storage in object space, then moved to
	 * world space; a null return means the sphere's center lies at least its radius away. Other
	 * shapes use the inherited logic.
	 */
	public Vector3D getPointOfContactWith(PhysicsObject other, Vector3D storage) {
		if (other instanceof Sphere) {
			if (getDistanceToPoint(other.currentState.position, storage) < other.getRadius()) {
				getObjectToWorldTransform().transform(storage);
				return storage;
			} else
				return null;
		}
		return super.getPointOfContactWith(other, storage);
	}

	/**
	 * Spheres reuse the contact test; boxes must pass separation checks in both directions before
	 * the intersection point is searched, and any other shape reports no intersection.
	 */
	public boolean doesIntersect(PhysicsObject other, Vector3D where) {
		if (other instanceof Sphere)
			return getPointOfContactWith(other, where) != null;
		if (other instanceof Box) {
			Box otherBox = (Box) other;
			// Expresses the other box's corners in this box's frame so they can be compared with
			// this box's half-extents.
			transformToMe.setTransformObjectToObject(other, this);
			if (!separatingAxisTest(transformToMe, otherBox.getSamplePointsForCollision(), otherBox
					.getScratchVertices()))
				return false;
			// The reverse test uses the other box's faces, catching separations that this box's
			// faces alone miss.
			transformToSecond.setTransformObjectToObject(this, other);
			if (!otherBox.separatingAxisTest(transformToSecond, getSamplePointsForCollision(), getScratchVertices()))
				return false;
			return findPointOfIntersection(otherBox, where, false);
		}
		return false;
	}

	/**
	 * Returns false, meaning separated, when all eight transformed points lie beyond the same
	 * face; e.g. with sizex 1, x values all above 1 prove no overlap. Only the three face axes of
	 * this box are tried.
	 */
	private boolean separatingAxisTest(AffineTransform transformation, Vector3D[] points, Vector3D[] transformed) {
		boolean allOnOneSide;
		for (int i = 0; i < 8; i++) {
			transformation.transform(points[i], transformed[i]);
		}
		allOnOneSide = true;
		// Point 0 picks which face to test per axis; if it lies inside the slab, that axis cannot
		// separate and is skipped.
		if (transformed[0].x > sizex) {
			for (int i = 1; i < 8; i++)
				if (transformed[i].x <= sizex) {
					allOnOneSide = false;
					break;
				}
			if (allOnOneSide)
				return false;
		} else if (transformed[0].x < -sizex) {
			for (int i = 1; i < 8; i++)
				if (transformed[i].x >= -sizex) {
					allOnOneSide = false;
					break;
				}
			if (allOnOneSide)
				return false;
		}
		allOnOneSide = true;
		if (transformed[0].y > sizey) {
			for (int i = 1; i < 8; i++)
				if (transformed[i].y <= sizey) {
					allOnOneSide = false;
					break;
				}
			if (allOnOneSide)
				return false;
		} else if (transformed[0].y < -sizey) {
			for (int i = 1; i < 8; i++)
				if (transformed[i].y >= -sizey) {
					allOnOneSide = false;
					break;
				}
			if (allOnOneSide)
				return false;
		}
		allOnOneSide = true;
		if (transformed[0].z > sizez) {
			for (int i = 1; i < 8; i++)
				if (transformed[i].z <= sizez) {
					allOnOneSide = false;
					break;
				}
			if (allOnOneSide)
				return false;
		} else if (transformed[0].z < -sizez) {
			for (int i = 1; i < 8; i++)
				if (transformed[i].z >= -sizez) {
					allOnOneSide = false;
					break;
				}
			if (allOnOneSide)
				return false;
		}
		return true;
	}

	public void fillInIntersectionPoint(PhysicsObject other, Vector3D where) {
	}

	/**
	 * Static, so every Box shares it; the distance and plane methods overwrite it on each call.
	 */
	private static Vector3D sphereCenter = new Vector3D();

	public float getDistanceToPoint(Vector3D point) {
		return getDistanceToPoint(point, null);
	}

	/**
	 * Clamps the point's object-space coordinates into the box; with half-extents 1, the point
	 * (3,0.5,0) clamps to (1,0.5,0) at distance 2, and points inside give 0.
	 */
	public float getDistanceToPoint(Vector3D point, Vector3D closestPoint) {
		getWorldToObjectTransform().transform(point, sphereCenter);
		float nearestx;
		if (sphereCenter.x < -sizex)
			nearestx = -sizex;
		else if (sphereCenter.x > sizex)
			nearestx = sizex;
		else
			nearestx = sphereCenter.x;
		float nearesty;
		if (sphereCenter.y < -sizey)
			nearesty = -sizey;
		else if (sphereCenter.y > sizey)
			nearesty = sizey;
		else
			nearesty = sphereCenter.y;
		float nearestz;
		if (sphereCenter.z < -sizez)
			nearestz = -sizez;
		else if (sphereCenter.z > sizez)
			nearestz = sizez;
		else
			nearestz = sphereCenter.z;
		// The closest point is left in object-space coordinates; callers needing world space must
		// transform it.
		if (closestPoint != null) {
			closestPoint.x = nearestx;
			closestPoint.y = nearesty;
			closestPoint.z = nearestz;
		}
		float dx = nearestx - sphereCenter.x;
		float dy = nearesty - sphereCenter.y;
		float dz = nearestz - sphereCenter.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Signed distance to the surface: negative depth to the nearest face when inside, otherwise
	 * the outside distance. With half-extents 1, (0.8,0,0.1) gives gaps 0.2, 1 and 0.9, so -0.2.
	 */
	public float getDistanceToEdge(Vector3D point) {
		getWorldToObjectTransform().transform(point, sphereCenter);
		float distance;
		if (containsPoint(sphereCenter)) {
			float dx, dy, dz;
			if (sphereCenter.x > 0)
				dx = sizex - sphereCenter.x;
			else
				dx = sphereCenter.x + sizex;
			if (sphereCenter.y > 0)
				dy = sizey - sphereCenter.y;
			else
				dy = sphereCenter.y + sizey;
			if (sphereCenter.z > 0)
				dz = sizez - sphereCenter.z;
			else
				dz = sphereCenter.z + sizez;
			// Ties favor x, then y, then z.
			if (dx <= dz && dx <= dy)
				distance = -dx;
			else if (dy <= dx && dy <= dz)
				distance = -dy;
			else
				distance = -dz;
		} else
			distance = getDistanceToPoint(point, null);
		return distance;
	}

	protected Vector3D[] getSamplePointsForCollision() {
		return myVertices;
	}

	protected Vector3D[] getScratchVertices() {
		return myScratch;
	}

	protected Vector3D[] getScratchEdgeVertexArray() {
		return myEdgeScratch;
	}

	protected int[] getEdges() {
		return BOX_EDGES;
	}

	/**
	 * Clips the segment inputs, taken in object space, to the box, writing the result to p1 and
	 * p2. With half-extents 1, (-3,0,0)-(3,0,0) has dx 6; p2 moves by (1-3)/6 = -1/3 of it to
	 * (1,0,0), p1 by 1/3 to (-1,0,0), and true is returned.
	 */
	public boolean clipLine(Vector3D inPoint1, Vector3D inPoint2, Vector3D p1, Vector3D p2) {
		p1.setFrom(inPoint1);
		p2.setFrom(inPoint2);
		// Both ends beyond the same face means the segment cannot meet the box.
		if (p1.x > sizex && p2.x > sizex)
			return false;
		if (p1.x < -sizex && p2.x < -sizex)
			return false;
		if (p1.y > sizey && p2.y > sizey)
			return false;
		if (p1.y < -sizey && p2.y < -sizey)
			return false;
		if (p1.z > sizez && p2.z > sizez)
			return false;
		if (p1.z < -sizez && p2.z < -sizez)
			return false;

		// The direction is taken once from the unclipped ends, so every clip slides a point along
		// the same line.
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;
		float dz = p2.z - p1.z;

		if (dx != 0) {
			if (p1.x > sizex) {
				performClip(p1, p1.x, sizex, dx, dx, dy, dz);
			} else if (p2.x > sizex) {
				performClip(p2, p2.x, sizex, dx, dx, dy, dz);
			}
			if (p1.x < -sizex) {
				performClip(p1, p1.x, -sizex, dx, dx, dy, dz);
			} else if (p2.x < -sizex) {
				performClip(p2, p2.x, -sizex, dx, dx, dy, dz);
			}
		}

		if (dy != 0) {
			if (p1.y > sizey) {
				performClip(p1, p1.y, sizey, dy, dx, dy, dz);
			} else if (p2.y > sizey) {
				performClip(p2, p2.y, sizey, dy, dx, dy, dz);
			}
			if (p1.y < -sizey) {
				performClip(p1, p1.y, -sizey, dy, dx, dy, dz);
			} else if (p2.y < -sizey) {
				performClip(p2, p2.y, -sizey, dy, dx, dy, dz);
			}
		}

		if (dz != 0) {
			if (p1.z > sizez) {
				performClip(p1, p1.z, sizez, dz, dx, dy, dz);
			} else if (p2.z > sizez) {
				performClip(p2, p2.z, sizez, dz, dx, dy, dz);
			}
			if (p1.z < -sizez) {
				performClip(p1, p1.z, -sizez, dz, dx, dy, dz);
			} else if (p2.z < -sizez) {
				performClip(p2, p2.z, -sizez, dz, dx, dy, dz);
			}
		}

		// A segment that passes the early rejects yet misses the box leaves an end outside after
		// clipping, so this returns false for it.
		return containsPoint(p1) && containsPoint(p2);
	}

	/**
	 * Moves the point along (dx,dy,dz) by the fraction that brings the chosen coordinate from
	 * value to desiredValue.
	 */
	private void performClip(Vector3D point, float value, float desiredValue, float changeInAdjustDirection, float dx,
			float dy, float dz) {
		float adjust = (desiredValue - value) / changeInAdjustDirection;
		point.x += adjust * dx;
		point.y += adjust * dy;
		point.z += adjust * dz;
	}

	/**
	 * Walks from position along direction in object space, computing for each axis the parameter t
	 * at which the -size and +size planes are reached, and returns the signed length of
	 * direction*t for the chosen plane, or NEGATIVE_INFINITY when no plane qualifies.
	 */
	public float getDistanceToFirstBoxPlane(Vector3D position, Vector3D direction) {
		AffineTransform transform = getWorldToObjectTransform();
		transform.transformNoTranslate(direction, sphereCenter);
		float dx = sphereCenter.x;
		float dy = sphereCenter.y;
		float dz = sphereCenter.z;
		transform.transform(position, sphereCenter);
		boolean inX, inY, inZ;
		if (sphereCenter.x <= sizex && sphereCenter.x >= -sizex)
			inX = true;
		else
			inX = false;
		if (sphereCenter.y <= sizey && sphereCenter.y >= -sizey)
			inY = true;
		else
			inY = false;
		if (sphereCenter.z <= sizez && sphereCenter.z >= -sizez)
			inZ = true;
		else
			inZ = false;

		float minXDist, maxXDist;
		// A component under 0.01 counts as parallel: outside that slab no plane is reached, inside
		// the axis places no limit.
		if (Math.abs(dx) < .01) {
			if (!inX)
				return Float.NEGATIVE_INFINITY;
			minXDist = Float.NEGATIVE_INFINITY;
			maxXDist = Float.POSITIVE_INFINITY;
		} else {
			minXDist = (-sizex - sphereCenter.x) / dx;
			maxXDist = (sizex - sphereCenter.x) / dx;
		}

		float minYDist, maxYDist;
		if (Math.abs(dy) < .01) {
			if (!inY)
				return Float.NEGATIVE_INFINITY;
			minYDist = Float.NEGATIVE_INFINITY;
			maxYDist = Float.POSITIVE_INFINITY;
		} else {
			minYDist = (-sizey - sphereCenter.y) / dy;
			maxYDist = (sizey - sphereCenter.y) / dy;
		}

		float minZDist, maxZDist;
		if (Math.abs(dz) < .01) {
			if (!inZ)
				return Float.NEGATIVE_INFINITY;
			minZDist = Float.NEGATIVE_INFINITY;
			maxZDist = Float.POSITIVE_INFINITY;
		} else {
			minZDist = (-sizez - sphereCenter.z) / dz;
			maxZDist = (sizez - sphereCenter.z) / dz;
		}

		float enterX, exitX, enterY, exitY, enterZ, exitZ;
		// Inside a slab, enter is the smaller t and exit the larger; outside, exit is the plane
		// with the smaller |t|.
		if (inX && minXDist < maxXDist || !inX && Math.abs(minXDist) > Math.abs(maxXDist)) {
			enterX = minXDist;
			exitX = maxXDist;
		} else {
			enterX = maxXDist;
			exitX = minXDist;
		}
		if (inY && minYDist < maxYDist || !inY && Math.abs(minYDist) > Math.abs(maxYDist)) {
			enterY = minYDist;
			exitY = maxYDist;
		} else {
			enterY = maxYDist;
			exitY = minYDist;
		}
		if (inZ && minZDist < maxZDist || !inZ && Math.abs(minZDist) > Math.abs(maxZDist)) {
			enterZ = minZDist;
			exitZ = maxZDist;
		} else {
			enterZ = maxZDist;
			exitZ = minZDist;
		}

		// Chooses the exit with the smallest magnitude; from the center of a unit box moving along
		// +x, exitX is 1 while y and z stay infinite, so bestExit is 1.
		float bestExit = exitX;
		float bestAbsExit = Math.abs(exitX);
		float absExitY = Math.abs(exitY);
		if (bestAbsExit > absExitY) {
			bestExit = exitY;
			bestAbsExit = absExitY;
		}
		if (bestAbsExit > Math.abs(exitZ)) {
			bestExit = exitZ;
		}

		// bestExit must lie between each axis's two parameters, in either order, or no face is
		// reached there.
		if (enterX < exitX) {
			if (bestExit < enterX || bestExit > exitX)
				return Float.NEGATIVE_INFINITY;
		} else if (bestExit > enterX || bestExit < exitX)
			return Float.NEGATIVE_INFINITY;

		if (enterY < exitY) {
			if (bestExit < enterY || bestExit > exitY)
				return Float.NEGATIVE_INFINITY;
		} else if (bestExit > enterY || bestExit < exitY)
			return Float.NEGATIVE_INFINITY;

		if (enterZ < exitZ) {
			if (bestExit < enterZ || bestExit > exitZ)
				return Float.NEGATIVE_INFINITY;
		} else if (bestExit > enterZ || bestExit < exitZ)
			return Float.NEGATIVE_INFINITY;

		// Scales the object-space direction by bestExit so the result keeps that t's sign.
		dx *= bestExit;
		dy *= bestExit;
		dz *= bestExit;
		float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		return bestExit < 0 ? -distance : distance;
	}

	/**
	 * Returns the radius of a bounding sphere for this box
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * Inclusive test in object space, so points on a face count as inside.
	 */
	public boolean containsPoint(Vector3D point) {
		return Math.abs(point.x) <= sizex && Math.abs(point.y) <= sizey && Math.abs(point.z) <= sizez;
	}

	/**
	 * Picks the axis whose face is nearest the point and returns its unit normal signed by the
	 * point's coordinate; with half-extents 1, (0.95,0.2,-0.5) gives gaps 0.05, 0.8 and 0.5, so
	 * (1,0,0). Ties go to the later axis.
	 */
	public void getNormalAtPoint(Vector3D point, Vector3D result) {
		float dx = Math.abs(Math.abs(point.x) - sizex);
		float dy = Math.abs(Math.abs(point.y) - sizey);
		float dz = Math.abs(Math.abs(point.z) - sizez);
		if (dx < dy) {
			result.y = 0;
			if (dx < dz) {
				result.z = 0;
				result.x = point.x >= 0 ? 1 : -1;
			} else {
				result.x = 0;
				result.z = point.z >= 0 ? 1 : -1;
			}
		} else {
			result.x = 0;
			if (dy < dz) {
				result.z = 0;
				result.y = point.y >= 0 ? 1 : -1;
			} else {
				result.y = 0;
				result.z = point.z >= 0 ? 1 : -1;
			}
		}
	}

	/**
	 * Scores 2 for each coordinate within 0.01 of its face plane and 1 for each outside its slab,
	 * so (1,1,0) on a unit box scores 4 and is an edge, while (1,0,0) scores 2.
	 */
	public boolean hasEdgeAtPoint(Vector3D p) {
		int count = (Math.abs(Math.abs(p.x) - sizex) < .01f ? 2 : 0)
				+ (Math.abs(Math.abs(p.y) - sizey) < .01f ? 2 : 0)
				+ (Math.abs(Math.abs(p.z) - sizez) < .01f ? 2 : 0)
				+ (p.x > sizex || p.x < -sizex ? 1 : 0) + (p.y > sizey || p.y < -sizey ? 1 : 0)
				+ (p.z > sizez || p.z < -sizez ? 1 : 0);
		return count >= 3;
	}

	/**
	 * Finds which of m[3], m[4] and m[5] has the largest magnitude, keeps only that entry in that
	 * group, and zeroes the same column in the other two groups.
	 */
	public void snapToRestingOrientation() {
		int biggestYColumn;
		float absYX = Math.abs(currentState.orientation.m[3]);
		float absYY = Math.abs(currentState.orientation.m[4]);
		float absYZ = Math.abs(currentState.orientation.m[5]);
		if (absYX > absYY && absYX > absYZ)
			biggestYColumn = 0;
		else if (absYY > absYZ)
			biggestYColumn = 1;
		else
			biggestYColumn = 2;
		for (int i = 0; i < 3; i++) {
			if (i == biggestYColumn) {
				currentState.orientation.m[i] = 0;
				currentState.orientation.m[i + 6] = 0;
			} else
				currentState.orientation.m[i + 3] = 0;
		}
		// Re-orthogonalizes after the zeroing, then drops angular momentum about x and z so only
		// spin about y remains.
		currentState.orientation.orthogonalize();
		currentState.angularMomentum.x = 0;
		currentState.angularMomentum.z = 0;
		currentState.recalculateAngularVelocity();
	}

	public Matrix3x3 getMomentOfInertia() {
		return momentOfInertia;
	}

	public Matrix3x3 getMomentOfInertiaInverse() {
		return momentOfInertiaInverse;
	}

	public float getWidth() {
		return sizex * 2;
	}

	public float getHeight() {
		return sizey * 2;
	}

	public float getDepth() {
		return sizez * 2;
	}

	/**
	 * Rotates the corners without translation to find their extent, then adds the position once to
	 * give the world-space range.
	 */
	public void recalculateExtremes() {
		AffineTransform transform = getObjectToWorldTransform();
		transform.transformNoTranslate(myVertices[0], myScratch[0]);
		minX = maxX = myScratch[0].x;
		minY = maxY = myScratch[0].y;
		minZ = maxZ = myScratch[0].z;
		for (int i = 1; i < 8; i++) {
			transform.transformNoTranslate(myVertices[i], myScratch[i]);
			if (myScratch[i].x < minX)
				minX = myScratch[i].x;
			else if (myScratch[i].x > maxX)
				maxX = myScratch[i].x;
			if (myScratch[i].y < minY)
				minY = myScratch[i].y;
			else if (myScratch[i].y > maxY)
				maxY = myScratch[i].y;
			if (myScratch[i].z < minZ)
				minZ = myScratch[i].z;
			else if (myScratch[i].z > maxZ)
				maxZ = myScratch[i].z;
		}
		minX += currentState.position.x;
		maxX += currentState.position.x;
		minY += currentState.position.y;
		maxY += currentState.position.y;
		minZ += currentState.position.z;
		maxZ += currentState.position.z;
	}

	/**
	 * Only half-extents are written here; other state is saved by the superclass.
	 */
	public void saveState(PLStateSaver saver) {
		super.saveState(saver);
		saver.set("sizex", sizex);
		saver.set("sizey", sizey);
		saver.set("sizez", sizez);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		sizex = loader.getFloat("sizex");
		sizey = loader.getFloat("sizey");
		sizez = loader.getFloat("sizez");
		// Radius, inertia and corners derive from the loaded sizes and the current mass, so they
		// are rebuilt after loading.
		recalculateProperties();
	}

}
