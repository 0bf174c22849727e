/*
 * Models an immovable solid cylinder for collision queries: contact points against spheres and
 * boxes, point distances, line clipping, surface normals and a world-space bounding box. Queries
 * map world positions into the local frame with getWorldToObjectTransform, do the geometry there,
 * and map a returned world point back with getObjectToWorldTransform. The contact, distance and
 * bounds methods share the scratch vector sphereCenter, so calls to them must not nest or run
 * concurrently.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Local space puts the axis on y, the caps at y = ±height and the circular cross-section in xz;
 * clipLine, containsPoint, getNormalAtPoint and movePointToEdge use their points as given, so
 * those points must already be in this space.
 */
public class FixedCylinder extends PhysicsObject implements LineClipper {
	/**
	 * height holds half the full height, the distance from the centre to each cap; maxExtent is
	 * the distance from the centre to a cap rim.
	 */
	private float radius, height, maxExtent;
	private Matrix3x3 momentOfInertia;
	private Matrix3x3 momentOfInertiaInverse;
	
	public FixedCylinder() {
		this(1, 1);
		hasInfiniteMass = true;
	}
	
	/**
	 * Inertia entries carry no mass factor: m[4] = r²/2 is about the y axis, and m[0] and m[8] use
	 * the full height h. For r = 1 and h = 1 the diagonal is 1/3, 1/2, 1/3, the inverse diagonal
	 * is 3, 2, 3, and maxExtent is sqrt(1.25) ≈ 1.118.
	 */
	public FixedCylinder(float r, float h) {
		super();
		radius = r;
		height = h/2;
		hasInfiniteMass = true;
		maxExtent = (float)Math.sqrt(radius*radius + height*height);
		momentOfInertia = new Matrix3x3();
		momentOfInertia.m[0] = (3*r*r+h*h)/12;
		momentOfInertia.m[4] = r*r/2;
		momentOfInertia.m[8] = momentOfInertia.m[0];
		momentOfInertiaInverse = new Matrix3x3();
		momentOfInertiaInverse.m[0] = 1/momentOfInertia.m[0];
		momentOfInertiaInverse.m[4] = 1/momentOfInertia.m[4];
		momentOfInertiaInverse.m[8] = 1/momentOfInertia.m[8];
	}
	
	/**
	 * Rebuilds the world bounds and then marks currentState's cached transformations invalid.
	 */
	public void moved() {
		recalculateExtremes();
		currentState.invalidateTransformations();
	}
	
	@Override
	public boolean isFixed() {
		return true;
	}
	
	/**
	 * Scratch transform from a Box's local frame into this cylinder's, refilled on each box query.
	 */
	protected AffineTransform transformToMe = new AffineTransform();

	private Vector3D sphereCenter = new Vector3D();
	@Override
	public Vector3D getPointOfContactWith(PhysicsObject other, Vector3D storage) {
		Vector3D contactPoint = null;
		if (other instanceof Sphere) {
			getWorldToObjectTransform().transform(other.currentState.position, sphereCenter);
			float otherRadius = other.getRadius();
			// Centre beyond a cap: clamp y to that cap and pull xz onto the cap disk to get the
			// nearest surface point, then compare squared distances. With radius 1, height 0.5 and
			// a sphere of radius 1.2 at local (2, 1, 0), the point becomes (1, 0.5, 0), d2 = 1.25
			// < 1.44, so there is contact.
			if (sphereCenter.y > height || sphereCenter.y < -height) {
				float cx = sphereCenter.x, cy;
				float cz = sphereCenter.z;
				if (sphereCenter.y > height)
					cy = height;
				else
					cy = -height;
				float raxz = cx*cx + cz*cz;
				if (raxz > radius*radius) {
					raxz = radius/(float)Math.sqrt(raxz);
					cx *= raxz;
					cz *= raxz;
				}
				float rx = (cx-sphereCenter.x);
				float ry = (cy-sphereCenter.y);
				float rz = (cz-sphereCenter.z);
				float d2 = rx*rx + ry*ry + rz*rz;
				if (d2 < otherRadius*otherRadius) {
					storage.set(cx, cy, cz);
					getObjectToWorldTransform().transform(storage);
					contactPoint = storage;
				}
			}
			else {
				// the sphere's center lies within the cylinder's height range
				
				float raxz = sphereCenter.x*sphereCenter.x + sphereCenter.z*sphereCenter.z;
				float maxDistance = radius+otherRadius;
				// Squared xz distance is compared with (radius + sphere radius)²; the contact lies
				// on the side wall at the sphere's height, in the direction of its centre.
				if (raxz <= maxDistance*maxDistance) {
					// now find the nearest point on the cylinder's side
					storage.setFrom(sphereCenter);
					storage.y = 0;
					storage.normalize();
					storage.scale(radius);
					storage.y = sphereCenter.y;
					getObjectToWorldTransform().transform(storage);
					contactPoint = storage;
				}
			}
		} else if (other instanceof Box) {
			// Only the eight corners (±sizex, ±sizey, ±sizez) of the box are tested, in a fixed
			// order; the first one inside the cylinder is pushed onto the surface and returned in
			// world space.
			Box b = (Box)other;
			transformToMe.setTransformObjectToObject(other, this);
			float bx = b.sizex;
			float by = b.sizey;
			float bz = b.sizez;
			transformToMe.transform(bx, by, bz, storage);
			if (containsPoint(storage)) {
				contactPoint = movePointToEdge(storage);
				getObjectToWorldTransform().transform(contactPoint);
			} else {
				transformToMe.transform(bx, by, -bz, storage);
				if (containsPoint(storage)) {
					contactPoint = movePointToEdge(storage);
					getObjectToWorldTransform().transform(contactPoint);
				} else {
					transformToMe.transform(bx, -by, bz, storage);
					if (containsPoint(storage)) {
						contactPoint = movePointToEdge(storage);
						getObjectToWorldTransform().transform(contactPoint);
					} else {
						transformToMe.transform(bx, -by, -bz, storage);
						if (containsPoint(storage)) {
							contactPoint = movePointToEdge(storage);
							getObjectToWorldTransform().transform(contactPoint);
						} else {
							transformToMe.transform(-bx, by, bz, storage);
							if (containsPoint(storage)) {
								contactPoint = movePointToEdge(storage);
								getObjectToWorldTransform().transform(contactPoint);
							} else {
								transformToMe.transform(-bx, by, -bz, storage);
								if (containsPoint(storage)) {
									contactPoint = movePointToEdge(storage);
									getObjectToWorldTransform().transform(contactPoint);
								} else {
									transformToMe.transform(-bx, -by, bz, storage);
									if (containsPoint(storage)) {
										contactPoint = movePointToEdge(storage);
										getObjectToWorldTransform().transform(contactPoint);
									} else {
										transformToMe.transform(-bx, -by, -bz, storage);
										if (containsPoint(storage)) {
											contactPoint = movePointToEdge(storage);
											getObjectToWorldTransform().transform(contactPoint);
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			throw new UnsupportedOperationException("This kind of interaction is not supported.");
		}
		
		return contactPoint;
	}
	
	/**
	 * Moves p in place onto the surface. Beyond a cap it clamps to the cap disk; within the height
	 * range it always goes radially to the side wall, so local (0.5, 0.2, 0) with radius 1 becomes
	 * (1, 0.2, 0) even when a cap is nearer.
	 */
	private Vector3D movePointToEdge(Vector3D p) {
		float r2 = p.x*p.x + p.z*p.z;
		if (p.y > height || p.y < -height) {
			if (p.y > height)
				p.y = height;
			else
				p.y = -height;
			if (r2 > radius*radius) {
				float r = radius/(float)Math.sqrt(r2);
				p.x *= r;
				p.z *= r;
			}
		} else {
			float r = radius/(float)Math.sqrt(r2);
			p.x *= r;
			p.z *= r;
		}
		return p;
	}
	
	@Override
	public float getDistanceToPoint(Vector3D p) {
		return getDistanceToPoint(p, null);
	}
	
	/**
	 * Beyond a cap the result is the true distance to the clamped cap point; within the height
	 * range it is radial distance minus radius, negative inside (local (0.5, 0, 0) with radius 1
	 * gives -0.5) and blind to the caps. closestPointOut stays in local space.
	 */
	public float getDistanceToPoint(Vector3D p, Vector3D closestPointOut) {
		getWorldToObjectTransform().transform(p, sphereCenter);
		float result;
		if (sphereCenter.y > height || sphereCenter.y < -height) {
			float cx = sphereCenter.x, cy;
			float cz = sphereCenter.z;
			if (sphereCenter.y > height)
				cy = height;
			else
				cy = -height;
			float raxz = cx*cx + cz*cz;
			if (raxz > radius*radius) {
				raxz = radius/(float)Math.sqrt(raxz);
				cx *= raxz;
				cz *= raxz;
			}
			float rx = (cx-sphereCenter.x);
			float ry = (cy-sphereCenter.y);
			float rz = (cz-sphereCenter.z);
			if (closestPointOut != null) {
				closestPointOut.set(cx, cy, cz);
			}
			result = (float)Math.sqrt(rx*rx + ry*ry + rz*rz);
		}
		else {
			// the point lies within the cylinder's height range
			
			result = (float)Math.sqrt(sphereCenter.x*sphereCenter.x + sphereCenter.z*sphereCenter.z) - radius;
			if (closestPointOut != null) {
				// now find the nearest point on the cylinder's side
				closestPointOut.setFrom(sphereCenter);
				closestPointOut.y = 0;
				closestPointOut.normalize();
				closestPointOut.scale(radius);
				closestPointOut.y = sphereCenter.y;
			}
		}
		return result;
	}
	
	@Override
	public boolean clipLine(Vector3D l1, Vector3D l2, Vector3D resultA, Vector3D resultB) {
		float dx = l1.x - l2.x, dy = l1.y - l2.y, dz = l1.z - l2.z;
		float r2 = radius*radius;
		int numPoints = 0;
		if (dy != 0) {
			// With height 0.5 and radius 1, l1 = (0, 2, 0) and l2 = (0, -2, 0) give dy = 4, alpha
			// = -0.375 hits (0, 0.5, 0), then alpha = -0.625 hits (0, -0.5, 0), so the method
			// returns early.
			float alpha = (height - l1.y) / dy;
			float x = dx*alpha + l1.x, z = dz*alpha + l1.z;
			if (x*x + z*z < r2) {
				resultA.set(x, height, z);
				numPoints++;
			}
			alpha = (-height - l1.y) / dy;
			x = dx*alpha + l1.x;
			z = dz*alpha + l1.z;
			if (x*x + z*z < r2) {
				(numPoints == 0 ? resultA : resultB).set(x, -height, z);
				numPoints++;
			}
		}
		if (numPoints == 2)
			return true;
		
		// intersect the line with the infinite cylinder side by solving the quadratic in the xz plane
		float ox = l1.x;
		float oz = l1.z;
		float c = ox*ox + oz*oz - r2;
	    float b = 2*(dx*ox + dz*oz);
	    float a = dx*dx + dz*dz;
	    float d = b*b - 4*a*c;
	    // Roots are t = (-b ± sqrt(d)) / 2a. For l1 = (2, 0, 0), l2 = (-2, 0, 0) and radius 1: a =
	    // 16, b = 16, c = 3, d = 64, so t = -0.25 and -0.75, giving (1, 0, 0) and (-1, 0, 0).
	    if (d >= 0) {
	        d = (float) Math.sqrt(d);
	        float i = 1/(2*a);
	        float j = -b*i;
	        d *= i;
	        i = j + d;
	        j = j - d;
	        float y = dy*i + l1.y;
	        if (y <= height && y >= -height) {
				float x = dx*i + l1.x, z = dz*i + l1.z;
				(numPoints == 0 ? resultA : resultB).set(x, y, z);
				numPoints++;
	        }
	        y = dy*j + l1.y;
	        if (y <= height && y >= -height) {
				float x = dx*j + l1.x, z = dz*j + l1.z;
				(numPoints == 0 ? resultA : resultB).set(x, y, z);
				numPoints++;
	        }
	    }
	    return numPoints > 1;
	}
	
	@Override
	public float getRadius() {
		return maxExtent;
	}
	
	public float getCylinderRadius() {
		return radius;
	}
	
	@Override
	public boolean containsPoint(Vector3D p) {
		if (Math.abs(p.y)>height)
			return false;
		return p.x*p.x + p.z*p.z <= radius*radius;
	}
	
	@Override
	public void getNormalAtPoint(Vector3D pointOnSurface, Vector3D normalOut) {
		float ty = Math.abs(Math.abs(pointOnSurface.y)-height);
		float tr = Math.abs((float)Math.sqrt(pointOnSurface.x*pointOnSurface.x + pointOnSurface.z*pointOnSurface.z) - radius);
		if (ty < tr || tr == radius) {
			if (pointOnSurface.y > 0)
				normalOut.set(0,1,0);
			else
				normalOut.set(0,-1,0);
		} else {
			normalOut.x = pointOnSurface.x;
			normalOut.z = pointOnSurface.z;
			normalOut.y = 0;
			normalOut.normalize();
		}
	}
	
	@Override
	public boolean hasEdgeAtPoint(Vector3D pointOnSurface) {
		// A point must be both within .01 of a cap plane and within .0001 of the side in squared
		// radius.
		int score = 0;
		score += Math.abs(Math.abs(pointOnSurface.y) - height) < .01f ? 1 : 0;
		score += Math.abs(pointOnSurface.x*pointOnSurface.x + pointOnSurface.z*pointOnSurface.z - radius*radius) < .0001f ? 1 : 0;
		return score >= 2;
	}
	
	@Override
	public Matrix3x3 getMomentOfInertia() {
		return momentOfInertia;
	}

	@Override
	public Matrix3x3 getMomentOfInertiaInverse() {
		return momentOfInertiaInverse;
	}
	
	public float getHeight() {
		return height*2;
	}
	
	@Override
	public boolean doesIntersect(PhysicsObject other, Vector3D intersectionNormal) {
		return getPointOfContactWith(other, intersectionNormal) != null;
	}
	
	@Override
	public void fillInIntersectionPoint(PhysicsObject other, Vector3D intersectionTo) {
	}
	
	@Override
	public void recalculateExtremes() {
		minX = Float.POSITIVE_INFINITY;
		maxX = Float.NEGATIVE_INFINITY;
		minY = Float.POSITIVE_INFINITY;
		maxY = Float.NEGATIVE_INFINITY;
		minZ = Float.POSITIVE_INFINITY;
		maxZ = Float.NEGATIVE_INFINITY;
		AffineTransform transform = this.getObjectToWorldTransform();
		sphereCenter.set(radius, -height, 0);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(-radius, -height, 0);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(-radius, height, 0);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(radius, height, 0);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(0, -height, radius);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(0, -height, -radius);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(0, height, -radius);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
		sphereCenter.set(0, height, radius);
		transform.transform(sphereCenter);
		if (sphereCenter.x < minX)
			minX = sphereCenter.x;
		if (sphereCenter.x > maxX)
			maxX = sphereCenter.x;
		if (sphereCenter.y < minY)
			minY = sphereCenter.y;
		if (sphereCenter.y > maxY)
			maxY = sphereCenter.y;
		if (sphereCenter.z < minZ)
			minZ = sphereCenter.z;
		if (sphereCenter.z > maxZ)
			maxZ = sphereCenter.z;
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		// Bounds depend on the restored pose, so they are rebuilt only after the superclass has
		// loaded it.
		super.initWithStateLoader(loader);
		recalculateExtremes();
	}
}
