/*
 * Finds a contact point between two sampled shapes by clipping one shape's edges against the
 * other. getPointOfContactWith fills the two transforms between the objects and calls
 * findPointOfIntersection. That method moves this object's sample points into the other's frame,
 * clips each edge with the other's clipLine and averages the clipped endpoints into a world-space
 * point. If no edge clips, the roles swap and the other shape's edges are tried once.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

public abstract class PointSampledPhysicsObject extends PhysicsObject
{
    protected AffineTransform transformToSecond   = new AffineTransform();
    protected AffineTransform transformToMe       = new AffineTransform();

    @Override
    public Vector3D getPointOfContactWith(PhysicsObject object, Vector3D where)
    {
        if (object instanceof PointSampledPhysicsObject)
        {
            transformToSecond.setTransformObjectToObject(this, object);
            transformToMe.setTransformObjectToObject(object, this);
            if (findPointOfIntersection((PointSampledPhysicsObject) object, where, true))
            {
                return where;
            }
        }
        return null;
    }

    /**
     * Stops the role swap from recursing without end: when the other shape also finds nothing it
     * calls back here, gets false, and the search ends.
     */
    private boolean findPointOfIntersectionAllowsEntry = true;

    protected boolean findPointOfIntersection(PointSampledPhysicsObject other,
            Vector3D where, boolean transformPoints)
    {
        if (!findPointOfIntersectionAllowsEntry)
            return false;
        findPointOfIntersectionAllowsEntry = false;

        boolean boolResult = true;
        int[] edges = getEdges();
        Vector3D[] vertices = getSamplePointsForCollision();
        Vector3D[] ourScratch = getScratchVertices();
        // Must hold at least edges.length + 2 vectors, because the next endpoint pair is fetched
        // even after the last clipped edge.
        Vector3D[] edgeVerts = getScratchEdgeVertexArray();
        int edgeCount = 0;
        int count = vertices.length;
        if (transformPoints)
        {
            for (int i = 0; i < count; i++)
            {
                transformToSecond.transform(vertices[i], ourScratch[i]);
            }
        }

        count = edges.length;
        Vector3D tempEnd1 = edgeVerts[0];
        Vector3D tempEnd2 = edgeVerts[1];
        for (int i = 0; i < count; i += 2)
        {
            Vector3D end1 = ourScratch[edges[i]];
            Vector3D end2 = ourScratch[edges[i + 1]];
            if (other.clipLine(end1, end2, tempEnd1, tempEnd2))
            {
                edgeCount += 2;
                tempEnd1 = edgeVerts[edgeCount];
                tempEnd2 = edgeVerts[edgeCount + 1];
            }
        }

        if (edgeCount > 0)
        {
            where.zero();
            for (int i = 0; i < edgeCount; i++)
                where.add(edgeVerts[i]);
            where.scale(1.0f / edgeCount);

            // Clipped endpoints are in the other object's coordinates, so their average goes to
            // world space through its transform; two clipped edges give four endpoints, each
            // weighted 1/4.
            other.getObjectToWorldTransform().transform(where);

        }
        else
        {
            // no edge of ours crosses the other object, so try its edges against us
            other.transformToMe.setFrom(transformToSecond);
            other.transformToSecond.setFrom(transformToMe);
            // Both transforms were handed over with roles swapped, so the other shape maps its
            // points into this object's frame.
            boolResult = other.findPointOfIntersection(this, where, transformPoints);
        }
        findPointOfIntersectionAllowsEntry = true;

        return boolResult;
    }

    protected abstract boolean clipLine(Vector3D start, Vector3D end,
                                        Vector3D newStart, Vector3D newEnd);

    protected abstract int[] getEdges();

    protected abstract Vector3D[] getScratchEdgeVertexArray();

    protected abstract Vector3D[] getScratchVertices();

    protected abstract Vector3D[] getSamplePointsForCollision();
}
