/*
 * Editor room view that keeps one EditorBrick3D per level brick, follows the Level's brick
 * additions and removals, and shows a translucent WallRing around the layer being edited. The view
 * mode picks the axis the layer runs along (0 z, 1 x, 2 y) and takes away the wall that would
 * block that view. setCursor then moves the ring to the chosen layer and fades the bricks on one
 * side of it. update advances a static pulse that selected bricks read. unregisterListeners undoes
 * the listener registration made in the constructor.
 */
package com.welronix.brickbreaker_demobuynow.editor.object3d;

import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.brickbreaker_demobuynow.game.BrickInfo;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.Room;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;

import java.util.Vector;

public class EditorRoom3D extends Room3D implements Level.Listener
{
    private Level level;
    private int viewMode;
    private WallRing ring;
    /**
     * Editor bricks in creation order; every lookup scans it and compares bricks by identity.
     */
    private Vector bricks;
    
    public EditorRoom3D(Room r)
    {
        super(r);
        // If the superclass constructor calls the overridden makeBrick, the vector already exists
        // at this point; the null check keeps those bricks instead of replacing the list.
        if(bricks == null)
            bricks = new Vector();
        ring = new WallRing();
        blendedThings.addChild(ring);
        // Places the ring first among the blended children.
        blendedThings.sendChildToBack(ring);
        level = r.getLevel();
        level.addListener(this);
        
        // HACK center in z:
        ring.setScale(15.9f, 11.9f, 13f/level.getDepth());  // Hack for a 13 z extent
        // Starts on layer 0 in view mode 0.
        setCursor(0);
    }
    
    public void update(float dt)
    {
        // Advances three radians per second and wraps at 2π, so one pulse lasts about 2.1 seconds.
        pulseCyclePosition += dt*3;
        if(pulseCyclePosition >= 2*Math.PI)
        {
            pulseCyclePosition -= 2*Math.PI;
        }
        // Maps the cosine onto 0..1: 1 at the start of the cycle, 0 halfway through.
        pulseValue = (((float)Math.cos(pulseCyclePosition))*.5f+.5f);
        super.update(dt);
    }
    
    
    public void setViewMode(int mode)
    {
        if(viewMode != mode)
        {
            // Restores the wall the previous mode took away, so at most one wall is missing at any
            // time.
            switch(viewMode) // restore any objects that we may have removed
            {
                case 0: /* Do nothing */ break;
                case 1:
                    wallGroup.addChild(rightWall);
                    break;
                case 2:
                    wallGroup.addChild(topWall);
                    break;
            }
            viewMode = mode;
            switch(mode)
            {
                case 0:
                    ring.setScale(15.9f, 11.9f, 13f/level.getDepth());  // Hack for a 13 z extent
                    ring.resetRotation();
                    break;
                case 1:
                    // A quarter turn about y makes the ring face the x axis; the z scale now sets
                    // one x layer's thickness, e.g. 1 for a width of 16.
                    ring.setScale(15.9f, 11.9f, 16f/level.getWidth());  // Hack for a 16 x extent
                    ring.resetRotation();
                    ring.rotateY((float)Math.PI/2);
                    // Stays detached while in this mode and is added back by the next mode change.
                    rightWall.removeFromParent();
                    break;
                case 2:
                    ring.setScale(15.9f, 15.9f, 12f/level.getHeight());  // Hack for a 12 y extent
                    ring.resetRotation();
                    ring.rotateX((float)Math.PI/2);
                    topWall.removeFromParent();
                    break;
            }
        }
    }
    
    public void setCursor(int location)
    {
        switch(viewMode)
        {
            case 0: setCursorZ(location); break;
            // x layers are counted from the highest x: with width 16, location 0 selects x 15.
            case 1: setCursorX(level.getWidth() - location - 1); break;
            case 2: setCursorY(location); break;
        }
    }
    
    private void setCursorZ(int z)
    {
        // HACK center in z:
        ring.setPosition(0,0,(-.5f - z)*13/level.getDepth() - 3);
        int count = bricks.size();
        for(int i=0;i<count;i++)
        {
            EditorBrick3D brick = (EditorBrick3D)bricks.elementAt(i);
            BrickInfo b = (BrickInfo)brick.getBrick();
            if(b.z < z)
            {
                // The earlier value shows whether the brick was fully visible, that is, whether it
                // is being faded for the first time.
                float percent = brick.getVisiblePercent();
                // The fade halves with each layer of distance: one layer gives 0.4, two give 0.2,
                // three give 0.1.
                float newPercent = .8f*(float)Math.pow(.5f,z - b.z);
                brick.setVisiblePercent(newPercent);
                if(percent == 1) // re-add it to front of rendering so it is not occluded
                {
                    brick.removeFromParent();
                    readdBrick(brick,b);
                }
            }
            else
            {
                float percent = brick.getVisiblePercent();
                // Bricks on the cursor layer or past it go back to full visibility; they are
                // re-added only if they had been faded.
                if(percent != 1)
                {
                    brick.setVisiblePercent(1);
                    brick.removeFromParent();
                    readdBrick(brick,b);
                }
            }
        }
    }
    
    private void setCursorY(int y)
    {
        // HACK center in y:
        ring.setPosition(0, 6 - (0.5f+y)*(12/(float)level.getHeight()), -8);
        int count = bricks.size();
        for(int i=0;i<count;i++)
        {
            EditorBrick3D brick = (EditorBrick3D)bricks.elementAt(i);
            BrickInfo b = (BrickInfo)brick.getBrick();
            if(b.y < y)
            {
                float percent = brick.getVisiblePercent();
                float newPercent = .8f*(float)Math.pow(.5f,y - b.y);
                brick.setVisiblePercent(newPercent);
                if(percent == 1) // re-add it to front of rendering so it is not occluded
                {
                    brick.removeFromParent();
                    readdBrick(brick,b);
                }
            }
            else
            {
                float percent = brick.getVisiblePercent();
                if(percent != 1)
                {
                    brick.setVisiblePercent(1);
                    brick.removeFromParent();
                    readdBrick(brick,b);
                }
            }
        }
    }
    
    private void setCursorX(int x)
    {
        // With width 16, x 0 puts the ring at -7.5 and x 15 at 7.5.
        ring.setPosition((0.5f+x)*(16/(float)level.getWidth()) + -8, 0, -8);
        int count = bricks.size();
        for(int i=0;i<count;i++)
        {
            EditorBrick3D brick = (EditorBrick3D)bricks.elementAt(i);
            BrickInfo b = (BrickInfo)brick.getBrick();
            // In this mode the bricks with a higher x than the cursor fade, the opposite direction
            // to the y and z cases.
            if(b.x > x)
            {
                float percent = brick.getVisiblePercent();
                float newPercent = .8f*(float)Math.pow(.5f,b.x - x);
                brick.setVisiblePercent(newPercent);
                if(percent == 1) // re-add it to front of rendering so it is not occluded
                {
                    brick.removeFromParent();
                    readdBrick(brick,b);
                }
            }
            else
            {
                float percent = brick.getVisiblePercent();
                if(percent != 1)
                {
                    brick.setVisiblePercent(1);
                    brick.removeFromParent();
                    readdBrick(brick,b);
                }
            }
        }
    }
    
    public Room getRoom()
    {
        return room;
    }
    /**
     * Static, so all editor rooms share them; update is the only code shown that changes them, and
     * EditorBrick3D reads pulseValue.
     */
    static float pulseCyclePosition;
    static float pulseValue;

    public void brickAdded(BrickInfo brick)
    {
        makeBrick(brick);
    }

    public void brickRemoved(BrickInfo brick)
    {
        int count = bricks.size();
        for(int i=0;i<count;i++)
        {
            EditorBrick3D brick3D = (EditorBrick3D)bricks.elementAt(i);
            if(brick3D.getBrick() == brick)
            {
                // Drops only the first matching entry from the list and stops there.
                bricks.removeElementAt(i);
                return;
            }
        }
    }
    

    /**
     * Overrides Room3D's brick factory so that each brick shown is an editor brick tracked in the
     * list.
     */
    protected void makeBrick(Brick brick)
    {
        if(bricks == null)
            bricks = new Vector();
        EditorBrick3D brick3D = new EditorBrick3D(brick,this,brickGroup);
        readdBrick(brick3D,brick);
        bricks.addElement(brick3D);
    }

    /**
     * Matches by identity, not equality; returns null when the brick has no view.
     */
    public EditorBrick3D getBrick3D(BrickInfo brick)
    {
        int count = bricks.size();
        for(int i=0;i<count;i++)
        {
            EditorBrick3D brick3D = (EditorBrick3D)bricks.elementAt(i);
            if(brick3D.getBrick() == brick)
            {
                return brick3D;
            }
        }
        return null;
    }

    public void unregisterListeners()
    {
        level.removeListener(this);
    }
}
