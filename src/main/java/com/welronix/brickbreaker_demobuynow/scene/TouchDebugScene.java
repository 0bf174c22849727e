/*
 * Diagnostic scene that lists the device's multitouch support and navigation type, then marks each
 * current touch with a coloured ordinal label. The eight labels are built once in setupNode and
 * kept detached. Every touch event detaches all of them and re-adds one per touch that is not
 * ending, placed at that touch's location.
 */
package com.welronix.brickbreaker_demobuynow.scene;

import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.ui.Scene;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Label;
import com.welronix.util.RGBAColor;

public class TouchDebugScene extends Scene
{
	private Label[] labels;
	
	public TouchDebugScene()
	{
		setupNode();
	}
	
	private void setupNode()
	{
		Label stats = new Label();
		stats.setWraps(true);
		
		boolean multitouch = BrickBreakerApplication.getBrickbreakerApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		boolean distinctMultitouch = BrickBreakerApplication.getBrickbreakerApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT); 
		Configuration config = BrickBreakerApplication.getBrickbreakerApplication().getResources().getConfiguration();
		System.out.println((multitouch ? "Supports":"Doesn't support") + " multitouch!");
		System.out.println((distinctMultitouch ? "Supports":"Doesn't support") + " distinct multitouch!");
		
		String statsStr = "Multitouch: " + multitouch + "\n" +
						  "Distinct multi: " + distinctMultitouch + "\n" +
						  "Navigation: ";
		// Any navigation value other than D-pad or trackball is reported as NONE.
		statsStr += (config.navigation == Configuration.NAVIGATION_DPAD) ? "DPAD" : ((config.navigation == Configuration.NAVIGATION_TRACKBALL) ? "TRACKBALL" : "NONE");
		
		stats.setText(statsStr);
		stats.sizeToFit();
		addChild(stats);
		
		String[] labelsText = { "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth" };
		RGBAColor[] labelColors = { RGBAColor.getRedColor(), RGBAColor.getGreenColor(), RGBAColor.getBlueColor(), RGBAColor.getBrownColor(), RGBAColor.getGrayColor(), RGBAColor.getMagentaColor(), RGBAColor.getOrangeColor(), RGBAColor.getYellowColor() };
		labels = new Label[8];
		
		for(int i = 0; i < 8; i++)
		{
			Label label = new Label(labelsText[i]);
			label.sizeToFit();
			label.setBackgroundColor(labelColors[i]);
			// The centred anchor puts each label's middle on the touch point it is moved to.
			label.setAnchorPoint(0.5f, 0.5f);
			labels[i] = label;
		}
	}
	
	@Override
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent message)
	{
		// Every label is detached first, so labels for lifted touches disappear.
		for(int i = 0; i < 8; i++)
			labels[i].removeFromParent();

		// The labels come from the message's full touch list rather than the touches argument.
		TouchEvent.Touch[] allTouches = message.getTouches();
		// The label index is the touch's array position, so only the first eight touches get a
		// label
		for(int i = 0; i < allTouches.length; i++)
		{
			TouchEvent.Touch touch = allTouches[i];

			// State 1 is logged as a touch up and state 3 as a cancel, and neither gets a label;
			// every other state claims the touch for this scene.
			if(touch.getState() == 1)
				System.out.println("Touch up!");
			else if (touch.getState() == 3)
				System.out.println("Touch event cancelled!");
			else
			{
				touch.setTouchedNode(this);
				if(i < labels.length)
				{
					addChild(labels[i]);
					labels[i].setPosition(touch.getLocation());
				}
			}
		}
		
		return(true);
	}
	
	@Override
	public boolean trackballEvent(TrackballEvent message)
	{
		// Trackball events are consumed and otherwise ignored.
		return(true);
	}
}
