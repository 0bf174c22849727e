/*
 * Shows a power-up help page: an overview paragraph followed by three collapsible Sections for
 * paddle, ball and other power-ups. Each Section's content is built only when the provider asks
 * for it. The page listens to its sections, and when one changes height it moves every later child
 * and passes the change on to its own listeners.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.ui.View;

import java.util.Vector;

public class PowerUps extends HelpContentView implements Resizable, Resizable.ResizeListener {
	/**
	 * Section IDs; they go to each Section and come back to the provider to choose a heading and a
	 * content view.
	 */
	private static final int PADDLE = 0;
	private static final int BALL = 1;
	private static final int OTHER = 2;
	
	/**
	 * Listeners registered through addResizeListener; each one is told about every height change
	 * of this page.
	 */
	private Vector resizeListeners = new Vector();
	
	public PowerUps(int width) {
		super(width);
		
		addTextArea(Strings.getString("HelpPowerUpsOverview"));
		
		addSection(PADDLE);
		addSection(BALL);
		addSection(OTHER);
		
		sizeToFit();
	}
	/**
	 * Stacks the section at nextY and registers this page for its height changes; provider is
	 * already set here, because field initialisers run before the constructor body continues past
	 * super.
	 */
	private Section addSection(int section) {
	    Section result = new Section(section, provider, getWidth());
	    addChild(result);
	    result.addResizeListener(this);
	    result.setY(nextY);
	    nextY += result.getHeight();
	    return result;
	}
	
	@Override
	public void addResizeListener(ResizeListener listener) {
	    resizeListeners.addElement(listener);
	}
	
	/**
	 * Only children after the changed one in child order move. Example: if section two grows by
	 * 40, section three moves down 40 and sections one and two stay put.
	 */
	public void resized(View child, int heightChange) {
	    Vector childViews = getChildrenNodes();
	    int count = childViews.size();
	    boolean moveAlong = false;
	    for (int i = 0; i < count; i++) {
	        View view = (View)childViews.elementAt(i);
	        if (moveAlong) {
	            view.setY(view.getY()+heightChange);
	        }
	        else if (view == child) {
	            moveAlong = true;
	        }
	    }
	    // The page's own height follows the change, and then the same delta is reported upward.
	    setHeight(getHeight()+heightChange);
        count = resizeListeners.size();
        for (int i = 0; i < count; i++) {
            ((ResizeListener)resizeListeners.elementAt(i)).resized(this, heightChange);
        }
	}
	
	/**
	 * Maps a section ID to its content class and localised heading; any ID other than PADDLE or
	 * BALL falls through to the "other" content.
	 */
	private Section.SectionContentProvider provider = new Section.SectionContentProvider() {
        public View getContentView(int section, int width) {
            if (section == PADDLE) {
                return new PaddlePowerUps(width);
            }
            else if (section == BALL) {
                return new BallPowerUps(width);
            }
            else {
                return new OtherPowerUps(width);
            }
        }

        public String getHeading(int section) {
            if (section == PADDLE) {
                return Strings.getString("HelpPowerUpsPaddleTitle");
            }
            else if (section == BALL) {
                return Strings.getString("HelpPowerUpsBallTitle");
            }
            else {
                return Strings.getString("HelpPowerUpsOtherTitle");
            }
        }
	};
}
