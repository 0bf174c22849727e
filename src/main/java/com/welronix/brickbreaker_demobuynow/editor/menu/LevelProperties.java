package com.welronix.brickbreaker_demobuynow.editor.menu;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.Theme;
import com.welronix.brickbreaker_demobuynow.views.InputView;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;
import com.welronix.util.StringUtil;

import java.util.Vector;

/**
 * Edits the level-wide settings that Level.dumpXML writes: name, theme, size, ball speed, the item,
 * special and key drop rates and the item and special weights. Each toggle row switches a level
 * override on or off. Theme and size changes reach the preview and settings bar through
 * Level.notifier.
 */
public class LevelProperties extends PropertiesMenu
{
	private Level level;
	private Label nameLabel;
	private Label themeLabel;
	private Label sizeLabel;
	private Label speedLabel;
	/**
	 * Indexed by rate: 0 item, 1 special, 2 key (the first two also index the weights).
	 */
	private static final String[] RATE_NAMES = new String[] {"Item", "Special", "Key"};
	private Button[] rateButtons = new Button[3];
	private Label[] rateLabels = new Label[3];
	private Button[] weightButtons = new Button[2];

	public LevelProperties(MenuView parent, Level level)
	{
		super(parent);
		this.level = level;

		nameLabel = addValueLabel();
		addButton("Change Name").addListener(new Button.Listener() {
			public void buttonClicked(Button b) {
				String input = InputView.input("Name:", level.getName());
				if (input != null)
					level.setName(input);
				updateLabels();
			}
		});

		themeLabel = addValueLabel();
		addButton("Change Theme").addListener(new Button.Listener() {
			public void buttonClicked(Button b) {
				changeTheme();
			}
		});

		sizeLabel = addValueLabel();
		addButton("Change Size").addListener(new Button.Listener() {
			public void buttonClicked(Button b) {
				changeSize();
			}
		});

		speedLabel = addValueLabel();
		addButton("Change Ball Speed").addListener(new Button.Listener() {
			public void buttonClicked(Button b) {
				Float speed = inputFloat("Ball speed:", level.getBallSpeed() / CheatCodes.ballSpeed);
				if (speed != null)
					level.setBallSpeed(speed.floatValue());
				updateLabels();
			}
		});

		// Drop rates: a toggle switches the level's own rate on; entering a rate switches it on too.
		Button.Listener rateToggled = new Button.Listener() {
			public void buttonClicked(Button b) {
				setRate(b.tag, b.isSelected(), null);
			}
		};
		Button.Listener rateChange = new Button.Listener() {
			public void buttonClicked(Button b) {
				Float rate = inputFloat(RATE_NAMES[b.tag] + " drop rate:", getRate(b.tag));
				if (rate != null)
					setRate(b.tag, true, rate);
			}
		};
		for (int i = 0; i < 3; i++)
		{
			makeButtonLabelGroup();
			rateButtons[i] = outButton;
			rateLabels[i] = outLabel;
			outButton.tag = i;
			outButton.addListener(rateToggled);
			Button change = addButton("Change " + RATE_NAMES[i] + " Drop Rate");
			change.tag = i;
			change.addListener(rateChange);
		}

		// Weights (0 item, 1 special): turning an override off restores the default weights.
		Button.Listener weightsToggled = new Button.Listener() {
			public void buttonClicked(Button b) {
				if (b.tag == 0)
					level.setOverridesItemWeights(b.isSelected());
				else
					level.setOverridesSpecialWeights(b.isSelected());
			}
		};
		Button.Listener weightsChange = new Button.Listener() {
			public void buttonClicked(Button b) {
				changeWeights(b.tag == 0);
			}
		};
		for (int i = 0; i < 2; i++)
		{
			makeButtonLabelGroup();
			weightButtons[i] = outButton;
			outButton.tag = i;
			outButton.addListener(weightsToggled);
			outLabel.setText("Override " + RATE_NAMES[i] + " Weights");
			Button change = addButton("Change " + RATE_NAMES[i] + " Weights");
			change.tag = i;
			change.addListener(weightsChange);
		}

		updateLabels();
	}

	/**
	 * A label one font line high spanning the menu between its margins.
	 */
	private Label addValueLabel()
	{
		Label l = new Label();
		Insets margins = getMargins();
		l.setSize(parent.getWidth() - margins.getLeft() - margins.getRight(), l.getFont().getHeight());
		addMenuItem(l, 0);
		return l;
	}

	private void updateLabels()
	{
		nameLabel.setText("Name: " + level.getName());
		themeLabel.setText("Theme: " + level.getTheme().getName());
		sizeLabel.setText("Size: " + level.getWidth() + "x" + level.getHeight() + "x" + level.getDepth());
		speedLabel.setText("Ball Speed: " + level.getBallSpeed() / CheatCodes.ballSpeed);
		rateButtons[0].setSelected(level.getOverridesItemProbability());
		rateButtons[1].setSelected(level.getOverridesSpecialProbability());
		rateButtons[2].setSelected(level.getOverridesKeyProbability());
		for (int i = 0; i < 3; i++)
			rateLabels[i].setText(RATE_NAMES[i] + " Drop Rate: " + getRate(i));
		weightButtons[0].setSelected(level.getOverridesItemWeights());
		weightButtons[1].setSelected(level.getOverridesSpecialWeights());
	}

	/**
	 * The rate in effect for bricks without an override of their own.
	 */
	private float getRate(int rate)
	{
		return rate == 0 ? level.getItemFrequency(null) : rate == 1 ? level.getSpecialFrequency(null) : level.getKeyFrequency(null);
	}

	/**
	 * Sets whether the level's own rate applies and, unless value is null, that rate.
	 */
	private void setRate(int rate, boolean overrides, Float value)
	{
		if (rate == 0)
		{
			level.setOverridesItemProbability(overrides);
			if (value != null)
				level.setItemFrequency(value.floatValue());
		}
		else if (rate == 1)
		{
			level.setOverridesSpecialProbability(overrides);
			if (value != null)
				level.setSpecialFrequency(value.floatValue());
		}
		else
		{
			level.setOverridesKeyProbability(overrides);
			if (value != null)
				level.setKeyFrequency(value.floatValue());
		}
		updateLabels();
	}

	/**
	 * Moves to the next loaded theme, wrapping around; an unknown theme moves to the first.
	 */
	private void changeTheme()
	{
		Vector themes = Theme.getThemes();
		if (themes.isEmpty())
			return;
		int next = (themes.indexOf(level.getTheme()) + 1) % themes.size();
		level.setTheme((Theme) themes.elementAt(next));
		updateLabels();
	}

	/**
	 * "WxHxD", each a whole number of at least 1. The level refuses a size that would cut off
	 * bricks.
	 */
	private void changeSize()
	{
		String input = InputView.input("Dimensions (width x height x depth):", level.getWidth() + "x" + level.getHeight() + "x" + level.getDepth());
		float[] dim = input == null ? null : parseNumbers(input, "x", 3);
		if (dim == null)
			return;
		for (int i = 0; i < 3; i++)
		{
			if (dim[i] < 1 || dim[i] != (int) dim[i])
			{
				PromptView.prompt("Each dimension must be a whole number of at least 1", 0);
				return;
			}
		}
		if (!level.setSize((int) dim[0], (int) dim[1], (int) dim[2]))
			PromptView.prompt("Couldn't resize the level, because bricks would run off its edge.", 0);
		updateLabels();
	}

	/**
	 * Comma-separated weights, one per item type (6) or special type (19). Entering them turns the
	 * override on.
	 */
	private void changeWeights(boolean items)
	{
		float[] weights = items ? level.getItemWeights() : level.getSpecialWeights();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < weights.length; i++)
			text.append(i == 0 ? "" : ",").append(weights[i]);
		String input = InputView.input(items ? "Item weights:" : "Special weights:", text.toString());
		float[] newWeights = input == null ? null : parseNumbers(input, ",", weights.length);
		if (newWeights == null)
			return;
		if (items)
		{
			level.setOverridesItemWeights(true);
			level.setItemWeights(newWeights);
		}
		else
		{
			level.setOverridesSpecialWeights(true);
			level.setSpecialWeights(newWeights);
		}
		updateLabels();
	}

	/**
	 * Reads count numbers separated by separator, or says what is wrong and returns null.
	 */
	private float[] parseNumbers(String input, String separator, int count)
	{
		String[] parts = StringUtil.componentsSeparatedByString(input, separator);
		if (parts.length != count)
		{
			PromptView.prompt("You must enter exactly " + count + " values (separated by \"" + separator + "\")", 0);
			return null;
		}
		float[] values = new float[count];
		try
		{
			for (int i = 0; i < count; i++)
				values[i] = Float.parseFloat(parts[i].trim());
		}
		catch (NumberFormatException e)
		{
			PromptView.prompt("Illegal (non-numeric) input", 0);
			return null;
		}
		return values;
	}

	/**
	 * The entered number, or null when cancelled or not a number (after saying so).
	 */
	private Float inputFloat(String message, float current)
	{
		String input = InputView.input(message, String.valueOf(current));
		float[] value = input == null ? null : parseNumbers(input, ",", 1);
		return value == null ? null : new Float(value[0]);
	}
}
