/*
 * Open square frame of four half-transparent unit rectangles centred on the origin, which
 * EditorRoom3D scales, rotates and moves to outline the layer being edited. Top and bottom are
 * turned about x and sit at y ±0.5, left and right are turned about y and sit at x ±0.5, so the
 * frame spans one unit across.
 */
package com.welronix.brickbreaker_demobuynow.editor.object3d;

import com.welronix.ui.Object3D;
import com.welronix.ui.objects.Rectangle;

public class WallRing extends Object3D {

    private Rectangle topRect;
    private Rectangle bottomRect;
    
    private Rectangle leftRect;
    
    private Rectangle rightRect;
    
    public WallRing()
    {
        super();
        topRect = new Rectangle(1,1);
        topRect.setOpacity(.5f);
        topRect.rotateX((float)Math.PI/2);
        topRect.setPosition(0,(float)+.5,0);
        
        bottomRect = new Rectangle(1,1);
        bottomRect.setOpacity(.5f);
        bottomRect.rotateX((float)Math.PI/2);
        bottomRect.setPosition(0,(float)-.5,0);
        
        leftRect = new Rectangle(1,1);
        leftRect.setOpacity(.5f);
        leftRect.rotateY((float)Math.PI/2);
        leftRect.setPosition((float)-.5,0,0);
        
        rightRect = new Rectangle(1,1);
        rightRect.setOpacity(.5f);
        rightRect.rotateY((float)Math.PI/2);
        rightRect.setPosition((float).5,0,0);
        
        addChild(topRect);
        addChild(leftRect);
        addChild(rightRect);
        addChild(bottomRect);
        
    }


}
