package com.welronix.ui.control;

import com.welronix.ui.View;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;

import java.util.Vector;

/**
 * A scrolling list of items shown by a MenuView, as big as the MenuView. Items stack down from
 * the top margin, each below the last item in the flow as it stands then, placed across by an
 * alignment between the side margins: 0 left, 1 right, 2 centre.
 */
public class Menu extends ScrollView {
	/** The MenuView that shows this menu. */
	protected MenuView parent;
	private Vector items = new Vector();
	private View lastInFlow;
	private Insets margins = new Insets.Int(0, 0, 0, 0);
	private int defaultAlignment;

	public Menu(MenuView parent) {
		this.parent = parent;
		setRect(0, 0, parent.getWidth(), parent.getHeight());
	}

	/** A menu starting with a button, titled backButtonTitle, that pops it off the MenuView. */
	public Menu(MenuView parent, String backButtonTitle, boolean unused) {
		this(parent);
		addButton(backButtonTitle).addListener(new Button.Listener() {
			public void buttonClicked(Button button) {
				Menu.this.parent.popMenu(true);
			}
		});
	}

	public Button addButton(String title) {
		Button button = new Button(title);
		addMenuItem(button);
		return button;
	}

	public Label addLabel(String text) {
		return addLabel(text, defaultAlignment);
	}

	public Label addLabel(String text, int alignment) {
		Label label = new Label(text);
		addMenuItem(label, alignment);
		return label;
	}

	public Label addTextArea(String text) {
		return addTextArea(text, defaultAlignment);
	}

	/** A label wrapping its text within the margins. */
	public Label addTextArea(String text, int alignment) {
		Label label = new Label(text);
		label.setWraps(true);
		label.setWidth(getWidth() - margins.getLeft() - margins.getRight());
		label.setAlignment(alignment);
		label.sizeToFit();
		addMenuItem(label, alignment);
		return label;
	}

	public void addMenuItem(View item) {
		addMenuItem(item, defaultAlignment);
	}

	public void addMenuItem(View item, int alignment) {
		addMenuItem(item, null, true, false, alignment);
	}

	/**
	 * Adds an item. An item in the flow goes below the last one (or at the top); one outside it
	 * goes at the top and is not stacked on. Ignoring the margins places it against the edges.
	 * The second argument is unused.
	 */
	public void addMenuItem(View item, Object unused, boolean inFlow, boolean ignoreMargins, int alignment) {
		int left = ignoreMargins ? 0 : margins.getLeft(), top = ignoreMargins ? 0 : margins.getTop();
		float right = getWidthf() - (ignoreMargins ? 0 : margins.getRight());
		float x = alignment == 1 ? right - item.getWidthf() : alignment == 2 ? (left + right - item.getWidthf()) / 2 : left;
		float y = inFlow && lastInFlow != null ? lastInFlow.getYf() + lastInFlow.getHeightf() : top;
		item.setPosition(x, y);
		if (inFlow)
			lastInFlow = item;
		items.addElement(item);
		addChild(item);
	}

	public View getItem(int index) {
		return (View) items.elementAt(index);
	}

	public int getItemCount() {
		return items.size();
	}

	public Insets getMargins() {
		return margins;
	}

	public void setMargins(Insets margins) {
		this.margins = margins;
	}

	public void setDefaultAlignment(int alignment) {
		defaultAlignment = alignment;
	}

	/** Called when the menu is about to be shown by its MenuView. */
	public void menuWillAppear(boolean animated) {
	}

	/** Called when the menu is about to be hidden by its MenuView. */
	public void menuWillDisappear(boolean animated) {
	}
}
