/*
 * Draws the menu title bar centred near the top, with rows of brick sprites filling the screen on
 * both sides. It changes the title text or image either at once or with an animation. Bar images,
 * crop offsets, text insets and the font come from the "MainScene.MenuTitleView" layout
 * dictionary. Two TitleHolder views take turns: titleLabel is the one shown inside the clipping
 * view titleClipper, while secondLabel receives the incoming title, slides in beside the outgoing
 * one and then trades places with it. The full animation first pops the bricks from the screen
 * edges inward, then pops the bar, before the slide.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

public class MenuTitleView extends View {
	private Image brickIn, brickOut;
	private Sprite titleView;
	private View titleClipper;
	private TitleHolder titleLabel, secondLabel;
	private Sprite[] leftBricks, rightBricks;
	private int brickCount;
	private Rect textClipRect;
	private Rect.Int textClipRectMain;
	private Image titleBarOut, titleBarMainOut, titleBarIn, titleBarMainIn;
	/**
	 * Seconds the bar stays in its raised image. It also sets the brick ripple: with more than two
	 * bricks per side, all brick pops together span twice this value.
	 */
	public static final float POP_OUT_TIME = .15f;
	/**
	 * Style values for setTitle. ANIMATION_FULL runs the brick and bar pops and a lead-in wait
	 * before the slide; ANIMATION_SLIDE_ONLY runs only the label slide.
	 */
	public static final int ANIMATION_FULL = 0, ANIMATION_SLIDE_ONLY = 1;

	public MenuTitleView() {
		setInteractionEnabled(false);
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("MainScene.MenuTitleView", true);

		int outStateImageOffset = dict.getInt("outStateImageOffset", 0);
		int smallOutStateImageOffset = dict.getInt("smallOutStateImageOffset", 0);
		// The brick crop offset falls back to the main bar's offset when it is not configured.
		int brickOutStateImageOffset = dict.getInt("brickOutStateImageOffset", outStateImageOffset);

		brickIn = Image.getImage("title_block_down.ctx");
		brickOut = Image.getImage("title_block_up.ctx");
		// Drops the top offset rows of the raised brick image and keeps its full width; the two
		// raised bar images below are cropped the same way with their own offsets.
		brickOut = brickOut.getSubimage(0, brickOutStateImageOffset, brickOut.getWidth(), brickOut.getHeight() - brickOutStateImageOffset);

		titleBarOut = dict.getImage("titleOtherOut");
		titleBarMainOut = dict.getImage("titleMainOut");
		titleBarOut = titleBarOut.getSubimage(0, smallOutStateImageOffset, titleBarOut.getWidth(), titleBarOut.getHeight() - smallOutStateImageOffset);
		titleBarMainOut = titleBarMainOut.getSubimage(0, outStateImageOffset, titleBarMainOut.getWidth(), titleBarMainOut.getHeight() - outStateImageOffset);
		titleBarIn = dict.getImage("titleOtherIn");
		titleBarMainIn = dict.getImage("titleMainIn");

		titleView = new Sprite();
		titleView.setImage(titleBarIn);
		titleView.setSize(titleBarIn.getWidth(), titleBarIn.getHeight());
		// Centres the bar: with a 480-wide screen and a 300-wide bar, titleLeft is 90.
		int titleLeft = (Director.screenSize.width - titleBarIn.getWidth()) / 2;
		titleView.setX(titleLeft);
		titleView.setAnchorPoint(0.5f, 0);

		titleClipper = new View();
		titleClipper.setSize(titleBarIn.getWidth(), titleBarIn.getHeight());
		titleClipper.setAnchorPoint(0, .6f);
		titleView.addChild(titleClipper);

		int brickWidth = brickIn.getWidth();
		// Enough bricks per side to cover the gap beside the bar, rounded up. With screen 480, bar
		// 300 and bricks 40 wide, 180 / 80 = 2.25 gives 3 per side, so the outermost brick reaches
		// past the screen edge.
		brickCount = (int) Math.ceil((Director.screenSize.width - titleBarIn.getWidth()) / (float) (2 * brickWidth));
		addChild(titleView);
		leftBricks = new Sprite[brickCount];
		rightBricks = new Sprite[brickCount];
		int titleRight = titleLeft + titleBarIn.getWidth();
		for (int i = 0; i < brickCount; i++) {
			Sprite left = new Sprite(brickIn);
			leftBricks[i] = left;
			addChild(left);
			// Index 0 is the outermost brick on each side and index brickCount-1 sits next to the
			// bar, so looping by index pops bricks from the screen edges inward.
			left.setX(titleLeft - (brickCount - i) * brickWidth);
			left.setAnchorPoint(.5f, 0);
			Sprite right = new Sprite(brickIn);
			rightBricks[i] = right;
			right.setX((brickCount - i - 1) * brickWidth + titleRight);
			right.setAnchorPoint(.5f, 0);
			addChild(right);
		}

		titleLabel = new TitleHolder();
		titleClipper.addChild(titleLabel);

		// This holder is not attached here; it joins the clipper only when an animated change
		// starts.
		secondLabel = new TitleHolder();

		// Must run after titleView, titleClipper and both holders exist, because it sizes them
		// from the bar's rect.
		setupNode();

		setHeight(titleBarIn.getHeight());
	}

	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("MainScene.MenuTitleView", true);

		Insets.Int textAreaInsets = Insets.toInt(dict.getInsets("textAreaInsets"));
		// Taken from the bar's rect with x reset to 0 so it is relative to the clipper, then
		// shrunk by the configured insets.
		textClipRect = titleView.getRect();
		textClipRect.setX(0);
		textClipRect.inset(textAreaInsets);
		titleClipper.setClipRect(textClipRect);

		// Built from the main bar image size instead, and used whenever a title image is shown.
		textClipRectMain = new Rect.Int(0, 0, titleBarMainIn.getWidth(), titleBarMainIn.getHeight());
		Insets textAreaInsetsMain = dict.getInsets("textAreaInsetsMain");
		textClipRectMain.inset(textAreaInsetsMain);

		ConcreteFont font = dict.getFont("font");
		this.titleLabel.setTitleFont(font);
		this.secondLabel.setTitleFont(font);
		this.titleLabel.setRect(textClipRect);
		this.secondLabel.setRect(textClipRect);
	}

	public void setTitle(String title) {
		// Plain text with no animation, so the forward flag has no effect.
		setTitle(title, false, false, true);
	}

	public void setTitle(String title, boolean image, boolean animated, boolean forward) {
		setTitle(title, image, animated, forward, ANIMATION_FULL);
	}

	public String getTitle() {
		return titleLabel.getTitle();
	}

	public void setTitle(String title, boolean image, boolean animated, boolean forward, int style) {
		// Without animation, the current holder is updated in place, and the bar image and both
		// holders' clip rects are switched to match text or image.
		if (!animated) {
			if (image) {
				titleLabel.setTitleImage(title);
				titleView.setImage(titleBarMainIn);
				titleClipper.setClipRect(textClipRectMain);
				titleLabel.setRect(textClipRectMain);
				secondLabel.setRect(textClipRectMain);
			} else {
				titleLabel.setTitleString(title);
				titleView.setImage(titleBarIn);
				titleClipper.setClipRect(textClipRect);
				titleLabel.setRect(textClipRect);
				secondLabel.setRect(textClipRect);
			}
		} else {
			// Read before anything changes, so the slide distance can account for leaving an image
			// title.
			final boolean wasImage = titleLabel.isImage();

			if (style == ANIMATION_FULL) {
				float popWaitTime = 0;
				float brickPopTime = POP_OUT_TIME;
				// Bricks pop one after another on each side. With more than two per side the total
				// is held at 0.3 s, so 3 bricks get 0.1 s each; otherwise each brick takes 0.15 s.
				if (leftBricks.length > 2) {
					brickPopTime = (2 * POP_OUT_TIME) / leftBricks.length;
				}

				for (int i = 0; i < leftBricks.length; i++) {
					addBrickPop(leftBricks[i], popWaitTime, brickPopTime);
					addBrickPop(rightBricks[i], popWaitTime, brickPopTime);
					popWaitTime += brickPopTime;
				}

				// The bar pops once the last brick has started: at 0.3 s for three bricks, or 0.15
				// s for one.
				addTitlePop(popWaitTime, image);
			}
			if (image) {
				secondLabel.setTitleImage(title);
				secondLabel.setY(textClipRectMain.getY());
			} else {
				secondLabel.setTitleString(title);
				secondLabel.setY(textClipRect.getY());
			}
			// The incoming holder starts one clip height from its resting y: on the +y side when
			// forward, the -y side otherwise. The taller image clip height is used if either the
			// old or the new title is an image.
			if (forward) {
				if (!image && !wasImage)
					secondLabel.setY(secondLabel.getY() + textClipRect.getHeight());
				else
					secondLabel.setY(secondLabel.getY() + textClipRectMain.getHeight());
			} else {
				if (!image && !wasImage)
					secondLabel.setY(secondLabel.getY() - textClipRect.getHeight());
				else
					secondLabel.setY(secondLabel.getY() - textClipRectMain.getHeight());
			}

			// The lead-in delay applies only to the full style and is longer when going forward;
			// slide-only starts the swap at once.
			Action wait = style == ANIMATION_FULL ? new WaitAction(forward ? .46f : .1f) : null;
			// Attaching secondLabel and turning clipping on only when the swap begins keeps the
			// incoming holder hidden until then, and keeps both holders inside the text area while
			// they slide.
			Action prepareSwap = new CallFunctionAction(new Runnable() {
				public void run() {
					titleClipper.addChild(secondLabel);
					titleClipper.setClippingEnabled(true);
				}
			});
			// newY uses the same clip height as secondLabel's offset but the opposite sign, so
			// both holders travel that distance in the direction that undoes the offset.
			float newY;
			if (!image && !wasImage)
				if (forward)
					newY = -textClipRect.getHeight();
				else
					newY = textClipRect.getHeight();
			else if (forward)
				newY = -textClipRectMain.getHeight();
			else
				newY = textClipRectMain.getHeight();
			// Both moves run together over 0.15 s along the same path, keeping the two holders one
			// slot apart.
			Action swap = new CompositeAction(new MoveAction(.15f, titleLabel, new float[][] { { 0, 0 }, { 0, newY } }, true, true), new MoveAction(.15f, secondLabel, new float[][] { { 0, 0 }, { 0, newY } }, true, true));
			// Once the slide ends, the old holder is detached and the references swap. titleLabel
			// is then the visible holder again, and the detached one is reused as secondLabel on
			// the next change.
			Action finalizeSwap = new CallFunctionAction(new Runnable() {
				public void run() {
					titleLabel.removeFromParent();
					TitleHolder temp = titleLabel;
					titleLabel = secondLabel;
					secondLabel = temp;
					titleClipper.setClippingEnabled(false);
				}
			});

			if (wait != null)
				addAction(new SequenceAction(wait, prepareSwap, swap, finalizeSwap));
			else
				addAction(new SequenceAction(prepareSwap, swap, finalizeSwap));
		}
	}

	/**
	 * Schedules on the bar a raise after popWaitTime, a hold of POP_OUT_TIME, and a settle into
	 * the resting bar image for the new title.
	 */
	private void addTitlePop(float popWaitTime, final boolean isImage) {
		final Action waitAction = new WaitAction(popWaitTime);
		// Captured when scheduled, before popIn changes the bar image, so popOut still knows
		// whether an image title was showing.
		final boolean wasImage = titleView.getImage() == titleBarMainIn;
		final Action popOut = new CallFunctionAction(new Runnable() {
			public void run() {
				Image img;
				// The small raised bar is used only when neither the old nor the new title is an
				// image.
				if (!wasImage && !isImage) {
					img = titleBarOut;
				} else {
					img = titleBarMainOut;
				}
				titleView.setImage(img);
				titleView.setSize(img.getWidth(), img.getHeight());
				titleClipper.setClipRect(!wasImage && !isImage ? MenuTitleView.this.textClipRect : MenuTitleView.this.textClipRectMain);
				titleLabel.setSize((!wasImage && !isImage ? MenuTitleView.this.textClipRect : MenuTitleView.this.textClipRectMain).getSize());
				secondLabel.setSize((!wasImage && !isImage ? MenuTitleView.this.textClipRect : MenuTitleView.this.textClipRectMain).getSize());
				// Draws the raised bar above the bricks.
				titleView.getParentNode().bringChildToFront(titleView);
				// Anchors the clipper at its horizontal centre and at its own top offset, scales
				// it by the chosen bar's raised-to-resting height ratio, then recentres it on the
				// raised image, so the text grows with the bar.
				titleClipper.setAnchorPoint(.5f, -(float) titleClipper.getY() / titleClipper.getHeight());
				titleClipper.setScale(!wasImage && !isImage ? (float) titleBarOut.getHeight() / titleBarIn.getHeight() : (float) titleBarMainOut.getHeight() / titleBarMainIn.getHeight());
				titleClipper.setPosition(img.getWidth() / 2, titleClipper.getY());
			}
		});
		final Action waitWhileOut = new WaitAction(POP_OUT_TIME);
		final Action popIn = new CallFunctionAction(new Runnable() {
			public void run() {
				Image img;
				if (isImage) {
					img = titleBarMainIn;
				} else {
					img = titleBarIn;
				}
				titleView.setImage(img);
				titleView.setSize(img.getWidth(), img.getHeight());
				titleClipper.setClipRect(isImage ? MenuTitleView.this.textClipRectMain : MenuTitleView.this.textClipRect);
				titleLabel.setSize((isImage ? MenuTitleView.this.textClipRectMain : MenuTitleView.this.textClipRect).getSize());
				secondLabel.setSize((isImage ? MenuTitleView.this.textClipRectMain : MenuTitleView.this.textClipRect).getSize());
				// Undoes the raise: scale returns to 1, and anchor and position return to 0, 0.
				titleClipper.setScale(1.0f);
				titleClipper.setAnchorPoint(0, 0);
				titleClipper.setPosition(0, 0);
			}
		});

		Action sequence = new SequenceAction(waitAction, popOut, waitWhileOut, popIn);
		titleView.addAction(sequence);
	}

	/**
	 * Swaps the brick to its raised image after wait seconds, holds it for popOutTime, then
	 * restores the resting image. A zero wait omits the WaitAction, so the first pair of bricks
	 * rises at once.
	 */
	private void addBrickPop(final Sprite brick, float wait, float popOutTime) {
		final Action waitAction;
		if (wait > 0) {
			waitAction = new WaitAction(wait);
		} else {
			waitAction = null;
		}
		final Action popOut = new CallFunctionAction(new Runnable() {
			public void run() {
				brick.setImage(brickOut);
				// Raised bricks draw above their neighbours and the bar.
				bringChildToFront(brick);
			}
		});
		final Action waitWhileOut = new WaitAction(popOutTime);
		final Action popIn = new CallFunctionAction(new Runnable() {
			public void run() {
				brick.setImage(brickIn);
			}
		});

		Action sequence = waitAction != null ? new SequenceAction(waitAction, popOut, waitWhileOut, popIn) : new SequenceAction(popOut, waitWhileOut, popIn);
		brick.addAction(sequence);
	}

	/**
	 * Shows either a text label or an image sprite, with at most one of them attached at a time.
	 * Both children are created on first use and kept for reuse.
	 */
	private static class TitleHolder extends View {
		private Label label;
		private Sprite image;
		private ConcreteFont font;

		public void setTitleString(String s) {
			if (label == null) {
				label = new Label(s);
				// A label created here takes the holder's current size and the font stored earlier
				// by setTitleFont.
				label.setSize(getWidth(), getHeight());
				label.setAlignment(34);
				label.setFont(font);
			}
			label.setText(s);
			if (label.getParentNode() != this)
				addChild(label);
			if (image != null) {
				if (image.getParentNode() != null) {
					removeChild(image);
				}
			}
		}

		/**
		 * True only while the image sprite is attached, not merely once it has been created.
		 */
		public boolean isImage() {
			return image != null && image.getParentNode() != null;
		}

		public String getTitle() {
			// Returns the last text that was set, or null before any text title; showing an image
			// does not clear it.
			return label != null ? label.getText() : null;
		}

		public void setTitleImage(String imageName) {
			if (image == null) {
				image = new Sprite(imageName);
			}
			image.setImageName(imageName);
			if (image.getParentNode() != this)
				addChild(image);
			if (label != null && label.getParentNode() != null)
				removeChild(label);

			// Centres the sprite within the holder's current size.
			image.setPosition((getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2);
		}

		public void setTitleFont(ConcreteFont f) {
			if (label != null) {
				label.setFont(f);
			}
			// Stored so that a label created later also gets this font.
			font = f;
		}

		/**
		 * Each setRect overload resizes the label and recentres the image to the new width and
		 * height, then applies the rect to the holder itself.
		 */
		public void setRect(int x, int y, int w, int h) {
			if (label != null)
				label.setSize(w, h);
			if (image != null)
				image.setPosition((w - image.getWidth()) / 2, (h - image.getHeight()) / 2);
			super.setRect(x, y, w, h);
		}

		public void setRect(Rect rect) {
			if (label != null)
				label.setSize(rect.getWidth(), rect.getHeight());
			if (image != null)
				image.setPosition((rect.getWidth() - image.getWidth()) / 2, (rect.getHeight() - image.getHeight()) / 2);
			super.setRect(rect);
		}

		public void setRect(float x, float y, float w, float h) {
			if (label != null)
				label.setSize(w, h);
			if (image != null)
				image.setPosition((w - image.getWidth()) / 2, (h - image.getHeight()) / 2);
			super.setRect(x, y, w, h);
		}
	}

}
