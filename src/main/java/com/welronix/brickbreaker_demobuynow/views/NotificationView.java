/*
 * Shows banner notifications that slide up from the bottom of the screen as overlay views, one at
 * a time. displayNotification puts each view in a static queue and shows the next one only when
 * none is displayed. A shown banner slides in with a small overshoot, rests for its time, and
 * slides out. Its last step clears displayedNotification, shows the next queued banner and removes
 * itself from the overlay. A touch, or the 'd' key through the dismiss delegate, starts the
 * slide-out early.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.scene.SceneDelegate;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.Insets;
import com.welronix.util.Queue;

public class NotificationView extends View
{
	/**
	 * Duration of each slide, used for both the slide in and the slide out.
	 */
	private static final float SLIDE_IN_TIME = 0.3f;
	/**
	 * top is the gap between the resting banner and the screen bottom; over is how far past that
	 * point the slide overshoots.
	 */
	private static final int top;
	private static final int over;
	private static final int horizontalEdgeDistance;
	private static SceneDelegate dismissDelegate;

	static
	{
		LayoutDictionary layout = Layout.getDefaultProperties().getDictionary("NotificationView");
		top = layout.getInt("top");
		over = layout.getInt("over");
		horizontalEdgeDistance = layout.getInt("horizontalEdgeDistance");

	}

	/**
	 * Pending notifications; get is treated as returning null when nothing is queued.
	 */
	private static Queue queue = new Queue();
	/**
	 * Holds the banner on screen; while it is non-null, displayNextNotificationInQueue returns at
	 * once, so at most one banner shows.
	 */
	private static NotificationView displayedNotification;
	private static boolean notificationDismissInstructionsNeedsDisplay = false;

	private ExpandingImageView background = new ExpandingImageView();
	private Label headingLabel;
	private Label detailLabel;
	private float timeOnScreen;
	private boolean closed;

	/**
	 * time is how long the banner rests between the slide in and the slide out.
	 */
	public NotificationView(String heading, String detail, float time, boolean isFromNewStuff)
	{
		background.setFillMode(0);
		headingLabel = new Label(heading);
		detailLabel = new Label(detail);
		detailLabel.setWraps(true);
		addChild(background);
		background.addChild(headingLabel);
		background.addChild(detailLabel);
		timeOnScreen = time;

		setupNode();
	}

	/**
	 * If another banner is showing, this one waits until that banner's slide-out calls
	 * displayNextNotificationInQueue.
	 */
	public static void displayNotification(NotificationView view)
	{
		queue.put(view);
		displayNextNotificationInQueue();

		if (notificationDismissInstructionsNeedsDisplay)
		{
			notificationDismissInstructionsNeedsDisplay = false;
			Preferences.getSharedPreferences().set("NotificationDismissInstructionsDisplayed", true);
			NotificationView.displayNotification(new NotificationView("Notifications",
					"Press \"d\" to dismiss quickly.", 5, true));
		}
	}

	private static void displayNextNotificationInQueue()
	{
		if (displayedNotification != null)
			return;

		// An empty queue stores null, so a later call can display again.
		final NotificationView view = (NotificationView) queue.get();
		displayedNotification = view;
		if (view == null)
			return;

		int x = (Director.screenSize.width - view.getWidth()) / 2;
		int startY = Director.screenSize.height;
		// Example: screen 480 high, banner 80 high, top 10 gives finalY 390. The path 480, 390,
		// 390 - over, 390 rises past the rest point and settles back.
		final int finalY = Director.screenSize.height - view.getHeight() - top;
		view.setY(startY);

		view.addAction(new SequenceAction(new MoveAction(SLIDE_IN_TIME, view, new float[][] {
				{ x, x, x, x },
				{ startY, finalY, finalY - over, finalY } }, false, false), new WaitAction(view.timeOnScreen),
				new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						view.animateOut();
					}
				})));

		// Overlay updates and events are switched on so the actions run and touches reach the
		// banner.
		Director.addOverlayView(view);
		Director.setOverlaySceneReceivesUpdates(true);
		Director.setOverlaySceneReceivesEvents(true);
	}

	/**
	 * Builds a key handler that starts the slide-out of the displayed banner on 'd' and reports
	 * the key as handled.
	 */
	private static void makeDismissDelegate()
	{
		dismissDelegate = new SceneDelegateAdapter()
		{
			public boolean keyEvent(Scene scene, KeyEvent e)
			{
				if (displayedNotification != null && e.getCharacter() == 'd')
				{
					displayedNotification.animateOut();
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * The closed flag stops a second slide-out when a touch and the timer both trigger one.
	 */
	private void animateOut()
	{
		if (closed)
			return;

		closed = true;

		int x = (Director.screenSize.width - getWidth()) / 2;

		final int finalY = Director.screenSize.height - getHeight() - top;
		int startY = Director.screenSize.height;

		// The banner rises by over first and then drops below the screen edge.
		addAction(new SequenceAction(new MoveAction(SLIDE_IN_TIME, this, new float[][] {
				{ x, x, x, x },
				{ finalY, finalY - over, finalY, startY } }, false, false), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				// displayedNotification is cleared before the next banner is shown, or that call
				// would return at once. The next banner switches updates and events back on after
				// they were switched off just above.
				displayedNotification = null;
				Director.setOverlaySceneReceivesUpdates(false);
				Director.setOverlaySceneReceivesEvents(false);
				displayNextNotificationInQueue();
				Director.removeOverlayView(NotificationView.this);
			}
		})));
	}

	/**
	 * Any touch on an open banner dismisses it; after closing, touches are reported as not
	 * handled.
	 */
	public boolean touchDown(TouchEvent.Touch t, TouchEvent e)
	{
		if (closed)
			return false;

		animateOut();
		return true;
	}

	/**
	 * Sizes the heading to one font line and the detail to its wrapped height, stacks them inside
	 * the content insets, and makes the view as large as its background.
	 */
	private void setupNode()
	{
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("NotificationView");

		LayoutDictionary backgroundDict = dict.getDictionary("background");
		background.setImage(backgroundDict.getImage("image"));
		background.setStaticEdgeInsets(backgroundDict.getInsets("insets"));

		Insets.Int insets = Insets.toInt(dict.getInsets("contentInsets"));
		// Example: screen 480 wide, edge distance 10 and insets of 12 on each side give 480 - 20 -
		// 24 = 436.
		int contentWidth = Director.screenSize.width - horizontalEdgeDistance * 2 - insets.left - insets.right;

		ConcreteFont headingFont = dict.getFont("headingFont");
		headingLabel.setFont(headingFont);
		headingLabel.setSize(contentWidth, headingFont.getHeight());

		ConcreteFont detailFont = dict.getFont("detailFont");
		detailLabel.setFont(detailFont);
		detailLabel.setSize(contentWidth, detailFont.getHeight());
		// The width is set first, so fitting only grows the height to the wrapped lines.
		detailLabel.sizeToFit();

		headingLabel.setPosition(insets.left, insets.top);
		detailLabel.setPosition(insets.left, headingLabel.getY() + headingLabel.getHeight());

		int contentHeight = headingLabel.getHeight() + detailLabel.getHeight();
		background.setSize(insets.left + contentWidth + insets.right, insets.top + contentHeight + insets.bottom);
		// The view takes the background's size, so the centering and slide positions use the real
		// banner size.
		setSize(background.getWidth(), background.getHeight());
	}

}
