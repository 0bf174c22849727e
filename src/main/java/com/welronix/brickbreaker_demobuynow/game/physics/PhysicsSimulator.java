/*
 * Runs a rigid-body step over a list of physics objects plus a uniform 3D grid of fixed boxes.
 * update advances each non-fixed object by the time step. It then tests each moving object against
 * the grid boxes in the cells its bounds touch and against later list entries, and sends each
 * overlapping pair to collide. collide rewinds the pair to the contact time, applies an impulse
 * along a contact normal and replays the rest of the step. It then hands its scratch vectors to
 * teleportObjectsApart to undo leftover overlap. Adds and removals made during update are queued
 * and applied once the collision pass ends.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Set;

import java.util.Vector;

public class PhysicsSimulator implements PLSavable
{
    /**
     * Static, so every simulator shares them, and loading any saved simulator overwrites them for
     * all.
     */
    public static Vector3D	gravityDirection			= new Vector3D(0, 0, 1);
    public static float		accelerationDueToGravity	= 4;

    /**
     * Holds fixed objects first, at indices below fixedObjectCount, then non-fixed axis-aligned
     * boxes, then everything else. addObject keeps this order by inserting at fixedObjectCount,
     * and update relies on it to skip fixed objects.
     */
    private Vector			objects						= new Vector();
    /**
     * Objects queued by removeObject while update runs; applied after the collision pass.
     */
    private Vector			removedObjects				= new Vector();
    /**
     * Objects queued by addObject while update runs; applied after the queued removals.
     */
    private Vector			addedObjects				= new Vector();
    /**
     * Number of fixed objects at the front of objects; update never advances them and never tests
     * them against one another.
     */
    private int				fixedObjectCount			= 0;
    /**
     * Fixed objects plus non-fixed AxisAlignedBox objects, counted as they enter and leave through
     * addObject and removeObject.
     */
    private int				fixedAndAlignedCount		= 0;
    /**
     * True only during update's collision pass, so adds and removals made while the list is being
     * iterated are queued instead of shifting its indices.
     */
    private boolean			updating					= false;
    /**
     * Grid origin and per-cell size in world units; setGridSize computes each size as span divided
     * by cell count.
     */
    private float			gridOffsetX;
    private float			gridOffsetY;
    private float			gridOffsetZ;
    private float			gridSquareWidth;
    private float			gridSquareHeight;
    private float			gridSquareDepth;
    /**
     * Flat cell array indexed (z * gridHeight + y) * gridWidth + x, each cell holding at most one
     * box, with null meaning empty. For gridWidth 10 and gridHeight 8, cell (3, 2, 1) is at (1 * 8
     * + 2) * 10 + 3 = 103.
     */
    private PhysicsObject	gridObjects[];
    private int				gridWidth;
    private int				gridHeight;
    private int				gridDepth;

    /**
     * Scratch vectors reused by every collision. collide leaves normal, pointOfContact,
     * originalSecondVelocity and pointOfContactInFirstCoordinates set for teleportObjectsApart, so
     * nothing that overwrites them may run between the two.
     */
    private Vector3D		tempVector				= new Vector3D();
    private Vector3D		originalSecondVelocity	= new Vector3D();
    private Vector3D		scaledNormal			= new Vector3D();
    private Vector3D		pointOfContact			= new Vector3D();
    private Vector3D		pointOfContactInFirstCoordinates	= new Vector3D();
    private Vector3D		pointOfContactInSecondCoordinates	= new Vector3D();
    private Vector3D		normalInObjectCoordinates			= new Vector3D();
    private Vector3D		normal							= new Vector3D();
    private Vector3D		relativeVelocity					= new Vector3D();
    
    /**
     * Every pair found overlapping after the advance is resolved immediately, in list order, so an
     * earlier collision can move an object before its later pairs are tested.
     */
    public void update(float dt)
    {
        int count = objects.size();
        updating = true;
        int i;
        PhysicsObject object, objectInner;
        // Starting at fixedObjectCount leaves fixed objects in place; extremes are refreshed here
        // so the bounds tests below see the new positions.
        for (i = fixedObjectCount; i < count; i++)
        {
            object = (PhysicsObject) objects.elementAt(i);            
            object.update(dt);
            object.recalculateExtremes();
        }
        for (i = 0; i < count; i++)
        {
            object = (PhysicsObject) objects.elementAt(i);
            int first;
            // Moving objects are checked against grid boxes, then only against later list entries,
            // so each pair of list objects is tested once.
            if (i >= fixedObjectCount)
            {
                first = i + 1;
                // Cell range covered by the object's bounds, truncated and clamped to the grid; if
                // the object lies wholly past the grid on some axis, start exceeds end and no cell
                // is visited.
                int startX = Math.max((int) ((object.minX - gridOffsetX) / gridSquareWidth),
                                      0);
                int startY = Math.max((int) ((object.minY - gridOffsetY) / gridSquareHeight),
                                      0);
                int startZ = Math.max((int) ((object.minZ - gridOffsetZ) / gridSquareDepth),
                                      0);
                int endX = Math.min((int) ((object.maxX - gridOffsetX) / gridSquareWidth),
                                    gridWidth - 1);
                int endY = Math.min((int) ((object.maxY - gridOffsetY) / gridSquareHeight),
                                    gridHeight - 1);
                int endZ = Math.min((int) ((object.maxZ - gridOffsetZ) / gridSquareDepth),
                                    gridDepth - 1);

                int slicePos = startZ * gridHeight;
                for (int z = startZ; z <= endZ; z++, slicePos += gridHeight)
                {
                    int rowPos = (slicePos + startY) * gridWidth;
                    for (int y = startY; y <= endY; y++, rowPos += gridWidth)
                    {
                        int pos = rowPos + startX;
                        for (int x = startX; x <= endX; x++, pos++)
                        {
                            objectInner = gridObjects[pos];
                            // The checks short-circuit from the cheap bounds test to the exact
                            // test, then either object may veto the contact; doesIntersect writes
                            // pointOfContact for the later steps.
                            if (objectInner != null
                                    && objectInner.mightIntersect(object)
                                    && objectInner.doesIntersect(object, pointOfContact)
                                    && objectInner.shouldCollideWith(object, pointOfContact)
                                    && object.shouldCollideWith(objectInner, pointOfContact))
                            {
                                objectInner.fillInIntersectionPoint(object, pointOfContact);
                                collide(objectInner,
                                        object,
                                        dt,
                                        pointOfContact,
                                        0);
                            }
                        }
                    }
                }
            }
            else
            {
                // Fixed objects are never tested against each other. Each fixed object meets every
                // non-fixed one only here, because a non-fixed object's own loop starts after its
                // index.
                first = fixedObjectCount;
            }

            for (int j = first; j < count; j++)
            {
                objectInner = (PhysicsObject) objects.elementAt(j);
                if (object.mightIntersect(objectInner)
                        && object.doesIntersect(objectInner, pointOfContact)
                        && object.shouldCollideWith(objectInner, pointOfContact)
                        && objectInner.shouldCollideWith(object, pointOfContact))
                {
                    object.fillInIntersectionPoint(objectInner, pointOfContact);
                    collide(object,
                            objectInner,
                            dt,
                            pointOfContact,
                            0);
                }
            }
        }
        // Clearing the flag first makes the removeObject and addObject calls below change objects
        // directly instead of queueing again.
        updating = false;
        count = removedObjects.size();
        for (i = 0; i < count; i += 1)
        {
            removeObject((PhysicsObject) removedObjects.elementAt(i));
        }
        removedObjects.removeAllElements();
        count = addedObjects.size();
        for (i = 0; i < count; i += 1)
        {
            addObject((PhysicsObject) addedObjects.elementAt(i));
        }
        addedObjects.removeAllElements();
    }

    /**
     * Replaces the grid with an empty width × height × depth array, so boxes added earlier must be
     * added again. With startX 0, endX 100 and width 10, each cell is 10 units wide.
     */
    public void setGridSize(int width,
                            int height,
                            int depth,
                            float startX,
                            float endX,
                            float startY,
                            float endY,
                            float startZ,
                            float endZ)
    {
        gridObjects = new PhysicsObject[width * height * depth];
        gridOffsetX = startX;
        gridOffsetY = startY;
        gridOffsetZ = startZ;
        gridSquareWidth = (endX - startX) / width;
        gridWidth = width;
        gridSquareHeight = (endY - startY) / height;
        gridHeight = height;
        gridSquareDepth = (endZ - startZ) / depth;
        gridDepth = depth;
    }

    /**
     * Rounds each bound to the nearest cell edge, so a box claims the cells it covers by about
     * half or more. With 10-wide cells from 0, a box from 24 to 40 gives startX (int)(2.4 + 0.5) =
     * 2 and endX (int)(4.5) - 1 = 3, cells 2 and 3. A box thinner than half a cell claims none,
     * and a later box overwrites shared cells.
     */
    public void addGridObject(FixedBox object)
    {
        int startX = (int) ((object.minX - gridOffsetX) / gridSquareWidth + 0.5f);
        int startY = (int) ((object.minY - gridOffsetY) / gridSquareHeight + 0.5f);
        int startZ = (int) ((object.minZ - gridOffsetZ) / gridSquareDepth + 0.5f);
        int endX = (int) ((object.maxX - gridOffsetX) / gridSquareWidth + 0.5f) - 1;
        int endY = (int) ((object.maxY - gridOffsetY) / gridSquareHeight + 0.5f) - 1;
        int endZ = (int) ((object.maxZ - gridOffsetZ) / gridSquareDepth + 0.5f) - 1;
        // Clamping keeps the loops inside the array for boxes that reach past the grid.
        if (startX < 0)
            startX = 0;
        if (startY < 0)
            startY = 0;
        if (startZ < 0)
            startZ = 0;
        if (endX >= gridWidth)
            endX = gridWidth - 1;
        if (endY >= gridHeight)
            endY = gridHeight - 1;
        if (endZ >= gridDepth)
            endZ = gridDepth - 1;

        int slicePos = startZ * gridHeight;
        for (int z = startZ; z <= endZ; z++, slicePos += gridHeight)
        {
            int rowPos = (slicePos + startY) * gridWidth;
            for (int y = startY; y <= endY; y++, rowPos += gridWidth)
            {
                int pos = rowPos + startX;
                for (int x = startX; x <= endX; x++, pos++)
                {
                    gridObjects[pos] = object;
                }
            }
        }
    }

    /**
     * Clears exactly the cells addGridObject would fill for the same bounds, so the box's extremes
     * must be unchanged since it was added. The cells are set to null whatever they currently
     * hold.
     */
    public void removeGridObject(FixedBox object)
    {
        int startX = (int) ((object.minX - gridOffsetX) / gridSquareWidth + 0.5f);
        int startY = (int) ((object.minY - gridOffsetY) / gridSquareHeight + 0.5f);
        int startZ = (int) ((object.minZ - gridOffsetZ) / gridSquareDepth + 0.5f);
        int endX = (int) ((object.maxX - gridOffsetX) / gridSquareWidth + 0.5f) - 1;
        int endY = (int) ((object.maxY - gridOffsetY) / gridSquareHeight + 0.5f) - 1;
        int endZ = (int) ((object.maxZ - gridOffsetZ) / gridSquareDepth + 0.5f) - 1;
        if (startX < 0)
            startX = 0;
        if (startY < 0)
            startY = 0;
        if (startZ < 0)
            startZ = 0;
        if (endX >= gridWidth)
            endX = gridWidth - 1;
        if (endY >= gridHeight)
            endY = gridHeight - 1;
        if (endZ >= gridDepth)
            endZ = gridDepth - 1;

        int slicePos = startZ * gridHeight;
        for (int z = startZ; z <= endZ; z++, slicePos += gridHeight)
        {
            int rowPos = (slicePos + startY) * gridWidth;
            for (int y = startY; y <= endY; y++, rowPos += gridWidth)
            {
                int pos = rowPos + startX;
                for (int x = startX; x <= endX; x++, pos++)
                {
                    gridObjects[pos] = null;
                }
            }
        }
    }

    /**
     * Adding one cell before truncating and subtracting it after makes the cast act as floor for
     * points up to one cell below the origin. With offset 0 and width 10, x = -3 gives (int)(0.7)
     * - 1 = -1 and returns null, where a plain cast would give cell 0.
     */
    public PhysicsObject getGridObject(float x,
                                       float y,
                                       float z)
    {
        int i = (int) ((x - gridOffsetX + gridSquareWidth) / gridSquareWidth) - 1;
        int j = (int) ((y - gridOffsetY + gridSquareHeight) / gridSquareHeight) - 1;
        int k = (int) ((z - gridOffsetZ + gridSquareDepth) / gridSquareDepth) - 1;
        if (i < 0 || j < 0 || k < 0 || i >= gridWidth || j >= gridHeight || k >= gridDepth)
        {
            return null;
        }
        return gridObjects[(gridHeight * k + j) * gridWidth + i];
    }

    /**
     * Same lookup by cell indices, returning null outside the grid.
     */
    public PhysicsObject getGridObjectAtGridPosition(int i,
                                                     int j,
                                                     int k)
    {
        if (i < 0 || j < 0 || k < 0 || i >= gridWidth || j >= gridHeight || k >= gridDepth)
        {
            return null;
        }
        return gridObjects[(gridHeight * k + j) * gridWidth + i];
    }

    /**
     * Outside update, fixed objects go to the end of the fixed block and get their extremes now,
     * since update never recalculates them. Axis-aligned boxes go to the start of the non-fixed
     * block, and others are appended. During update, adding an object queued for removal only
     * cancels that removal; otherwise the add is queued.
     */
    public void addObject(PhysicsObject object)
    {
        if (!updating)
        {
            if (object.isFixed())
            {
                objects.insertElementAt(object, fixedObjectCount);
                object.recalculateExtremes();
                fixedObjectCount += 1;
                fixedAndAlignedCount += 1;
            }
            else if (object instanceof AxisAlignedBox)
            {
                objects.insertElementAt(object, fixedObjectCount);
                fixedAndAlignedCount += 1;
            }
            else
            {
                objects.addElement(object);
            }
        }
        else if (removedObjects.contains(object))
        {
            removedObjects.removeElement(object);
        }
        else
        {
            addedObjects.addElement(object);
        }
    }

    /**
     * Counts change only when the object was actually in the list, judged by isFixed and its type
     * at removal time. During update, a pending add is dropped and the removal is queued anyway;
     * that removal is later a no-op for an object that never entered the list.
     */
    public void removeObject(PhysicsObject object)
    {
        if (!updating)
        {
            if (objects.removeElement(object))
            {
                if (object.isFixed())
                {
                    fixedObjectCount -= 1;
                    fixedAndAlignedCount -= 1;
                }
                else if (object instanceof AxisAlignedBox)
                {
                    fixedAndAlignedCount -= 1;
                }
            }
        }
        else
        {
            if (addedObjects.contains(object))
            {
                addedObjects.removeElement(object);
            }
            removedObjects.addElement(object);
        }
    }

    /**
     * Objects queued for removal already count as gone, while queued additions do not count yet.
     */
    public boolean isObjectInSimulation(PhysicsObject object)
    {
        return objects.contains(object) && !removedObjects.contains(object);
    }

    /**
     * Resolves one contact between two objects found overlapping after the full step. It calls
     * update with negative deltas to rewind both objects and positive ones to replay them.
     */
    private void collide(PhysicsObject first,
                         PhysicsObject second,
                         float dt,
                         Vector3D where,
                         int recursionDepth)
    {
        // Neither velocity could change, and the impulse denominator below would be zero.
        if (first.hasInfiniteMass && second.hasInfiniteMass)
        {
            return;
        }

        int iterationCount = 0;
        // the objects have already been advanced by the full time step
        float lastTime = dt;
        float maxTime = dt;
        float minTime = 0;
        float timeOfCollision = dt;

        // Only a Ball as second object gets the two bisection steps; for other pairs the contact
        // time stays at dt and the pair is resolved where the step left it.
        if (second instanceof Ball)
        {
            iterationCount = 2;
        }

        // bisect the time step to find the moment of contact
        for (int i = 0; i < iterationCount; i += 1)
        {
            // With dt 0.1, the first pass rewinds by 0.05 to time 0.05. If the pair still
            // overlaps, maxTime becomes 0.05 and the second pass rewinds to 0.025; otherwise
            // minTime becomes 0.05 and the second pass moves forward to 0.075. pointOfContact is
            // refreshed only on overlapping samples.
            timeOfCollision = (maxTime + minTime) * 0.5f;

            first.update(timeOfCollision - lastTime);
            second.update(timeOfCollision - lastTime);

            if (second.doesIntersect(first, tempVector))
            {
                pointOfContact.setFrom(tempVector);
                second.fillInIntersectionPoint(first, pointOfContact);
                maxTime = timeOfCollision;
            }
            else
            {
                minTime = timeOfCollision;
            }
            lastTime = timeOfCollision;
        }
        // maxTime is the earliest sampled time at which the pair still overlapped, or dt if none
        // did, so both objects are moved there from the last sampled time.
        timeOfCollision = maxTime;

        if (timeOfCollision != lastTime)
        {
            first.update(timeOfCollision - lastTime);
            second.update(timeOfCollision - lastTime);
        }

        // Saved before the impulse changes it, because teleportObjectsApart needs the approach
        // direction.
        originalSecondVelocity.setFrom(second.currentState.velocity);                                 

        first.getWorldToObjectTransform().transform(
                                                                         pointOfContact,
                                                                         pointOfContactInFirstCoordinates);

        second.getWorldToObjectTransform().transform(
                                                                          pointOfContact,
                                                                          pointOfContactInSecondCoordinates);

        // The normal comes from first unless first reports an edge at the contact and the contact
        // is not at second's origin. In that case second's normal is used, negated to keep the
        // same sense as first's.
        if (pointOfContactInSecondCoordinates.getSquaredMagnitude() < 1e-6
                || !first.hasEdgeAtPoint(pointOfContactInFirstCoordinates))
        {
            first.getNormalAtPoint(pointOfContactInFirstCoordinates,
                                                           normalInObjectCoordinates);
            first.getObjectToWorldTransform().transformNoTranslate(
                                                                                    normalInObjectCoordinates,
                                                                                    normal);
        }
        else
        {
            second.getNormalAtPoint(pointOfContactInSecondCoordinates,
                                                            normalInObjectCoordinates);
            second.getObjectToWorldTransform().transformNoTranslate(
                                                                                     normalInObjectCoordinates,
                                                                                     normal);
            normal.scale(-1);
        }

        // The less elastic object decides the bounce.
        float elasticity = Math.min(first.elasticity, second.elasticity);
        relativeVelocity.setFrom(second.currentState.velocity);
        relativeVelocity.subtract(first.currentState.velocity);
        // Impulse j = -(1 + e)(v2 - v1)·n / (1/m1 + 1/m2), leaving out an infinite-mass side's
        // term. For e 0.5, (v2 - v1)·n = -4, infinite-mass first and second of mass 2: j = 6 / 0.5
        // = 12. Second then gains 12 / 2 = 6 along n, so its normal speed goes from -4 to 2, which
        // is -e times the approach speed.
        float numerator = -(1 + elasticity) * relativeVelocity.dot(normal);

        float denominator = 0;

        if (!first.hasInfiniteMass)
        {
            denominator = 1.0f / first.mass;
        }

        if (!second.hasInfiniteMass)
        {
            denominator += 1.0f / second.mass;
        }

        float impulse = numerator / denominator;

        // Equal and opposite impulses; scaledNormal is refilled from normal before each use.
        if (!first.hasInfiniteMass)
        {
            scaledNormal.setFrom(normal);
            first.currentState.velocity
                    .add(scaledNormal.scale(-impulse / first.mass));

            first.interacting = true;
        }

        if (!second.hasInfiniteMass)
        {
            scaledNormal.setFrom(normal);
            second.currentState.velocity
                    .add(scaledNormal.scale(impulse / second.mass));

            second.interacting = true;
        }

        // Contact points are passed in each object's own coordinates, as computed at the contact
        // time.
        first.didCollideWithObject(second, pointOfContactInFirstCoordinates);
        second.didCollideWithObject(first, pointOfContactInSecondCoordinates);

        // Replays the time left after the contact with the new velocities, so both objects end the
        // step at dt.
        if (dt != timeOfCollision)
        {
            first.update(dt - timeOfCollision);
            second.update(dt - timeOfCollision);
        }

        teleportObjectsApart(first, second);
    }

    /**
     * Pushes a penetrating pair apart by moving one object's position, chosen by shape types, and
     * leaves velocities alone; pairs matching no case are not moved.
     */
    private void teleportObjectsApart(PhysicsObject first,
                                      PhysicsObject second)
    {
        float distance;
        if (first instanceof AxisAlignedBox)
        {
            // A sphere hitting a box where the box reports an edge is pushed back along its
            // pre-impulse velocity. The push is its distance to the box plane plus its radius and
            // a 0.01 margin, applied only when that sum is positive.
            if (second instanceof Sphere && first.hasEdgeAtPoint(pointOfContactInFirstCoordinates))
            {
                tempVector.setFrom(originalSecondVelocity);
                tempVector.negate();
                distance = ((Box) first).getDistanceToFirstBoxPlane(
                                                                                  second.currentState.position,
                                                                                  tempVector)
                        + ((Sphere) second).getRadius();
                if (distance > 0)
                {
                    tempVector.normalize();
                    tempVector.scale(distance + 1e-2f);
                    second.currentState.position.add(tempVector);
                }
            }
            else
            {
                // Otherwise pointOfContact becomes the radius along the reversed normal, taken
                // into the sphere's frame without translation and back with it. normal is negated
                // and then restored, so later users see it unchanged.
                if (second instanceof Sphere)
                {
                    normal.negate();
                    pointOfContact.setFrom(normal);
                    pointOfContact.scale(((Sphere) second).getRadius());
                    second.getWorldToObjectTransform().transformNoTranslate(
                                                                                             pointOfContact);
                    second.getObjectToWorldTransform().transform(
                                                                                      pointOfContact);
                    normal.negate();
                }
                // A negative distance counts as depth inside the box: second moves along the
                // normal by twice that depth, and overlaps under 0.001 are ignored.
                distance = ((Box) first).getDistanceToEdge(pointOfContact);
                if (distance < -1e-3f)
                {
                    tempVector.setFrom(normal);
                    tempVector.scale(-2 * distance);
                    second.currentState.position.add(tempVector);
                }
            }
        }
        else if (first instanceof FixedCylinder)
        {
            if (second instanceof Sphere)
            {
                tempVector.setFrom(second.currentState.position);
                first.getWorldToObjectTransform().transform(tempVector);
                // A centre inside the cylinder flips the sign, so its whole distance counts as
                // depth. With radius 1 and the centre outside, 0.4 from the contact, distance is
                // 0.4 - 1 = -0.6 and the sphere moves 0.6 along the normal.
                boolean sphereCenterInside = first.containsPoint(tempVector);

                tempVector.setFrom(second.currentState.position);
                tempVector.subtract(pointOfContact);
                if (sphereCenterInside)
                {
                    distance = -tempVector.getMagnitude() - ((Sphere) second).getRadius();
                }
                else
                {
                    distance = tempVector.getMagnitude() - ((Sphere) second).getRadius();
                }
                if (distance < -1e-3f)
                {
                    tempVector.setFrom(normal);
                    tempVector.scale(-distance);
                    second.currentState.position.add(tempVector);
                }
            }
        }
        else if (first instanceof Sphere)
        {
            if (second instanceof Sphere)
            {
                tempVector.setFrom(second.currentState.position);
                tempVector.subtract(first.currentState.position);
                // Gap between the surfaces: radii 1 and 2 with centres 2.5 apart give -0.5, so
                // second moves 0.5 along the normal.
                distance = tempVector.getMagnitude() - ((Sphere) second).getRadius()
                        - ((Sphere) first).getRadius();
                if (distance < -1e-3f)
                {
                    tempVector.setFrom(normal);
                    tempVector.scale(-distance);
                    second.currentState.position.add(tempVector);
                }
            }
            else
            {
                // A sphere first paired with another shape moves itself; distance is negative on
                // overlap, so scaling the normal by it moves first against the normal.
                tempVector.setFrom(first.currentState.position);
                tempVector.subtract(pointOfContact);
                distance = tempVector.getMagnitude() - ((Sphere) first).getRadius();
                if (distance < -1e-3f)
                {
                    tempVector.setFrom(normal);
                    tempVector.scale(distance);
                    first.currentState.position.add(tempVector);
                }
            }
        }
    }

    /**
     * Grid dimensions are read before the boxes are re-added, because addGridObject maps bounds
     * through them. The cells are rebuilt from the saved distinct boxes, and the pending queues
     * and updating flag keep their current values.
     */
    @Override
    public void initWithStateLoader(PLStateLoader loader)
    throws StateSaverException
	{
        objects = loader.getVector("objects", true);
        // Overwrites the shared static gravity settings.
        gravityDirection = (Vector3D) loader.getObject("gravityDirection", true);
        accelerationDueToGravity = loader.getFloat("accelerationDueToGravity");
        fixedObjectCount = loader.getInt("fixedObjectCount");
        fixedAndAlignedCount = loader.getInt("fixedAndAlignedCount");

        gridOffsetX = loader.getFloat("gridOffsetX");
        gridOffsetY = loader.getFloat("gridOffsetY");
        gridOffsetZ = loader.getFloat("gridOffsetZ");
        gridSquareWidth = loader.getFloat("gridSquareWidth", true);
        gridWidth = loader.getInt("gridWidth", true);
        gridSquareHeight = loader.getFloat("gridSquareHeight", true);
        gridHeight = loader.getInt("gridHeight", true);
        gridSquareDepth = loader.getFloat("gridSquareDepth", true);
        gridDepth = loader.getInt("gridDepth", true);
        gridObjects = new PhysicsObject[gridWidth * gridHeight * gridDepth];
        Vector gridObjectVector = loader.getVector("gridObjects", true);
        int count = gridObjectVector.size();
        for (int i = 0; i < count; i++)
        {
            addGridObject((FixedBox) gridObjectVector.elementAt(i));
        }
    }

    /**
     * Cells are collapsed into a set so a box spanning many cells is saved once; the loader
     * re-derives its cells from the box bounds.
     */
    @Override
    public void saveState(PLStateSaver saver)
    {
        saver.set("objects", objects);
        saver.set("gravityDirection", gravityDirection);
        saver.set("accelerationDueToGravity", accelerationDueToGravity);
        saver.set("fixedObjectCount", fixedObjectCount);
        saver.set("fixedAndAlignedCount", fixedAndAlignedCount);

        saver.set("gridOffsetX", gridOffsetX);
        saver.set("gridOffsetY", gridOffsetY);
        saver.set("gridOffsetZ", gridOffsetZ);
        saver.set("gridSquareWidth", gridSquareWidth);
        saver.set("gridWidth", gridWidth);
        saver.set("gridSquareHeight", gridSquareHeight);
        saver.set("gridHeight", gridHeight);
        saver.set("gridSquareDepth", gridSquareDepth);
        saver.set("gridDepth", gridDepth);
        int count = gridWidth * gridHeight * gridDepth;
        Set gridObjectSet = new Set();
        for (int i = 0; i < count; i++)
        {
            if (gridObjects[i] != null)
            {
                gridObjectSet.add(gridObjects[i]);
            }
        }
        Object[] array = gridObjectSet.toArray();
        saver.set("gridObjects", array);
    }

    /**
     * Returns the live list itself, in fixed-first order; changing it directly skips the counts
     * and queues kept by addObject and removeObject.
     */
    public Vector getObjects()
    {
        return objects;
    }
}
