package com.welronix.ui.control;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;

import java.util.Vector;

/**
 * A one-line text field. While it has focus it is editing: typed characters go in at the cursor
 * (shown as "|") and the delete key removes the character before it, each edit telling the
 * listeners. Style "ui.TextField": "font" and "states.normal.background" {"image", "insets"}; its
 * height fits the image and a line of text, and its width is set by the caller.
 */
public class TextField extends Control {
	public static interface Listener {
		public void textChanged(TextField field, String newText);
		public void startedEditing(TextField field);
		public void stoppedEditing(TextField field);
		/** Never called: the field keeps its text on one row. */
		public void addedRow(TextField field, int rows);
	}

	private ExpandingImageView background = new ExpandingImageView();
	private Label label = new Label();
	private Insets.Int insets;
	private Vector listeners = new Vector();
	private String text = "";
	private int cursor;
	private boolean editing;

	public TextField() {
		LayoutDictionary style = Layout.getDefaultProperties().getChildDictionary("ui.TextField", false);
		LayoutDictionary normal = style.getChildDictionary("states.normal.background", false);
		Image image = normal.getImage("image");
		insets = Insets.toInt(normal.getInsets("insets", 0, 0, 0, 0));
		background.setImage(image);
		background.setStaticEdgeInsets(insets);
		addChild(background);
		ConcreteFont font = style.getFont("font");
		if (font != null)
			label.setFont(font);
		label.setInteractionEnabled(false);
		label.setAlignment(32);
		addChild(label);
		setFocusable(true);
		float height = label.getFont().getHeight() + insets.top + insets.bottom;
		setSize(image != null ? image.getWidth() : 0, image != null ? Math.max(height, image.getHeight()) : height);
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}

	public String getText() {
		return text;
	}

	/** Replaces the text without telling the listeners; the cursor stays within it. */
	public void setText(String text) {
		this.text = text;
		setCursorPosition(cursor);
	}

	public void setCursorPosition(int position) {
		cursor = Math.max(0, Math.min(text.length(), position));
		label.setText(editing ? text.substring(0, cursor) + "|" + text.substring(cursor) : text);
	}

	protected void focusChanged(boolean focused) {
		editing = focused;
		setCursorPosition(cursor);
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++) {
			if (focused)
				((Listener) list[i]).startedEditing(this);
			else
				((Listener) list[i]).stoppedEditing(this);
		}
	}

	public boolean keyEvent(KeyEvent event) {
		char c = event.getCharacter();
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DEL) {
			if (cursor == 0)
				return true;
			text = text.substring(0, cursor - 1) + text.substring(cursor);
			cursor--;
		} else if (c >= ' ') {
			text = text.substring(0, cursor) + c + text.substring(cursor);
			cursor++;
		} else {
			return false;
		}
		setCursorPosition(cursor);
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++)
			((Listener) list[i]).textChanged(this, text);
		return true;
	}

	public void setRect(float x, float y, float width, float height) {
		super.setRect(x, y, width, height);
		background.setRect(0, 0, width, height);
		label.setRect(insets.left, 0, width - insets.left - insets.right, height);
	}
}
