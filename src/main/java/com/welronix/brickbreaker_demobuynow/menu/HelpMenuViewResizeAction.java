/*
 * Animates a MenuView's frame along a Bezier curve whose four values are x, y, width and height,
 * re-laying out the top RulesMenu at each step. Scroll state is saved once from the starting
 * position and restored after every resize so the same content stays in view.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.control.MenuView;
import com.welronix.util.Rect;

public class HelpMenuViewResizeAction extends BezierAction {
    MenuView view;
    RulesMenu menu;
    Rect scrollRect;
    RulesMenu.ScrollInfo info;

    public HelpMenuViewResizeAction(float duration, MenuView view, float[][] controlPoints) {
        super(duration, controlPoints);
        this.view = view;
        menu = (RulesMenu)view.getTopMenu();
        scrollRect = view.getScrollPosition(null);
        info = menu.saveScrollState(scrollRect.getY());
        // A 1x1 rect makes scrollToRect aim at a single point, the restored y, rather than a
        // region.
        scrollRect.setSize(1, 1);
    }

    @Override
    protected void update(float[] values) {
        view.setRect(values[0], values[1], values[2], values[3]);
        menu.resize((int)values[2]);
        scrollRect.setY(menu.loadScrollState(info));
        view.scrollToRect(scrollRect, false);
    }

    @Override
    public Action deepCopy() {
        // copying is not supported
        return null;
    }
}
