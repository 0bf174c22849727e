/*
 * InformationView for in-game use: no tab panel, its own title, the first tab picked on every
 * appearance, and a focus view that draws only its children, shifted by its position.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.ui.View;

import javax.microedition.khronos.opengles.GL10;

public class InGameHelpView extends InformationView {

    public InGameHelpView(MenuManager menuManager) {
        super(menuManager);

    }

    @Override
    protected void addTabPanel() {
        // this view has no tab panel
    }

    @Override
    public void menuWillAppear(boolean animated) {
        super.menuWillAppear(animated);
        // Selected after the superclass setup, without animation, so the view always opens on tab
        // 0.
        setSelectedTab(0, false);

    }

    @Override
    public String getTitle() {
        return Strings.getString("InGameHelpTitle");
    }

    @Override
    protected View createFocusView() {
        return new View() {

            @Override
            public void render(GL10 gl) {
                // Translates to the view's position, draws the children, then undoes the
                // translation so later drawing is not offset; nothing of the view itself is drawn.
                if (visible) {
                    float dx = getXf();
                    float dy = getYf();
                    gl.glTranslatef(dx, dy, 0);
                    lastUID = uid;
                    renderChildren(gl);
                    gl.glTranslatef(-dx, -dy, 0);
                }
            }

        };
    }

}
