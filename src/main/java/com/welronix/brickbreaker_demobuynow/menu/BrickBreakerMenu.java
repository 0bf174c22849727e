/*
 * Thin Menu subclass for the game's menus; the two-argument constructor passes false as Menu's
 * third argument.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;

public class BrickBreakerMenu extends Menu {

    public BrickBreakerMenu(MenuView parent) {
        super(parent);
    }

    public BrickBreakerMenu(MenuView parent, String backButtonTitle) {
        super(parent, backButtonTitle, false);
    }
}
