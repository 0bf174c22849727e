/*
 * Lets a view announce height changes: listeners added through addResizeListener receive the view
 * and the signed change in height.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.ui.View;

public interface Resizable {
    public interface ResizeListener {
        public void resized(View view, int heightChange);
    }
    
    public void addResizeListener(ResizeListener listener);
}
