/*
 * Breaks a rectangle into flying polygon pieces. First it builds a closed ring of four edge cracks
 * around the rectangle and a fan of root cracks from the centre out to the edges. It then grows
 * branching child cracks one step at a time until no crack can grow. Next it walks the crack graph
 * along both sides of every crack, collecting the corners of each closed region into a Shard. On
 * closing, each Shard builds a textured triangle strip and picks an outward velocity and tumble,
 * and ShardDisplayer draws them as children. Size, centre, speed, tumble and spacing must be set
 * before shatter(), which reads them all.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.OpenGLStateStack;
import com.welronix.util.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ShardMaker
{
    /**
     * Smallest random turn, in radians (20 degrees), between a parent crack and a child that
     * branches off it; grow picks the sign at random.
     */
    private static final float MIN_ANGLE = 0.34906587F;
    /**
     * Largest such turn (80 degrees); grow adds MIN_ANGLE to a random fraction of the difference
     * between the two.
     */
    private static final float MAX_ANGLE = 1.3962635F;
    
    /**
     * Bit flags kept in Crack.traversed, one per side of a crack, so each side's region is traced
     * into at most one shard.
     */
    private static final int TRAVERSED_CW  = 1;
    private static final int TRAVERSED_CCW = 2;
    /**
     * Branch points along a crack are spaced by a uniform draw in [minCrackSpacing,
     * maxCrackSpacing). A child shorter than minCrackSpacing is discarded, and a crack stops
     * branching once its next branch point plus minCrackSpacing falls outside its box.
     */
    private float minCrackSpacing;
    private float maxCrackSpacing;
    /**
     * Length of every shard's velocity; it is also the z part before the outward x/y offset is
     * mixed in and the whole is rescaled.
     */
    private float speed;
    /**
     * Each shard spins at a uniform random rate in [0, baseTumbleSpeed).
     */
    private float baseTumbleSpeed;
    private float width;
    private float height;
    /**
     * Shared start point of all root cracks; it must lie inside the rectangle or makeRootCrack
     * throws.
     */
    private float centerX, centerY;
    /**
     * Indices 0 to 3 are the top, right, bottom and left borders, each linked to the next one as
     * its terminal crack and to the previous one as its parent.
     */
    private Crack[] edgeCracks;
    /**
     * Ordered by increasing angle, so index neighbours, with wrap-around, are neighbouring rays;
     * growth and tracing both rely on this order.
     */
    private Crack[] rootCracks;
    
    /**
     * Created once and never cleared, so a second call to shatter() appends more shards to the
     * same Vector.
     */
    private Vector shards;
    
    /**
     * Defaults to the screen size with the centre in the middle and spacing 35 to 70; speed and
     * tumble stay 0 until set.
     */
    public ShardMaker()
    {
        width = Director.screenSize.width;
        height = Director.screenSize.height;
        centerX = width / 2;
        centerY = height / 2;
        minCrackSpacing = 35;
        maxCrackSpacing = 70;
        shards = new Vector();
    }
    
    public void setSpeed(float newSpeed)
    {
        speed = newSpeed;
    }
    
    public void setTumbleSpeed(float newTumbleSpeed)
    {
        baseTumbleSpeed = newTumbleSpeed;
    }
    
    public void setWidth(float newWidth)
    {
        width = newWidth;
    }
    
    public void setHeight(float newHeight)
    {
        height = newHeight;
    }
    
    /**
     * Changing the size leaves the centre where it was; call setCenter as well if it should stay
     * inside the new rectangle.
     */
    public void setSize(float w, float h)
    {
        width = w;
        height = h;
    }
    
    public void setCenter(float x, float y)
    {
        centerX = x;
        centerY = y;
    }
    
    public void setMinCrackSpacing(float minDist)
    {
        minCrackSpacing = minDist;
    }
    
    public void setMaxCrackSpacing(float maxDist)
    {
        maxCrackSpacing = maxDist;
    }
    
    /**
     * Order matters: makeShards walks the crack graph that makeCracks builds. The shared Vector
     * itself is returned, not a copy.
     */
    public Vector shatter()
    {
        makeCracks();
        makeShards();
        return shards;
    }
    
    /**
     * Grows cracks in rounds. Each round gives every root crack's tree one grow step, and it stops
     * after the first round in which no grow call returns true.
     */
    private void makeCracks()
    {
        makeEdgeCracks();
        // Sixteen rays from the centre.
        makeRootCracks(16);
        
        boolean grewCrack;
        do
        {
            grewCrack = false;
            for (int i = 0; i < rootCracks.length; i++)
            {
                // Neighbour indices wrap around; with 16 roots, crack 0 is flanked by 15 and 1. A
                // new child tests only its own tree and these two neighbour trees for an earlier
                // stopping point.
                if (rootCracks[i].grow(i == 0 ? (rootCracks.length - 1) : (i-1), (i+1) % rootCracks.length))
                {
                    grewCrack = true;
                }
            }
        } while (grewCrack);
    }
    
    /*
     * Crack 0 is the top edge, left-to-right
     * Crack 1 is the right edge, top-to-bottom
     * Crack 2 is the bottom, right-to-left
     * Crack 3 is the left edge, bottom-to-top
     */
    private void makeEdgeCracks()
    {
        edgeCracks = new Crack[4];
        for (int i = 0; i < 4; i++)
        {
            edgeCracks[i] = new Crack();
        }
        
        edgeCracks[0].startPoint.set(0, 0);
        edgeCracks[0].direction.set(1, 0);
        edgeCracks[0].parentCrack = edgeCracks[3];
        edgeCracks[0].terminalCrack = edgeCracks[1];
        edgeCracks[0].terminalPoint.set(width, 0);
        // positionAlongStartingCrack is the length of the parent edge, because each edge starts at
        // the far end of the previous one; edge 3 runs the full height and ends at (0,0), where
        // edge 0 begins.
        edgeCracks[0].positionAlongStartingCrack = height;
        
        edgeCracks[1].startPoint.set(width, 0);
        edgeCracks[1].direction.set(0, 1);
        edgeCracks[1].parentCrack = edgeCracks[0];
        edgeCracks[1].terminalCrack = edgeCracks[2];
        edgeCracks[1].terminalPoint.set(width, height);
        edgeCracks[1].positionAlongStartingCrack = width;
        
        edgeCracks[2].startPoint.set(width, height);
        edgeCracks[2].direction.set(-1, 0);
        edgeCracks[2].parentCrack = edgeCracks[1];
        edgeCracks[2].terminalCrack = edgeCracks[3];
        edgeCracks[2].terminalPoint.set(0, height);
        edgeCracks[2].positionAlongStartingCrack = height;
        
        edgeCracks[3].startPoint.set(0, height);
        edgeCracks[3].direction.set(0, -1);
        edgeCracks[3].parentCrack = edgeCracks[2];
        edgeCracks[3].terminalCrack = edgeCracks[0];
        edgeCracks[3].terminalPoint.set(0, 0);
        edgeCracks[3].positionAlongStartingCrack = width;
        
        // Needs terminalPoint and terminalCrack already set. Each edge registers itself as an
        // incoming crack at the corner where it meets the next edge. Edges are never grown, since
        // growth starts only from rootCracks.
        edgeCracks[0].initWithTerminalPoint();
        edgeCracks[1].initWithTerminalPoint();
        edgeCracks[2].initWithTerminalPoint();
        edgeCracks[3].initWithTerminalPoint();
    }
    
    /**
     * Angles are evenly spaced plus a forward jitter of up to a quarter of the spacing. With n=16
     * the spacing is about 0.393 rad and the jitter under 0.098 rad, so crack i stays in [i*s,
     * i*s+0.25*s) and the order never swaps.
     */
    private void makeRootCracks(int n)
    {
        float fullCircle = 2 * (float)Math.PI;
        float radiansPerCrack = fullCircle / n;
        float randomness = radiansPerCrack * .25f;
        rootCracks = new Crack[n];
        for (int i = 0; i < n; i++)
        {
            float radians = radiansPerCrack * i + Random.sharedRandom.nextFloat() * randomness;
            float y = (float)Math.sin(radians);
            float x = (float)Math.cos(radians);
            rootCracks[i] = makeRootCrack(centerX, centerY, x, y);
            // Must follow makeRootCrack, which fills in terminalPoint and terminalCrack.
            rootCracks[i].initWithTerminalPoint();
        }
    }

    /**
     * Casts the ray against all four edges and keeps the nearest hit as its terminal crack. Only a
     * segment actually hit passes the bounds test in findIntersectionDistance, which also writes
     * that hit point into crack.terminalPoint.
     */
    private Crack makeRootCrack(float x, float y, float dirX, float dirY)
    {
        Crack crack = new Crack();
        crack.startPoint.set(x, y);
        crack.direction.set(dirX, dirY);
        float distance = Float.POSITIVE_INFINITY;
        Crack parent = null;
        for (int j = 0; j < 4; j++)
        {
            float candidateDistance = crack.findIntersectionDistance(edgeCracks[j], crack.terminalPoint);
            if (candidateDistance < distance)
            {
                distance = candidateDistance;
                parent = edgeCracks[j];
            }
        }
        crack.terminalCrack = parent;
        // No edge in front of the ray means the centre is not inside the rectangle.
        if (distance == Float.POSITIVE_INFINITY)
        {
            throw new RuntimeException("Didn't intersect with an edge crack. Did you specify a crack center off the screen?");
        }
        return crack;
    }
    
    /**
     * Each root crack traces its two sides and then those of its descendants; the traversed flags
     * stop one region from being emitted again from another crack that borders it.
     */
    private void makeShards()
    {
        for (int j = 0; j < rootCracks.length; j++)
        {
            rootCracks[j].traceShards();
        }
        System.out.println("Made " + shards.size() + " shards.");
    }
    
    private static class Vector2D
    {
        public float x;
        public float y;
        
        public void set(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
        
        public void set(Vector2D other)
        {
            this.x = other.x;
            this.y = other.y;
        }
        
        public void add(float dx, float dy)
        {
            this.x += dx;
            this.y += dy;
        }
        
        /**
         * Exact float equality; Shard.addPoint relies on it through Vector.contains to notice that
         * a traced polygon has returned to a point it already holds.
         */
        public boolean equals(Object other)
        {
            if (other instanceof Vector2D)
            {
                Vector2D v = (Vector2D)other;
                return v.x == x && v.y == y;
            }
            else
            {
                return false;
            }
        }
        
        public int hashCode()
        {
            return Float.floatToIntBits(x) ^ Float.floatToIntBits(y);
        }
        
        /**
         * z part of the 3D cross product; its sign says which side the second vector turns toward
         * from the first.
         */
        public static float cross(float v1x, float v1y, float v2x, float v2y)
        {
            return v1x * v2y - v2x * v1y;
        }
        
        /**
         * A zero-length vector gives non-finite components.
         */
        public void normalize()
        {
            float invLength = 1 / (float)Math.sqrt(x * x + y * y);
            x *= invLength;
            y *= invLength;
        }
    }
    
    /**
     * Scratch hit point for findCrackEndpoint, copied into a crack's terminalPoint only when its
     * hit is the closest so far.
     */
    private static final Vector2D tempVector1 = new Vector2D();
    
    /**
     * A straight segment from startPoint along the unit direction to terminalPoint, where it meets
     * terminalCrack. It sits in the parent's outgoingCracks and in the terminal crack's
     * incomingCracks, each sorted by distance along that crack, and the tracer walks these links.
     */
    private class Crack
    {
        Vector2D startPoint;
        /**
         * Distance along parentCrack at which this crack begins.
         */
        float positionAlongStartingCrack;
        Vector2D terminalPoint;
        /**
         * Distance along terminalCrack at which this crack ends; set by addIncomingCrack and used
         * to keep incomingCracks sorted.
         */
        float positionAlongTerminalCrack;
        Vector2D direction;
        /**
         * Bounding box of the segment, used to accept intersections and to stop branching.
         */
        float minX, minY, maxX, maxY;
        Crack parentCrack;
        Vector incomingCracks;
        Vector outgoingCracks;
        Crack terminalCrack;
        /**
         * Distance from startPoint to the next branch point; it only ever increases, so children
         * are added in increasing order of positionAlongStartingCrack.
         */
        private float nextChildDistance;
        /**
         * finalized: no more children will be spawned. childrenFinalized: no child still has
         * growing left to do.
         */
        boolean finalized;
        boolean childrenFinalized;
        /**
         * Index of the child that gets the next grow step, for round-robin growth.
         */
        private int nextChildToGrow;
        int traversed;
        
        Crack()
        {
            startPoint = new Vector2D();
            terminalPoint = new Vector2D();
            direction = new Vector2D();
            incomingCracks = new Vector();
            outgoingCracks = new Vector();
            nextChildToGrow = 0;
        }
        
        private boolean contains(float x, float y)
        {
            return x >= minX && x <= maxX && y >= minY && y <= maxY;
        }
        
        /**
         * Intersects this crack's infinite line with the other crack's line in slope-intercept
         * form, treating |direction.x| < 0.001 as vertical. Example: from (100,100) heading (1,0)
         * toward a vertical crack at x=300 spanning y 0 to 400, x=300 and y=100, so (300,100) is
         * written to where and 200 is returned.
         */
        public float findIntersectionDistance(Crack crack, Vector2D where)
        {
            float x,y;
            if (Math.abs(direction.x) < 0.001f)
            {
                if (Math.abs(crack.direction.x) < 0.001f)
                {
                    return Float.POSITIVE_INFINITY;
                }
                else
                {
                    float mB = crack.direction.y / crack.direction.x;
                    float bB = crack.startPoint.y - mB * crack.startPoint.x;
                    x = startPoint.x;
                    y = mB * x + bB;
                }
            }
            else
            {
                float mA = direction.y / direction.x;
                float bA = startPoint.y - mA * startPoint.x;
                if (Math.abs(crack.direction.x) < 0.001f)
                {
                    x = crack.startPoint.x;
                }
                else
                {
                    float mB = crack.direction.y / crack.direction.x;
                    float bB = crack.startPoint.y - mB * crack.startPoint.x;
                    x = (bB - bA) / (mA - mB);
                }
                y = mA * x + bA;
            }
            
            float dx = x - startPoint.x;
            float dy = y - startPoint.y;
            // The sign test uses the larger component of direction, so it never divides by a
            // near-zero one; a hit behind startPoint counts as no hit.
            if (Math.abs(direction.x) > Math.abs(direction.y))
            {
                if (dx / direction.x < 0)
                {
                    return Float.POSITIVE_INFINITY;
                }
            }
            else if (dy / direction.y < 0)
            {
                return Float.POSITIVE_INFINITY;
            }
            
            // Only the other crack's extent is checked, plus 0.2 of slack, so hits landing exactly
            // on an endpoint or corner survive rounding; this crack's own end is what is being
            // looked for.
            if (x >= crack.minX - .2f && x <= crack.maxX + .2f && y >= crack.minY - .2f && y <= crack.maxY + .2f)
            {
                where.set(x, y);
                return (float)Math.sqrt(dx * dx + dy * dy);
            }
            else
            {
                return Float.POSITIVE_INFINITY;
            }
        }
        
        /**
         * Precondition: startPoint, direction, terminalPoint and terminalCrack are set.
         */
        public void initWithTerminalPoint()
        {
            if (startPoint.x < terminalPoint.x)
            {
                minX = startPoint.x;
                maxX = terminalPoint.x;
            }
            else
            {
                maxX = startPoint.x;
                minX = terminalPoint.x;
            }
            if (startPoint.y < terminalPoint.y)
            {
                minY = startPoint.y;
                maxY = terminalPoint.y;
            }
            else
            {
                maxY = startPoint.y;
                minY = terminalPoint.y;
            }
            nextChildDistance = Random.sharedRandom.nextFloat() * (maxCrackSpacing - minCrackSpacing) + minCrackSpacing;
            // A crack finalizes at once when its first branch point plus minCrackSpacing lies
            // outside its box. With a 90-long crack and a first draw of 60, 60+35=95 overshoots,
            // so it never branches.
            finalized = !contains(startPoint.x + direction.x * (nextChildDistance + minCrackSpacing), startPoint.y + direction.y * (nextChildDistance + minCrackSpacing));
            childrenFinalized = finalized;
            // Registration must come last, after terminalPoint is final, because it computes the
            // sorted position from it.
            terminalCrack.addIncomingCrack(this);
        }
        
        /**
         * Walks this crack and its whole subtree, and wherever the candidate crack hits one of
         * them closer than distance, retargets it there. It returns the smallest distance found,
         * so calls can be chained across several trees.
         */
        private float findCrackEndpoint(Crack crack, float distance)
        {
            float distanceToChild;
            // The child starts on its own parent, so testing that pair would hit at distance 0 and
            // cut the child to nothing.
            if (crack.parentCrack != this)
            {
                distanceToChild = crack.findIntersectionDistance(this, tempVector1);
            }
            else
            {
                distanceToChild = Float.POSITIVE_INFINITY;
            }
            if (distanceToChild < distance)
            {
                distance = distanceToChild;
                crack.terminalCrack = this;
                crack.terminalPoint.set(tempVector1);
            }
            for (int i = 0, size = outgoingCracks.size(); i < size; i++)
            {
                Crack rootCandidate = (Crack)outgoingCracks.elementAt(i);
                distance = rootCandidate.findCrackEndpoint(crack, distance);
            }
            return distance;
        }
        
        /**
         * For an edge crack, whose parents form a ring, the walk returns to this and throws; it is
         * only meant for crack trees hanging off root cracks.
         */
        public Crack getRootCrack()
        {
            Crack root = this;
            while (root.parentCrack != null)
            {
                root = root.parentCrack;
                if (root == this)
                {
                    throw new RuntimeException("We shouldn't have had any cycles...");
                }
            }
            return root;
        }
        
        /**
         * Each call does one unit of work. An unfinalized crack spawns one child; otherwise it
         * advances one unfinished child in turn. It returns false only when this whole subtree is
         * done.
         */
        public boolean grow(int flanking0, int flanking1)
        {
            if (!finalized)
            {
                Crack childCrack = new Crack();
                childCrack.startPoint.set(startPoint);
                // The child starts nextChildDistance along this crack's direction.
                childCrack.startPoint.add(direction.x * nextChildDistance, direction.y * nextChildDistance);
                childCrack.positionAlongStartingCrack = nextChildDistance;
                childCrack.parentCrack = this;

                // 1.0471976F is MAX_ANGLE - MIN_ANGLE
                float rotateAngle = Random.sharedRandom.nextFloat() * 1.0471976F + MIN_ANGLE;
                if (Random.sharedRandom.nextInt(2) == 1)
                {
                    rotateAngle = -rotateAngle;
                }
                float cos = (float)Math.cos(rotateAngle);
                float sin = (float)Math.sin(rotateAngle);
                // Standard 2D rotation of the parent's direction; normalizing removes rounding
                // drift so later distances stay in true units.
                childCrack.direction.x = direction.x * cos - direction.y * sin;
                childCrack.direction.y = direction.x * sin + direction.y * cos;
                childCrack.direction.normalize();
                float distanceToChild = 0;
                // The first edge giving a finite hit supplies the default end point, which the
                // three findCrackEndpoint calls below can only shorten.
                for (int i = 0; i < 4; i++)
                {
                    distanceToChild = childCrack.findIntersectionDistance(edgeCracks[i], childCrack.terminalPoint);
                    if (distanceToChild < Float.POSITIVE_INFINITY)
                    {
                        childCrack.terminalCrack = edgeCracks[i];
                        break;
                    }
                }
                
                float distance = getRootCrack().findCrackEndpoint(childCrack, distanceToChild);
                distance = rootCracks[flanking0].findCrackEndpoint(childCrack, distance);
                distance = rootCracks[flanking1].findCrackEndpoint(childCrack, distance);
                
                // A child that is shorter than minCrackSpacing or reaches nothing is dropped, but
                // the branch point still advances below, so the crack keeps moving.
                if (distance > minCrackSpacing && distance != Float.POSITIVE_INFINITY)
                {
                    childCrack.initWithTerminalPoint();
                    outgoingCracks.addElement(childCrack);
                }
                nextChildDistance = nextChildDistance + Random.sharedRandom.nextFloat() * (maxCrackSpacing - minCrackSpacing) + minCrackSpacing;
                
                // Same stopping rule as initWithTerminalPoint. With no children kept, the whole
                // subtree is also done.
                if (!contains(startPoint.x + direction.x * (nextChildDistance + minCrackSpacing), startPoint.y + direction.y * (nextChildDistance + minCrackSpacing)))
                {
                    finalized = true;
                    childrenFinalized = outgoingCracks.size() == 0;
                }
                
                // Returns true even when the child was dropped, so makeCracks runs another round.
                return true;
            }
            else if (!childrenFinalized)
            {
                // Grows the current child one step, then moves nextChildToGrow to the next
                // unfinished child after it, wrapping around up to itself. Example: with children
                // A, B, C and B current, C is tried first, then A, then B.
                Crack child = (Crack)outgoingCracks.elementAt(nextChildToGrow);
                child.grow(flanking0, flanking1);
                int count = outgoingCracks.size();
                for (int i = nextChildToGrow + 1; i < count; i++)
                {
                    Crack rotatedChild = (Crack)outgoingCracks.elementAt(i);
                    if (!rotatedChild.isFinalized())
                    {
                        nextChildToGrow = i;
                        return true;
                    }
                }
                for (int i = 0; i <= nextChildToGrow; i++)
                {
                    Crack rotatedChild = (Crack)outgoingCracks.elementAt(i);
                    if (!rotatedChild.isFinalized())
                    {
                        nextChildToGrow = i;
                        return true;
                    }
                }
                // Reached only when every child reports isFinalized, so this subtree never does
                // more work.
                childrenFinalized = true;
                return false; // All children are finalized.
            }
            else
            {
                return false;
            }
        }
        
        private boolean isFinalized()
        {
            return finalized && childrenFinalized;
        }
        
        /**
         * Computes where crack ends along this one on the dominant axis and inserts it before the
         * first crack that ends strictly further along. Example: on the top edge from (0,0)
         * heading (1,0), a crack ending at (250,0) gets 250 and goes ahead of one at 300; equal
         * positions keep arrival order.
         */
        private void addIncomingCrack(Crack crack)
        {
            if (Math.abs(direction.x) > Math.abs(direction.y))
            {
                crack.positionAlongTerminalCrack = (crack.terminalPoint.x - startPoint.x) / direction.x;
            }
            else
            {
                crack.positionAlongTerminalCrack = (crack.terminalPoint.y - startPoint.y) / direction.y;
            }
            for (int i = 0, size = incomingCracks.size(); i < size; i++)
            {
                Crack other = (Crack)incomingCracks.elementAt(i);
                if (other.positionAlongTerminalCrack > crack.positionAlongTerminalCrack)
                {
                    incomingCracks.insertElementAt(crack, i);
                    return;
                }
            }
            incomingCracks.addElement(crack);
        }
        
        /**
         * Emits the shard on each side not yet marked, then recurses into the children; edge
         * cracks are visited only during tracing, never as start points.
         */
        public void traceShards()
        {
            if ((traversed & TRAVERSED_CW) == 0)
            {
                traceNewShard(TRAVERSED_CW);
                traversed |= TRAVERSED_CW;
            }
            if ((traversed & TRAVERSED_CCW) == 0)
            {
                traceNewShard(TRAVERSED_CCW);
                traversed |= TRAVERSED_CCW;
            }
            for (int i = 0, size = outgoingCracks.size(); i < size; i++)
            {
                Crack child = (Crack)outgoingCracks.elementAt(i);
                child.traceShards();
            }
        }

        /**
         * The walk starts at this crack's own startPoint, moves forward along it, and has no crack
         * to exclude.
         */
        private void traceNewShard(int direction)
        {
            Shard shard = new Shard();
            traceShard(shard, direction, startPoint, false, null); 
            shards.addElement(shard);
        }

        /**
         * Adds initialPoint, then moves along this crack, forward or backward, to the nearest
         * junction past it that turns toward the traced side. That is an incoming crack's end or
         * an outgoing child's start. It recurses into that crack, and stops when addPoint finds a
         * repeated point, which also builds the shard.
         */
        private void traceShard(Shard shard, int traceDirection, Vector2D initialPoint, boolean traceBackwards, Crack previousCrack)
        {
            boolean addedPoint = shard.addPoint(initialPoint);
            if (addedPoint)
            {
                float distance;
                // Position of initialPoint along this crack, measured on the dominant axis as in
                // addIncomingCrack.
                if (Math.abs(direction.x) > Math.abs(direction.y))
                {
                    distance = (initialPoint.x - startPoint.x) / direction.x;
                }
                else
                {
                    distance = (initialPoint.y - startPoint.y) / direction.y;
                }
                Crack nextCrack = null;
                Vector2D result = null;
                // Starts at infinity in the direction of travel, so the first junction found
                // always wins.
                float bestDistance = traceBackwards ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
                // Only cracks that turn in the traced winding direction are candidates.
                boolean cw = traceDirection == TRAVERSED_CW ^ traceBackwards;
                // incomingCracks is sorted ascending, so the first match going forward, or the
                // last going backward, is the nearest one.
                int count = incomingCracks.size();
                if (!traceBackwards)
                {
                    for (int i = 0; i < count; i++)
                    {
                        Crack candidate = (Crack)incomingCracks.elementAt(i);
                        // The candidate's direction is negated because leaving this crack onto it
                        // means walking back along it; the cross-product sign keeps only turns
                        // toward the traced side.
                        if (candidate != previousCrack && candidate.positionAlongTerminalCrack > distance
                                && Vector2D.cross(direction.x, direction.y, -candidate.direction.x, -candidate.direction.y) < 0 == cw)
                        {
                            nextCrack = candidate;
                            bestDistance = candidate.positionAlongTerminalCrack;
                            result = candidate.terminalPoint;
                            break;
                        }
                    }
                }
                else
                {
                    for (int i = count - 1; i >= 0; i--)
                    {
                        Crack candidate = (Crack)incomingCracks.elementAt(i);
                        if (candidate != previousCrack && candidate.positionAlongTerminalCrack < distance
                                && Vector2D.cross(direction.x, direction.y, -candidate.direction.x, -candidate.direction.y) < 0 == cw)
                        {
                            nextCrack = candidate;
                            bestDistance = candidate.positionAlongTerminalCrack;
                            result = candidate.terminalPoint;
                            break;
                        }
                    }
                }
                
                if (!traceBackwards)
                {
                    count = outgoingCracks.size();
                    for (int i = 0; i < count; i++)
                    {
                        Crack candidate = (Crack)outgoingCracks.elementAt(i);
                        // Children are also sorted by start position, so once one lies beyond the
                        // best incoming junction, every later one does too and the loop breaks.
                        if (candidate != previousCrack && candidate.positionAlongStartingCrack > distance)
                        {
                            if (candidate.positionAlongStartingCrack > bestDistance)
                            {
                                break;
                            }
                            // Children are entered forward along their own direction, so their
                            // direction is used unnegated in the side test.
                            if (Vector2D.cross(direction.x, direction.y, candidate.direction.x, candidate.direction.y) < 0 == cw)
                            {
                                nextCrack = candidate;
                                bestDistance = candidate.positionAlongStartingCrack;
                                result = candidate.startPoint;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Mirror of the forward search for backward travel: it scans from the far end
                    // and breaks once a child lies below the best incoming junction.
                    count = outgoingCracks.size();
                    for (int i = count - 1; i >= 0; i--)
                    {
                        Crack candidate = (Crack)outgoingCracks.elementAt(i);
                        if (candidate != previousCrack && candidate.positionAlongStartingCrack < distance)
                        {
                            if (candidate.positionAlongStartingCrack < bestDistance)
                            {
                                break;
                            }
                            if (Vector2D.cross(direction.x, direction.y, candidate.direction.x, candidate.direction.y) < 0 == cw)
                            {
                                nextCrack = candidate;
                                bestDistance = candidate.positionAlongStartingCrack;
                                result = candidate.startPoint;
                                break;
                            }
                        }
                    }
                }
                // With no junction ahead, forward travel continues onto terminalCrack at
                // terminalPoint. Backward travel reaches startPoint and steps onto the parent, or
                // from a root crack onto its neighbouring root: the previous one when tracing CCW,
                // the next one when tracing CW.
                if (nextCrack == null)
                {
                    if (traceBackwards)
                    {
                        if (parentCrack == null)
                        {
                            // Crack does not override equals, so this finds the index of this very
                            // object.
                            int rootCrackIndex = Arrays.asList(rootCracks).indexOf(this);
                            if (traceDirection == TRAVERSED_CCW)
                            {
                                nextCrack = rootCracks[rootCrackIndex == 0 ? rootCracks.length - 1 : rootCrackIndex - 1];
                            }
                            else
                            {
                                nextCrack = rootCracks[(rootCrackIndex + 1) % rootCracks.length];
                            }
                        }
                        else
                        {
                            nextCrack = parentCrack;
                        }
                        result = startPoint;
                    }
                    else
                    {
                        nextCrack = terminalCrack;
                        result = terminalPoint;
                    }
                }
                // When the walk touches this crack's start, the side it runs along is marked.
                // Going backward flips the flag, because that side lies on the other hand relative
                // to the crack's direction, so traceShards will not trace the same region again
                // from here.
                if (initialPoint == startPoint || result == startPoint)
                {
                    if (traceDirection == TRAVERSED_CW)
                    {
                        if (traceBackwards)
                        {
                            traversed |= TRAVERSED_CCW;
                        }
                        else
                        {
                            traversed |= TRAVERSED_CW;
                        }
                    }
                    else
                    {
                        if (traceBackwards)
                        {
                            traversed |= TRAVERSED_CW;
                        }
                        else
                        {
                            traversed |= TRAVERSED_CCW;
                        }
                    }
                }
                
                // Root cracks share the centre's coordinates but not the object. Handing over the
                // neighbour's own startPoint makes the identity test in the next call recognise
                // its start.
                if (parentCrack == null && result == startPoint)
                {
                    result = nextCrack.startPoint;
                }
                // Whether the walk goes backward on the next crack depends on the traced side and
                // on which way that crack turns relative to this one.
                nextCrack.traceShard(shard, traceDirection, result, cw ^ Vector2D.cross(direction.x, direction.y, nextCrack.direction.x, nextCrack.direction.y) < 0, this);
            }
        }
    }
    
    /**
     * One polygon in traversal order; once closed, it holds an interleaved vertex buffer
     * positioned at its vertex mean, plus a velocity and a tumble axis.
     */
    private class Shard extends Object3D
    {
        float rotation;
        float tumbleX, tumbleY, tumbleZ;
        float tumbleSpeed;
        float vx,vy,vz;
        Vector points;
        int vertexCount;
        ByteBuffer vertices;
        
        public Shard()
        {
            points = new Vector();
        }
        
        /**
         * A repeated point, compared by value, means the loop is closed. The polygon is built once
         * and false tells traceShard to stop recursing.
         */
        public boolean addPoint(Vector2D point)
        {
            if (points.contains(point))
            {
                constructObject();
                return false;
            }
            else
            {
                points.addElement(point);
                return true;
            }
        }
        
        /**
         * Places the object at the plain mean of its corner points, not the area centroid;
         * vertices are then stored relative to it.
         */
        private void recenter()
        {
            float centerX = 0;
            float centerY = 0;
            int size = points.size();
            for (int i = 0; i < size; i++)
            {
                Vector2D point = (Vector2D)points.elementAt(i);
                centerX += point.x;
                centerY += point.y;
            }
            centerX /= size;
            centerY /= size;
            setPosition(centerX, centerY, 0);
        }
        
        private void constructObject()
        {
            recenter();

            vertexCount = points.size();
            // Four floats of four bytes per vertex, x, y, s and t, giving the 16-byte stride used
            // in doRender; GL needs a direct buffer in native order.
            int size = vertexCount * 4 * 4;
            vertices = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            FloatBuffer buffer = vertices.asFloatBuffer();
            float centerX = getX();
            float centerY = getY();
            // Interleave points from both ends so the polygon can be drawn as a triangle strip
            for (int i = 0; i < vertexCount; i++)
            {
                // Index order alternates between front and back. For 5 points it is 0, 4, 1, 3, 2,
                // which as a triangle strip fans across a convex polygon.
                Vector2D point = (Vector2D)points.elementAt(i % 2 == 0 ? i / 2 : vertexCount - i / 2 - 1);
                buffer.put(point.x - centerX);
                buffer.put(point.y - centerY);
                // Texture coordinates map the rectangle onto [0,1]; t is flipped because y grows
                // downward here.
                buffer.put(point.x / ShardMaker.this.width);
                buffer.put((ShardMaker.this.height - point.y) / ShardMaker.this.height);
            }
            vertices.rewind();
            
            // Outward offset from the shatter centre with z set to speed, rescaled to length
            // speed. Example: offset (30,40) and speed 50 give length 70.7 and a velocity of about
            // (21.2, 28.3, 35.4).
            vx = centerX - ShardMaker.this.centerX;
            vy = centerY - ShardMaker.this.centerY;
            vz = ShardMaker.this.speed;
            float invMagnitude = ShardMaker.this.speed / (float)Math.sqrt(vx * vx + vy * vy + vz * vz);
            vx *= invMagnitude;
            vy *= invMagnitude;
            vz *= invMagnitude;
            // Random axis drawn from the cube [-1,1)^3 and normalized.
            tumbleX = Random.sharedRandom.nextFloat() * 2 - 1;
            tumbleY = Random.sharedRandom.nextFloat() * 2 - 1;
            tumbleZ = Random.sharedRandom.nextFloat() * 2 - 1;
            float oneOverLength = 1 / (float)Math.sqrt(tumbleX * tumbleX + tumbleY * tumbleY + tumbleZ * tumbleZ);
            tumbleX *= oneOverLength;
            tumbleY *= oneOverLength;
            tumbleZ *= oneOverLength;
            
            tumbleSpeed = (Random.sharedRandom.nextFloat() * ShardMaker.this.baseTumbleSpeed);
        }

        public boolean needsUpdates()
        {
            return true;
        }

        /**
         * The angle wraps by one full turn at most per call, which holds while tumbleSpeed*dt
         * stays under 2π.
         */
        public void update(float dt)
        {
            translateWorld(vx * dt, vy * dt, vz * dt);
            rotation += tumbleSpeed * dt;
            if (rotation >= 2* Math.PI)
            {
                rotation -= 2 * Math.PI;
            }
            setRotateRad(rotation, tumbleX, tumbleY, tumbleZ);
        }

        public void doRender(GL10 gl)
        {
            // Offset 8 skips x and y to reach s and t; both pointers share the 16-byte stride. The
            // texture pointer is set first because the next position(0) call moves the same buffer
            // back to the start.
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 16, vertices.position(8));
            gl.glVertexPointer(2, GL10.GL_FLOAT, 16, vertices.position(0));
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
        }
        public void render(GL10 gl)
        {
            // The push and pop keep this shard's transformation from leaking into the next sibling
            // drawn.
            gl.glPushMatrix();
            recomputeTransformation();
            gl.glMultMatrixf(t, 0);
            doRender(gl);
            gl.glPopMatrix();
        }
    }
    
    /**
     * Parent object that draws a set of shards with texturing on and face culling off, so both
     * faces of a tumbling piece show.
     */
    public static class ShardDisplayer extends Object3D
    {
        OpenGLState myState = new OpenGLState(new OpenGLState.Changer[]{
                new OpenGLState.CullFacesChanger(false)});
        public ShardDisplayer()
        {
            
        }
        
        /**
         * Every element must be an Object3D; the Vector returned by shatter() holds Shard objects.
         */
        public ShardDisplayer(Vector shards)
        {
            for (int i = 0, size = shards.size(); i < size; i++)
            {
                addChild((Object3D)shards.elementAt(i));
            }
        }
        
        @Override
        public void render(GL10 gl)
        {
            // The state stack restores culling after the children are drawn; the texture is bound
            // around super.render, which draws the children.
            OpenGLStateStack stack = Director.getStateStack();
            stack.push(gl, myState);
            
            gl.glEnable(GL10.GL_TEXTURE_2D);

            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            texture.bind();
            
            super.render(gl);
            
            texture.unbind();
            stack.popState(gl);
        }
    }
}
