/*
 * Extends AdWhirlLayout to forward ad events to an AdsManager and to let that manager start and
 * stop ad rotation directly. A new ad (pushSubView) reports adRecieved, and rollover reports
 * adFailed with whether another network remains. Non-zero size changes report sizeChanged. Nothing
 * is forwarded until setManager is called.
 */
package com.welronix.brickbreaker_demobuynow;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;

public class ConcreteAdWhirlLayout extends AdWhirlLayout {

	private AdsManager manager;
	
	public ConcreteAdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context, keyAdWhirl);
	}
	
	public ConcreteAdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setManager(AdsManager theManager) {
		manager = theManager;
	}
	
	public void pushSubView(ViewGroup nextView) {
		super.pushSubView(nextView);
		if (manager != null)
			manager.adRecieved();
	}
	
    public void rollover() {
    	super.rollover();
    	if (manager != null)
			manager.adFailed(nextRation != null);
    }
    
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
    	// Only visibility changes of this layout itself start or stop the ad refresh:
    	if(changedView == this)
    		super.onWindowVisibilityChanged(visibility);
    }
    
    /**
     * Both methods reuse the superclass's window-visibility handling to pause or resume rotation
     * whatever the real window state is.
     */
    public void stopAdRefresh() {
    	super.onWindowVisibilityChanged(View.INVISIBLE);
    }
    
    public void startAdRefresh() {
    	super.onWindowVisibilityChanged(View.VISIBLE);
    }
    
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height is not forwarded, so the close button is never laid out against
		// an empty banner.
		if (manager != null && w != 0 && h != 0) {
			manager.sizeChanged(w, h);
		}
	}
    
    public void rotateThreadedNow() {
    	System.out.println("rotateThreadedNow called!");
    	super.rotateThreadedNow();
    }
}
