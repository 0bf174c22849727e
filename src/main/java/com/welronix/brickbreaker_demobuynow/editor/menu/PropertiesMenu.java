package com.welronix.brickbreaker_demobuynow.editor.menu;

import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;

/**
 * Base of the editor's property menus: adds rows made of a toggle button and a label beside it.
 */
public class PropertiesMenu extends Menu
{
	private static final int BUTTON_SIZE = 32;
	private static final int SPACING = 8;

	/**
	 * The button and label of the row makeButtonLabelGroup made last.
	 */
	protected Button outButton;
	protected Label outLabel;

	public PropertiesMenu(MenuView parent)
	{
		super(parent);
	}

	/**
	 * Adds a row spanning the menu between its margins: a square toggle button (behaviour 1, so a
	 * click flips its selection before the listeners run) and, to its right, an empty label for
	 * the caller's text.
	 */
	protected void makeButtonLabelGroup()
	{
		Insets margins = getMargins();
		int width = parent.getWidth() - margins.getLeft() - margins.getRight();
		View row = new View();
		row.setSize(width, BUTTON_SIZE);
		outButton = new Button("", "leveleditor.ToolboxButton");
		outButton.setBehavior(1);
		outButton.setSize(BUTTON_SIZE, BUTTON_SIZE);
		row.addChild(outButton);
		outLabel = new Label();
		int labelHeight = outLabel.getFont().getHeight();
		outLabel.setRect(BUTTON_SIZE + SPACING, (BUTTON_SIZE - labelHeight) / 2, width - BUTTON_SIZE - SPACING, labelHeight);
		row.addChild(outLabel);
		addMenuItem(row);
	}
}
