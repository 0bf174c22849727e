/*
 * Shows an animated tutorial: a device sprite holds a group made of the paddle, a contact point
 * and a hand, and that group travels around the device's screen area along a looping curved path.
 * In multitouch mode, a second hand also taps a fire point with a shockwave, in step with the
 * movement; otherwise the multitouch sprites stay null and a trackball text layout is used. The
 * constructor creates the sprites, setupTutorialView positions them from the "TutorialView" layout
 * with built-in defaults, and scheduleAnimations must run after it, because it needs screenRect
 * and the paddle's size. Normalised path points are turned into pixel points and written into a
 * shared static buffer.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

public class TutorialView extends View {
	private Sprite device, paddle, handPaddle, moveContact;
	private Sprite fireContact, fireContactShockwave, handUp, handDown;
	private Label moveText, fireText;
	/**
	 * screenRect is the area the paddle group moves within; both its starting centre and every
	 * path point are derived from it.
	 */
	private Rect.Int screenRect;
	private View paddleHandGroup;

	/**
	 * Each fire cycle lasts 1 s: half with the hand down, half with it up.
	 */
	private static final float SHOOT_REP_DURATION = 1f;

	//
	// Format: { { to_x }, { to_y } }
	//
	private static final float[][][] moveCoords = {
		{ { .5f, .5f, .5f, .7f }, { .5f, .5f, .9f, .9f } },
		{ { .7f, .9f, .9f, .9f }, { .9f, .9f, .8f, .5f } },
		{ { .9f, .9f, .7f, .5f }, { .5f, .3f, .3f, .3f } },
		{ { .5f, .3f, .2f, .2f }, { .3f, .3f, .3f, .4f } },
		{ { .2f, .2f, .5f, .5f }, { .4f, .5f, .5f, .5f } },
		{ { .5f, .5f, .1f, .1f }, { .5f, .5f, .3f, .2f } },
		{ { .1f, .3f, .1f, .2f }, { .2f, .2f, .8f, .8f } },
		{ { .2f, .3f, .6f, .8f }, { .8f, .8f, .2f, .1f } },
		{ { .8f, 1f, .8f, .8f }, { .1f, 0f, 1f, 1f } },
		{ { .8f, .8f, .8f, .5f }, { 1f, 1f, .1f, .1f } },
		{ { .5f, .2f, .2f, .2f }, { .1f, .1f, .6f, .7f } },
		{ { .2f, .2f, .5f, .5f }, { .7f, 1f, .5f, .5f } },
	};

	/**
	 * This is a buffer with the same shape as moveCoords, filled by fixCoords with pixel
	 * positions. Being static, it is shared by every instance and rewritten each time one is
	 * built. Each moveCoords segment gives four x and four y control values as fractions of the
	 * paddle's travel range. Each segment starts where the previous one ends, and the last ends at
	 * (.5, .5) where the first begins, so the loop is seamless.
	 */
	private static final float[][][] fixedMoveCoords = makeArrayMatching(moveCoords);

	public TutorialView(boolean showText, boolean multitouch) {
		super();

		setInteractionEnabled(false);

		device = new Sprite("tutorial_device.ctx");
		paddle = new Sprite("tutorial_paddle.ctx");
		handPaddle = new Sprite("tutorial_hand_paddle.ctx");
		moveContact = new Sprite("tutorial_contactpoint.ctx");

		// Only multitouch mode creates these sprites; later code checks handDown and handUp for
		// null to choose the layout and the animation.
		if(multitouch) {
			handUp = new Sprite("tutorial_hand_up.ctx");
			fireContact = new Sprite("tutorial_contactpoint.ctx");
			fireContactShockwave = new Sprite("tutorial_contactpoint.ctx");
			handDown = new Sprite("tutorial_hand_down.ctx");
		}

		if(showText) {
			moveText = new Label(Strings.getString("TutorialMove"));
			String fireString = multitouch ? Strings.getString("TutorialLaunch") : Strings.getString("TutorialTrackballLaunch");
			fireText = new Label(fireString);

			addChild(moveText);
			addChild(fireText);
		}

		paddleHandGroup = new View();
		paddleHandGroup.addChild(paddle);
		// The group is sized while it holds only the paddle, so its centre anchor is based on the
		// paddle's size.
		paddleHandGroup.sizeToFit();
		paddleHandGroup.setAnchorPoint(0.5f, 0.5f);

		addChild(device);
		paddleHandGroup.addChild(paddle);
		paddleHandGroup.addChild(moveContact);
		paddleHandGroup.addChild(handPaddle);
		// The group is a child of the device, so its positions are relative to the device.
		device.addChild(paddleHandGroup);
		if(multitouch) {
			addChild(handUp);
		}

		setupTutorialView();
		scheduleAnimations();
	}

	private void setupTutorialView() {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("TutorialView", true);
		Insets.Int contentInsets = Insets.toInt(dict.getInsets("contentInsets", 40, 40, 40, 40));
		int instructionsHeight = contentInsets.top;

		// first set the device's and hand's position
		device.setPosition(dict.getPoint("deviceLoc", 67, 0));
		// Layout points are offset by the content insets, e.g. the default deviceLoc (67, 0) with
		// insets of 40 becomes (107, 40).
		device.setPosition(device.getX() + contentInsets.left, device.getY() + instructionsHeight);
		if(handDown != null) {
			handDown.setPosition(dict.getPoint("handDownLoc", 0, 41));
			handDown.setPosition(handDown.getX() + contentInsets.left, handDown.getY() + instructionsHeight);
			fireContact.setPosition(dict.getPoint("fireContactLoc", 110, 68));
			fireContact.setPosition(fireContact.getX() + contentInsets.left, fireContact.getY() + instructionsHeight);
			fireContactShockwave.setPosition(fireContact.getX(), fireContact.getY());
			fireContactShockwave.setAnchorPoint(0.5f, 0.5f);
			handUp.setPosition(dict.getPoint("handUpLoc", 0, 41));
			handUp.setPosition(handUp.getX() + contentInsets.left, handUp.getY() + instructionsHeight);
		}

		screenRect = toIntRect(dict.getRect("screenRect", 40, 18, 230, 152));

		moveContact.setPosition(dict.getPoint("paddleContactOffset", 32, 50));
		handPaddle.setPosition(dict.getPoint("paddleHandOffset", 7, 58));
		// The group starts at the centre of the screen area; the default rect (40, 18, 230, 152)
		// gives (155, 94).
		paddleHandGroup.setPosition(screenRect.w / 2 + screenRect.x, screenRect.h / 2 + screenRect.y);

		if(moveText != null) {
			moveText.sizeToFit();
			fireText.sizeToFit();
		}
		
		sizeToFit();
		// After fitting the children, the right and bottom insets are added; the left and top
		// insets are already part of the positions.
		setSize(getWidth() + contentInsets.right, getHeight() + contentInsets.bottom);
		
		if(moveText != null) {
			Point moveTextLoc = dict.getPoint("moveTextLoc", 250, -10);
			// Trackball layout: the fire text goes below the device's screen area. If 1.1 × its
			// height would pass the screen bottom, it is raised to leave 1.2 × its height instead.
			if(handDown == null) {
				int defaultY = screenRect.h + handPaddle.getHeight() + device.getY();
				if((int)(fireText.getHeight() * 1.1f) + defaultY > Director.screenSize.height) {
					defaultY = Director.screenSize.height - (int)(fireText.getHeight() * 1.2f);
				}
				fireText.setWidth(getWidth() - contentInsets.right);
				fireText.setHorizontalAlignment(2);
				fireText.setPosition(dict.getPoint("trackballFireTextLoc", 0, defaultY));
				fireText.setX(fireText.getX() + contentInsets.left);
				// The device is centred in the view, and by default the move text is centred above
				// the device.
				device.setX((getWidth() - device.getWidth()) / 2);
				moveText.setPosition(dict.getPoint("trackballMoveTextLoc", device.getX() + (device.getWidth() - moveText.getWidth()) / 2, moveTextLoc.getY()));
				sizeToFit();
				// The view is refitted after the moves and regains its right inset, while its
				// height is kept.
				setSize(getWidth() + contentInsets.right, getHeight());
			} else {
				fireText.setPosition(dict.getPoint("fireTextLoc", 25, -10));
				moveText.setPosition(moveTextLoc);
			}
		}
	}
	
	private void scheduleAnimations() {
		Vector actions = new Vector();

		// This must run after setupTutorialView has set screenRect, and it overwrites the shared
		// buffer on every call.
		fixCoords(moveCoords, fixedMoveCoords);
		int i;
		for(i = 0; i < moveCoords.length; i ++) { actions.addElement(makeMove(fixedMoveCoords[i])); }
		SequenceAction moveActions = new SequenceAction(actions);

		if(handUp != null) {
			Vector shootActions = new Vector();
			float totalDuration = moveActions.getDuration();
			// The fire cycles fill whole seconds of the move sequence's duration, e.g. 9.5 s gives
			// 9 cycles followed by a 0.5 s wait.
			int reps = (int)(totalDuration / SHOOT_REP_DURATION);
			
			java.lang.Runnable down = new java.lang.Runnable() {
				// The shockwave sequence is built once and rewound on each tap: it scales from 1
				// to 1.5 and fades to 0 over 0.2 s, then detaches the sprite.
				private SequenceAction fireContactShockwaveActions = new SequenceAction(
						new CompositeAction(
								new ScaleAction(0.2f, fireContactShockwave, 1f, 1.5f),
								new FadeToAction(0.2f, fireContactShockwave, 0f)
						),
						new CommonAction.RemoveFromParentAction(fireContactShockwave)
				);

				@Override
				public void run() {
					handUp.removeFromParent();
					addChild(fireContact);
					addChild(fireContactShockwave);
					// The previous run left the shockwave at scale 1.5 and opacity 0, so both
					// values are reset before it replays.
					fireContactShockwave.setScale(1f);
					fireContactShockwave.setOpacity(1f);
					fireContactShockwaveActions.rewind();
					fireContactShockwave.addAction(fireContactShockwaveActions);
					addChild(handDown);
				}
			};

			java.lang.Runnable up = new java.lang.Runnable() {
				@Override
				public void run() {
					handDown.removeFromParent();
					fireContact.removeFromParent();
					addChild(handUp);
				}
			};

			for(i = 0; i < reps; i ++) {
				shootActions.addElement(new CallFunctionAction(down));
				shootActions.addElement(new WaitAction(SHOOT_REP_DURATION / 2f));
				shootActions.addElement(new CallFunctionAction(up));
				shootActions.addElement(new WaitAction(SHOOT_REP_DURATION / 2f));
			}
			shootActions.addElement(new WaitAction(totalDuration - SHOOT_REP_DURATION * reps)); // follow move action length
			// Tapping and moving run side by side inside one repeating composite, so both restart
			// together on every loop.
			addAction(new RepeatForeverAction(new CompositeAction(new SequenceAction(shootActions), moveActions)));
		} else {
			addAction(new RepeatForeverAction(moveActions));
		}
	}

	private void fixCoords(float[][][] original, float[][][] newArray) {
		// Maps fraction 0 to the paddle's centre at the rect's left edge plus half the paddle, and
		// 1 to the right edge minus half, keeping the paddle inside. For example, x 40, w 230 and
		// a 50-wide paddle give xOff 65 and xScale 180, so 0.5 maps to 155.
		int xOff = screenRect.x + paddle.getWidth() / 2;
		int yOff = screenRect.y + paddle.getHeight() / 2;
		int xScale = screenRect.w - paddle.getWidth();
		int yScale = screenRect.h - paddle.getHeight();

		for(int i = 0; i < original.length; i ++) {
			float[] prevOriginalX = original[i][0];
			float[] prevNewX = newArray[i][0];
			float[] prevOriginalY = original[i][1];
			float[] prevNewY = newArray[i][1];

			for(int j = 0; j < prevOriginalX.length; j ++) {
				// Writes into newArray in place, so its shape must match the original's, which
				// makeArrayMatching guarantees.
				prevNewX[j] = (prevOriginalX[j] * xScale) + xOff;
				prevNewY[j] = (prevOriginalY[j] * yScale) + yOff;
			}
		}
	}

	private MoveAction makeMove(float[][] cp) {
		// Each path segment lasts 0.75 s and uses four control points per axis.
		return new MoveAction(0.75f, paddleHandGroup, cp, false, false);
	}

	private static float[][][] makeArrayMatching(float[][][] original) {
		// Only allocates arrays of the same shape, filled with zeros; no values are copied.
		float[][][] newArray = new float[original.length][][];
		for(int x = 0; x < original.length; x ++) {
			float[][] prev = original[x];
			newArray[x] = new float[prev.length][];
			for(int y = 0; y < prev.length; y ++) {
				float[] prevLower = prev[y];
				newArray[x][y] = new float[prevLower.length];
			}
		}

		return newArray;
	}

	private Rect.Int toIntRect(Rect rect) {
		// A rect that is already a Rect.Int is reused; any other rect is converted.
		return rect instanceof Rect.Int ? (Rect.Int)rect : new Rect.Int(rect);
	}
}
