/*
 * Lays out help rows for power-ups, one row per call to addPowerUp. A row is a spinning 3D model
 * of a Special with an optional extra view beside it, centred across the page, and then a title
 * and description text block. The preview comes from makePreviewView. It is pulled out of its
 * parent and wrapped, along with the extra view, in a CenteringView that is stacked at nextY.
 * addLocalizedPowerUp looks up both strings from a short name and hands them to addPowerUp.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.object3d.Special3D;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.RotationAxis3DAction;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class PowerUpContentView extends HelpContentView {
    public PowerUpContentView(int width) {
        super(width);
    }

    protected void addPowerUp(String name, String description, int special, View additionalView) {
        // nextY is saved and restored around makePreviewView, so the row's vertical advance comes
        // only from topView's height further down.
        int initialY = nextY;
        View3D currentPreview = makePreviewView(false, true);
        nextY = initialY;
        
        // The preview's state change numbered 3 is dropped and depth-buffer writes are turned off,
        // so the model draws without writing depth values.
        currentPreview.removeStateChangeNamed(3);
        currentPreview.addStateChange(new OpenGLState.DepthMaskChanger(false));
        final Special thisSpecial = new Special(null, special);
        thisSpecial.setRadius(1.5f);
        final Special3D special3D = new Special3D(thisSpecial);
        // A half turn about X flips the model before any animation is applied.
        special3D.rotateParentX((float) Math.PI);
        // The wrapper node lets the special be positioned and animated as a child of the preview;
        // every render rebuilds the special's state with accumulate(null) and then draws it.
        Object3D appearanceHelper = new Object3D() {
            @Override
            public void doRender(GL10 gl) {
                Object state = special3D.accumulate(null);
                special3D.render(gl, state);
            }
        };
        currentPreview.addChild(appearanceHelper);
        appearanceHelper.setPosition(0, 0, -1.35f);
        // Repeats forever a rotation of special3D through a full 2π turn, so the model keeps
        // spinning while the help page is shown.
        appearanceHelper.addAction(new RepeatForeverAction(new RotationAxis3DAction(2.0f, special3D, (float) Math.PI * 2,
                1, false)));
        
        int totalWidth = getWidth();
        // Example: preview 64 wide, spacing 8 and extra view 100 give a content width of 172; on a
        // 300-wide page the preview starts at x=64.
        int contentWidth = currentPreview.getWidth() + (additionalView != null ? (imageTextSpacing + additionalView.getWidth()) : 0);
        currentPreview.setPosition((totalWidth - contentWidth)/2, 0);
        // Both views are detached so CenteringView can adopt them, keeping the relative x offsets
        // set here.
        currentPreview.removeFromParent();
        if (additionalView != null) {
            additionalView.setPosition(currentPreview.getX()+imageTextSpacing+currentPreview.getWidth(), 0);
            additionalView.removeFromParent();
        }

        // The constructor re-centres the children by their bounding box, so the positions above
        // only fix the gap between the two views.
        CenteringView topView = new CenteringView(currentPreview, additionalView, totalWidth);
        topView.setY(nextY);
        nextY += topView.getHeight();
        addChild(topView);
        
        addTextArea(name, description, 0, totalWidth);
    }
    
    protected void addLocalizedPowerUp(String name, int special, View additionalView) {
        // Keys are built by wrapping the name, so "Foo" reads "HelpFooTitle" and
        // "HelpFooDescription".
        addPowerUp(Strings.getString("Help" + name + "Title"), Strings.getString("Help" + name + "Description"), special, additionalView);
    }
    
    /**
     * Container that keeps its children centred as a group within a given width, and can be
     * re-centred later through resize.
     */
    private static class CenteringView extends View implements DynamicResizable {
        public CenteringView(View view1, View view2, int width) {
            addChild(view1);
            if (view2 != null) {
                addChild(view2);
            }
            resize(width);
            sizeToFit();
        }
        
        /**
         * Finds the horizontal extent of all children, then shifts every child by the same amount.
         * Example: children spanning x 10 to 110 in a width of 300 give contentWidth 100, left 100
         * and translate 90.
         */
        public void resize(int newWidth) {
            setWidth(newWidth);
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            Vector children = getChildrenNodes();
            int count = children.size();
            for (int i = 0; i < count; i++) {
                View child = (View)children.elementAt(i);
                int x = child.getX();
                int width = child.getWidth();
                if (x < minX) {
                    minX = x;
                }
                if (x+width > maxX) {
                    maxX = x+width;
                }
            }
            int contentWidth = maxX-minX;
            int left = (newWidth-contentWidth)/2;
            int translate = left-minX;
            for (int i = 0; i < count; i++) {
                View child = (View)children.elementAt(i);
                child.setX(child.getX()+translate);
            }
        }
        
		/**
		 * Draws only the children, offset by this view's position, and undoes the translation
		 * afterwards so sibling views are not shifted.
		 */
		public void render(GL10 gl) {
            if (visible) {
                float dx = getXf();
                float dy = getYf();
                gl.glTranslatef(dx, dy, 0);
                lastUID = uid;
                renderChildren(gl);
                gl.glTranslatef(-dx, -dy, 0);
            }
        }
	}
}
