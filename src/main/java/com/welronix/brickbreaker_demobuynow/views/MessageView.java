/*
 * Shows a message box: a stretchable background image holding a wrapping text label and an
 * optional custom view, sized to fit its content and centered in a content rectangle. Sizes and
 * fonts come from the "MessageView" layout dictionary. setMessage and setCustomView both resize
 * the box through sizeMessageToFit. setVisible shows or hides the box either at once or with a
 * fade, scale or pop animation, and isVisible reports where a running animation is heading.
 * Touches and trackball clicks are handed to the MessageQueue given to forwardEventsTo.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.controllers.MessageQueue;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

public class MessageView extends View
{
	/**
	 * Animation styles for setVisible; any value not listed here switches visibility at once.
	 */
	public static final int ANIMATE_NONE = 0;
	public static final int ANIMATE_FADE = 1;
	public static final int ANIMATE_SCALE = 2;
	public static final int ANIMATE_POP = 3;
	/**
	 * The running show or hide action, wrapped so that its last step sets this back to null; a
	 * non-null value means an animation is in progress.
	 */
	private Action currentAnimation;
	private ExpandingImageView background;
	private View customView;
	private Label messageLabel;
	/*
	 * Max width is the maximum width that the view can take up. If the viewed size is less than this,
	 * it will be sized to fit.
	 */
	private int maxWidth;
	/**
	 * Receives every touch and trackball click, so it must be set through forwardEventsTo before
	 * any event arrives.
	 */
	private MessageQueue eventTarget;
	private Insets.Int textInsets;
	private Rect.Int contentRect;
	/**
	 * Visibility asked for by the latest setVisible; isVisible returns it while currentAnimation
	 * is non-null.
	 */
	private boolean targetVisible;

	public MessageView()
	{
		// Null makes the content rectangle the whole screen.
		this(null);
	}

	/**
	 * The view starts hidden and is centered in contentRectangle, or in the full screen when that
	 * is null.
	 */
	public MessageView(Rect.Int contentRectangle)
	{
		background = new ExpandingImageView();
		visible = false;

		addChild(background);

		messageLabel = new Label();
		messageLabel.setWraps(true);
		background.addChild(messageLabel);

		setFocusable(true);
		// Every focus direction points back at this view, so directional moves keep focus on the
		// message.
		setNextFocusOverride(0, 1, this);
		setNextFocusOverride(0, -1, this);
		setNextFocusOverride(1, 0, this);
		setNextFocusOverride(-1, 0, this);

		if (contentRectangle == null)
			contentRect = new Rect.Int(0, 0, Director.screenSize.width, Director.screenSize.height);
		else
			contentRect = contentRectangle;

		setupNode();
	}

	private void setupNode()
	{
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("MessageView", true);

		Image bgImage = dict.getImage("background");
		background.setImage(bgImage);
		background.setFillMode(0);
		Insets bgInsets = dict.getInsets("staticBackgroundInsets", 16, 16, 16, 16);
		background.setStaticEdgeInsets(bgInsets);

		Insets edgeInsets = dict.getInsets("edgeInsets", 20, 20, 20, 20);

		// Example: with the default edge insets of 20 and a screen 480 wide, maxWidth is 440.
		maxWidth = Director.screenSize.width - edgeInsets.getLeft() - edgeInsets.getRight();

		textInsets = Insets.toInt(dict.getInsets("textInsets", 16, 16, 16, 16));
		messageLabel.setPosition(textInsets.left, textInsets.top);

		ConcreteFont font = dict.getFont("font");
		messageLabel.setFont(font);
		messageLabel.setVerticalAlignment(32);
		messageLabel.setHorizontalAlignment(2);

		// Make our background view cover the entire screen, so that touches to it are all captured by us.
		setClickAreaPadding(Director.screenSize.height, Director.screenSize.height, Director.screenSize.width,
				Director.screenSize.width);

		// Centers the view in contentRect; the width and height differences are integer-divided
		// before the offset is added.
		float oneX = (contentRect.w - getWidth()) / 2 + contentRect.x;
		float oneY = (contentRect.h - getHeight()) / 2 + contentRect.y;

		setPosition(oneX, oneY);
	}

	/**
	 * Null clears the text but keeps the current box size; any other text resizes the box.
	 */
	public void setMessage(String message)
	{
		if (message == null)
		{
			messageLabel.setText("");
		}
		else
		{
			messageLabel.setText(message);
			sizeMessageToFit();
		}
	}

	/**
	 * Removes any previous custom view before adding the new one; sizeMessageToFit then places it
	 * under the label.
	 */
	public void setCustomView(View view)
	{
		if (customView != null)
			background.removeChild(customView);
		customView = view;
		if (customView != null)
			background.addChild(customView);

		sizeMessageToFit();
	}

	/**
	 * Wraps the label at the widest allowed text width, then narrows it to the text, stacks the
	 * custom view below, centers both in the wider of the two, and wraps the background around
	 * them with the text insets.
	 */
	private void sizeMessageToFit()
	{
		// Example: maxWidth 440 with insets of 16 on each side gives 408.
		int maxTextWidth = maxWidth - textInsets.left - textInsets.right;
		messageLabel.setWidth(maxTextWidth);
		messageLabel.sizeToFit();
		// Narrowing to the measured text width lets a short message produce a narrow box instead
		// of one as wide as maxWidth.
		messageLabel.setWidth(messageLabel.getTextWidth());

		int totalHeight = messageLabel.getHeight();
		int width = messageLabel.getWidth();
		if (customView != null)
		{
			totalHeight += customView.getHeight();
			width = Math.max(width, customView.getWidth());
			// Example: label 300 wide and custom view 200 wide give x = (300 - 200) / 2 + 16 = 66,
			// with y just below the label.
			customView.setPosition((width - customView.getWidth()) / 2 + textInsets.left, messageLabel.getY()
					+ messageLabel.getHeight());
		}

		messageLabel.setX((width - messageLabel.getWidth()) / 2 + textInsets.left);

		// The background is the content plus the text insets on every side.
		background.setSize(textInsets.left + width + textInsets.right, textInsets.top + totalHeight + textInsets.bottom);
		background.setPosition((getWidth() - background.getWidth()) / 2, (getHeight() - background.getHeight()) / 2);
	}

	/**
	 * Does nothing when isVisible already matches, and during an animation isVisible gives the
	 * target. Any running animation is removed first so two animations never drive the view at
	 * once.
	 */
	public void setVisible(boolean newVisibility, int animationStyle, float animationTime)
	{
		if (isVisible() != newVisibility)
		{
			if (currentAnimation != null)
				removeAction(currentAnimation);
			targetVisible = newVisibility;

			switch (animationStyle)
			{
				case ANIMATE_FADE:
					if (newVisibility)
					{
						// Showing sets the field at the start so the animation can be seen; hiding
						// clears it only in the final step.
						visible = true;
						setOpacity(0);
						currentAnimation = new FadeToAction(animationTime, this, 1);
					}
					else
					{
						currentAnimation = new SequenceAction(new FadeToAction(animationTime, this, 0),
								new CallFunctionAction(new Runnable()
								{
									public void run()
									{
										visible = false;
										// Resets the color to opaque white after the fade, so a
										// later show in another style is not left transparent.
										setColor(1, 1, 1, 1);
									}
								}));
					}

					break;

				case ANIMATE_SCALE:
					if (newVisibility)
					{
						visible = true;
						currentAnimation = new ScaleAction(animationTime, this, 0, 1);
					}
					else
					{
						currentAnimation = new SequenceAction(new ScaleAction(animationTime, this, 1, 0),
								new CallFunctionAction(new Runnable()
								{
									public void run()
									{
										visible = false;
										// Restores full size, so a later show that doesn't
										// scale isn't left at zero.
										setScale(1);
									}
								}));
					}
					break;

				// Pop scales from 0 to 1.5 and back to 1 while moving the origin along matching
				// points so the box stays centered, and it fades in over the first quarter of the
				// time.
				case ANIMATE_POP:
					int screenWidth = contentRect.w;
					int screenHeight = contentRect.h;

					// Example: contentRect 480 wide at x 0 and a view 200 wide give zeroX 240,
					// oneX 140 and oneFiveX 90.
					float zeroX = screenWidth / 2 + contentRect.x;
					float zeroY = screenHeight / 2 + contentRect.y;
					float oneX = (screenWidth - getWidth()) / 2 + contentRect.x;
					float oneY = (screenHeight - getHeight()) / 2 + contentRect.y;
					float oneFiveX = (screenWidth - (getWidth() * 1.5f)) / 2 + contentRect.x;
					float oneFiveY = (screenHeight - (getHeight() * 1.5f)) / 2 + contentRect.y;

					if (newVisibility)
					{
						visible = true;
						currentAnimation = new CompositeAction(new FadeToAction(animationTime / 4, this, 1),
								new ScaleAction(animationTime, this, 0, 1, 1.5f, 1), new MoveAction(animationTime, this,
										new float[][] { { zeroX, oneX, oneFiveX, oneX },
												{ zeroY, oneY, oneFiveY, oneY } }, false, false));
					}
					else
					{
						// Hiding runs the path in reverse. The fade waits three quarters of the
						// time and then takes the last quarter, so it ends when the scale and move
						// end.
						currentAnimation = new CompositeAction(new ScaleAction(animationTime, this, 1, 1.5f, 1, 0),
								new MoveAction(animationTime, this, new float[][] { { oneX, oneFiveX, oneX, zeroX },
										{ oneY, oneFiveY, oneY, zeroY } }, false, false), new SequenceAction(
										new WaitAction(animationTime * 3 / 4), new FadeToAction(animationTime / 4,
												this, 0), new CallFunctionAction(new Runnable()
										{
											public void run()
											{
												visible = false;
												setColor(1, 1, 1, 1);
												setScale(1);
												// Restores color, scale and the centered position so
												// the next show starts from the normal state.
												setPosition(oneX, oneY);
											}
										})));
					}
					break;

				// No animation: the field flips at once and the null leaves isVisible reading the
				// field directly.
				default:
					visible = newVisibility;
					currentAnimation = null;
					break;
			}

			if (currentAnimation != null)
			{
				// The added last step clears currentAnimation and, after a show, moves focus to
				// this view; an immediate show does not set focus here.
				currentAnimation = new SequenceAction(currentAnimation, new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						currentAnimation = null;
						if (visible)
							getScene().setFocusedView(MessageView.this);
					}
				}));
				addAction(currentAnimation);
			}
		}
	}

	public boolean isVisible()
	{
		// While an animation is running, this returns the visibility the animation is heading to. The field
		// is set to true at the start of a show and is only cleared at the end of a hide.
		return currentAnimation == null ? visible : targetVisible;
	}

	/**
	 * Every later touch and trackball click goes to messageQueue.
	 */
	public void forwardEventsTo(MessageQueue messageQueue)
	{
		eventTarget = messageQueue;
	}

	/**
	 * The queue's answer decides whether the touch counts as handled.
	 */
	public boolean touchEvent(TouchEvent.Touch[] t, TouchEvent e)
	{
		return eventTarget.touchEvent(t, e);
	}

	public boolean trackballClick(TrackballEvent e)
	{
		return eventTarget.trackballClick(e);
	}
}
