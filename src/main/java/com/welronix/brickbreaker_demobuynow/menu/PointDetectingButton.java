/*
 * A button that stores where it was last activated in one shared static point. A touch stores the
 * first touch's location. A trackball event stores the button's centre converted into scene
 * coordinates. The point is shared by all instances and changed in place, so it holds whichever
 * button received the latest event.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.Point;

public class PointDetectingButton extends Button
{
	public PointDetectingButton(String styleName)
	{
		super(styleName);
	}

	public PointDetectingButton(String styleName, boolean extendsDefaultStyle)
	{
		super(styleName, extendsDefaultStyle);
	}

	public PointDetectingButton(String label, String styleName, boolean extendsDefaultStyle)
	{
		super(label, styleName, extendsDefaultStyle);
	}

	public static final Point lastClickPoint = new Point.Int(0, 0);
	
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event)
	{
		lastClickPoint.set(touches[0].getLocation());
		
		return super.touchEvent(touches, event);
	}

	public boolean trackballEvent(TrackballEvent event)
	{
		lastClickPoint.set(getWidth() / 2, getHeight() / 2);
		// The centre is first set in the button's own coordinates, then converted in place into
		// the scene's coordinate space.
		View.convertPoint(this, getScene(), lastClickPoint, lastClickPoint);
		return super.trackballEvent(event);
	}
}
