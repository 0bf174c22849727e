package com.welronix.ui.control;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * A button: a background image with a title over it. A click (a touch released over it, or a
 * trackball press and release while it has focus) applies the behaviour, then tells the
 * listeners in the order they were added. Behaviour 1 toggles the selection, 2 selects (and a
 * selected button of this kind takes no input) and deselects the other behaviour 2 buttons that
 * share its superview, anything else leaves it alone.
 * <p>
 * States: 0 normal, 1 pressed (held down or focused), 2 selected. The look comes from a style, a
 * dictionary at a dot path in the layout properties; a style that extends the default takes the
 * keys it lacks from "ui.Button". Keys: "title" (used when no title is given), "font",
 * "titleAlignment" (0 left, 1 right, 2 centre, the default) and "states", holding "normal",
 * "pressed" and "selected", each with a "background" {"image", "insets"} and a "fontColor". A
 * state without them looks normal. Its natural size fits the normal image and the title.
 */
public class Button extends Control {
	public static interface Listener {
		public void buttonClicked(Button button);
	}

	private static final String DEFAULT_STYLE = "ui.Button";
	private static final String[] STATES = {"normal", "pressed", "selected"};

	/** The background image, filling the button. */
	protected View buttonImage;
	private Label titleLabel = new Label();
	private LayoutDictionary style, defaultStyle;
	private Vector listeners = new Vector();
	private int behavior;
	private boolean pressed, focused, alterImageOnDisabled = true;
	private ConcreteFont[] fonts = new ConcreteFont[3];
	private RGBAColor[] fontColors = new RGBAColor[3];
	private int[] alignments = {-1, -1, -1};
	private Insets.Int insets;
	private Point.Float touchPoint = new Point.Float();
	private Rect.Float touchRect = new Rect.Float(0, 0, 0, 0);

	public Button() {
		this(null, DEFAULT_STYLE, false);
	}

	public Button(String title) {
		this(title, DEFAULT_STYLE, false);
	}

	public Button(String styleName, boolean extendsDefaultStyle) {
		this(null, styleName, extendsDefaultStyle);
	}

	public Button(String title, String styleName) {
		this(title, styleName, true);
	}

	public Button(String title, String styleName, boolean extendsDefaultStyle) {
		LayoutDictionary properties = Layout.getDefaultProperties();
		style = properties.getChildDictionary(styleName, false);
		if (extendsDefaultStyle)
			defaultStyle = properties.getChildDictionary(DEFAULT_STYLE, false);
		fonts[0] = styleFor("font").getFont("font");
		if (fonts[0] == null)
			fonts[0] = titleLabel.getFont();
		alignments[0] = styleFor("titleAlignment").getInt("titleAlignment", 2);
		for (int i = 0; i < STATES.length; i++)
			fontColors[i] = styleDictionary("states." + STATES[i]).getColor("fontColor");
		buttonImage = new ExpandingImageView();
		addChild(buttonImage);
		titleLabel.setInteractionEnabled(false);
		titleLabel.setText(title != null ? title : styleFor("title").getString("title", ""));
		addChild(titleLabel);
		setFocusable(true);
		refresh();
		sizeToFit();
	}

	/** The dictionary holding key: the style, or the default style when only it has the key. */
	private LayoutDictionary styleFor(String key) {
		return defaultStyle != null && !style.containsKey(key) ? defaultStyle : style;
	}

	private LayoutDictionary styleDictionary(String path) {
		LayoutDictionary d = style.getChildDictionary(path, false);
		return d.isEmpty() && defaultStyle != null ? defaultStyle.getChildDictionary(path, false) : d;
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}

	/** 1 toggles the selection on a click, 2 selects; other values leave it. */
	public void setBehavior(int behavior) {
		this.behavior = behavior;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setFontForState(int state, ConcreteFont font) {
		fonts[state] = font;
		refresh();
	}

	public void setFontColorForState(int state, RGBAColor color) {
		fontColors[state] = color;
		refresh();
	}

	public void setTitleAlignmentForState(int state, int alignment) {
		alignments[state] = alignment;
		refresh();
	}

	/** Whether a button without interaction is shown dimmed (the default). */
	public void setAlterImageOnDisabled(boolean alter) {
		alterImageOnDisabled = alter;
		refresh();
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
		refresh();
	}

	public void setInteractionEnabled(boolean enabled) {
		super.setInteractionEnabled(enabled);
		refresh();
	}

	/** False as well while a select (behaviour 2) button is selected. */
	public boolean isInteractionEnabled() {
		return super.isInteractionEnabled() && !(behavior == 2 && selected);
	}

	/** Performs a click: applies the behaviour, then tells the listeners. */
	public boolean click() {
		if (behavior == 1)
			setSelected(!selected);
		else if (behavior == 2) {
			View parent = getSuperView();
			for (int i = 0; parent != null && i < parent.getChildrenNodes().size(); i++) {
				Object other = parent.getChildrenNodes().get(i);
				if (other != this && other instanceof Button && ((Button) other).behavior == 2)
					((Button) other).setSelected(false);
			}
			setSelected(true);
		}
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++)
			((Listener) list[i]).buttonClicked(this);
		return true;
	}

	/** Pressed while a touch is held over it; a touch released over it clicks. */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		int type = event.getType();
		boolean over = type != 3 && isOver(touches[0]);
		setPressed(type != 1 && over);
		if (type == 1 && over)
			click();
		return true;
	}

	private boolean isOver(TouchEvent.Touch touch) {
		View parent = getSuperView();
		if (parent == null)
			return false;
		getTouchRect(touchRect);
		touch.getLocationInView(parent, touchPoint);
		return touchRect.contains(touchPoint.x, touchPoint.y);
	}

	public boolean trackballClick(TrackballEvent event) {
		setPressed(true);
		return true;
	}

	public boolean trackballUnclick(TrackballEvent event) {
		if (pressed) {
			setPressed(false);
			click();
		}
		return true;
	}

	protected void focusChanged(boolean focused) {
		this.focused = focused;
		refresh();
	}

	private void setPressed(boolean pressed) {
		if (this.pressed != pressed) {
			this.pressed = pressed;
			refresh();
		}
	}

	/** Sizes the button to hold its normal image and its title. */
	public void sizeToFit() {
		LayoutDictionary background = background(0);
		Insets.Int in = Insets.toInt(background.getInsets("insets", 0, 0, 0, 0));
		float width = titleLabel.getTextWidth() + in.left + in.right;
		float height = fonts[0].getHeight() + in.top + in.bottom;
		Image image = background.getImage("image");
		if (image != null) {
			width = Math.max(width, image.getWidth());
			height = Math.max(height, image.getHeight());
		}
		setSize(width, height);
	}

	public void setRect(float x, float y, float width, float height) {
		super.setRect(x, y, width, height);
		layoutContents();
	}

	/** The state's background dictionary, or the normal one when the state has no image. */
	private LayoutDictionary background(int state) {
		LayoutDictionary d = styleDictionary("states." + STATES[state] + ".background");
		return d.getString("image") == null && state != 0 ? background(0) : d;
	}

	/** Applies the look of the current state. */
	private void refresh() {
		int state = selected ? 2 : pressed || focused ? 1 : 0;
		LayoutDictionary background = background(state);
		ExpandingImageView image = (ExpandingImageView) buttonImage;
		image.setImage(background.getImage("image"));
		insets = Insets.toInt(background.getInsets("insets", 0, 0, 0, 0));
		image.setStaticEdgeInsets(insets);
		float opacity = alterImageOnDisabled && !interactionEnabled ? 0.5f : 1;
		image.setOpacity(opacity);
		RGBAColor c = fontColors[state] != null ? fontColors[state] : fontColors[0];
		if (c == null)
			c = RGBAColor.getWhiteColor();
		titleLabel.setColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() * opacity);
		titleLabel.setFont(fonts[state] != null ? fonts[state] : fonts[0]);
		titleLabel.setAlignment((alignments[state] >= 0 ? alignments[state] : alignments[0]) | 32);
		layoutContents();
	}

	private void layoutContents() {
		buttonImage.setRect(0, 0, getWidthf(), getHeightf());
		titleLabel.setRect(insets.left, 0, getWidthf() - insets.left - insets.right, getHeightf());
	}
}
