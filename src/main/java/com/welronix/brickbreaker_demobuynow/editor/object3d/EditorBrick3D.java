/*
 * Editor-side brick renderer that adds a selection highlight and a cursor-driven fade to the game
 * brick drawing it inherits. EditorRoom3D calls setVisiblePercent as the cursor moves and
 * setSelected when a brick is picked. While a brick is selected, update scales its colour each
 * frame by the room's shared pulseValue, so the highlight only animates while the room's update
 * keeps advancing that value. Deselecting restores the brick's own colour at the current visible
 * fraction.
 */
package com.welronix.brickbreaker_demobuynow.editor.object3d;

import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.object3d.Brick3D;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.ui.objects.AtlasObjectGroup;

public class EditorBrick3D extends Brick3D
{
    private boolean selected;
    /**
     * Alpha factor used while selected: the visible fraction raised to at least 0.2, so a selected
     * brick stays visible even when the cursor has faded it.
     */
    private float selectedVisiblePercent = 1;
    
    public EditorBrick3D(Brick br, Room3D room, AtlasObjectGroup group)
    {
        super(br,room,group);
    }
    
    public float getVisiblePercent()
    {
        return visiblePercent;
    }
    
    public boolean needsUpdates()
    {
        // Keeps the brick in the per-frame update set while it is selected, so the pulse keeps
        // animating.
        return selected || super.needsUpdates();
    }
    
    public void update(float dt)
    {
        if(selected)
        {
            // pulseValue runs from 0 to 1, so each channel swings between half and one and a half
            // times its base; a red of 0.6 pulses between 0.3 and 0.9.
            setColor(brick.getRed()*(EditorRoom3D.pulseValue+.5f),
            brick.getGreen()*(EditorRoom3D.pulseValue+.5f),
            brick.getBlue()*(EditorRoom3D.pulseValue+.5f),
            brick.getAlpha()*selectedVisiblePercent);
        }
        super.update(dt);
    }
    
    public void setVisiblePercent(float percent)
    {
        visiblePercent = percent;
        selectedVisiblePercent = visiblePercent;
        // Example: a brick three layers from the cursor gets 0.8*0.125 = 0.1, which is drawn at
        // 0.1 opacity but highlighted at 0.2.
        if(selectedVisiblePercent < .2f)
            selectedVisiblePercent = .2f;
        // Invisible bricks are drawn at half opacity so the editor still shows them.
        setOpacity(brick.getAlpha()*visiblePercent*(brick.isInvisible()?.5f:1));
    }
    
    public Brick getBrick()
    {
        return brick;
    }

    public void setSelected(boolean b)
    {
        if(b != selected)
        {
            if(b)
            {
                if(!needsUpdates())
                    setNeedsUpdates(true);
                selected = true;
            }
            else if(!b)
            {
                selected = false;
                // Replaces the pulsed colour with the brick's own, keeping the cursor fade in the
                // alpha.
                setColor(brick.getRed(),brick.getGreen(),brick.getBlue(),brick.getAlpha()*visiblePercent);
                if(!needsUpdates())
                    setNeedsUpdates(false);
            }
        }
    }
    
    public void updatePosition()
    {
        setPosition(brick.getX(),brick.getY(),brick.getZ());
    }

    /**
     * Empty, so bricks shown in the editor do not react to hits.
     */
    public void hit(Brick brick, Vector3D where, PhysicsObject object)
    {
    }
}
