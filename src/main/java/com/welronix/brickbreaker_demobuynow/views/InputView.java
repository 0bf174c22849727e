/*
 * Builds a prompt dialog whose body is a label plus a single text field, reusing PromptView for
 * the buttons and returning the typed text. The static input helper creates the dialog with button
 * style 1 and fills the field. It shows the dialog through prompt and returns the field's text
 * only when the response is 0, otherwise null. While the dialog is shown, focus moves to the field
 * and goes back to whatever held it before once the dialog hides. The inner InputPromptView
 * arranges the label and field in one of three ways depending on its width.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.TextField;
import com.welronix.ui.node.Label;

public class InputView extends PromptView {
	private static final int labelFieldHorizontalPadding;

	private View originalFocus;

	static {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("InputView");
		labelFieldHorizontalPadding  = dict.getInt("labelFieldHorizontalPadding");
		// Assigns a field declared further down; that declaration has no initializer, so the value
		// set here stays, and it falls back to 0 when the layout has no entry.
		inputButtonTextSpacingAdjustment = dict.getInt("inputButtonTextSpacingAdjustment", 0);
	}

	public InputView(String message, int buttonStyle) {
		super(message, buttonStyle, null);
		doInit(buttonStyle);
	}

	protected InputView(Object data, int buttonStyle) {
		super(data, buttonStyle, null);
		doInit(buttonStyle);
	}

	private void doInit(int buttonStyle) {
		// With button style 1, moving down from the field goes to the first button;
		// InputPromptView pins the field's other directions to itself.
		if(buttonStyle == 1) {
			if(prompt instanceof InputPromptView) {
				((InputPromptView) prompt).field.setNextFocusOverride(0, 1, buttons[0]);
			}
		}
	}

	public void dialogDidShow(DialogView dialog, boolean animated) {
		// Only the first show records the previous focus, so a later show does not capture the
		// field itself and lose the view to restore.
		if(originalFocus == null)
			originalFocus = getScene().getFocusedView();
		getScene().setFocusedView(((InputPromptView) prompt).field);
	}

	public void dialogWillHide(DialogView dialog, boolean animated) {
		getScene().setFocusedView(originalFocus);
	}

	protected View createPrompt(Object data) {
		return new InputPromptView((String) data);
	}

	protected int getMinWidth() {
		// Making the minimum equal to the maximum keeps the dialog at its full allowed width.
		return getMaxWidth();
	}

	public String getInput() {
		return ((InputPromptView) prompt).field.getText();
	}

	public void setInput(String input) {
		// A null input leaves an empty field; otherwise the cursor is placed after the last
		// character.
		if (input != null) {
			((InputPromptView) prompt).field.setText(input);
			((InputPromptView) prompt).field.setCursorPosition(input.length());
		} else {
			((InputPromptView) prompt).field.setText("");
		}
	}

	public static String input(String message, String initialText) {
		InputView input;

		input = new InputView(message, 1);
		input.setInput(initialText);
		int response = prompt(input);
		return response == 0 ? input.getInput() : null;
	}

	private static int inputButtonTextSpacingAdjustment;
	protected int getButtonTextSpacing() {
		return super.getButtonTextSpacing() + inputButtonTextSpacingAdjustment;
	}

	protected static class InputPromptView extends View {
		protected Label label;
		protected int singleLineWidth;
		/**
		 * Starts at 0, so the first non-zero width triggers a layout; later calls with an
		 * unchanged width do nothing.
		 */
		protected int lastLayoutWidth;
		protected TextField field;
		/**
		 * Top inset of the text field's normal background, used to drop the label so it lines up
		 * with the field's text when both share a row.
		 */
		protected int textFieldOffset;
		public InputPromptView(String data) {
			label = new Label(data);
			label.sizeToFit();
			singleLineWidth = label.getWidth();
			addChild(label);

			field = new TextField();
			addChild(field);

			field.setNextFocusOverride(-1, 0, field);
			field.setNextFocusOverride(1, 0, field);
			field.setNextFocusOverride(0, -1, field);

			setupNode();
		}

		private void setupNode() {
			textFieldOffset = Layout.getDefaultProperties().getChildDictionary("ui.TextField.states.normal.background", true).getInsets("insets").getTop();
		}

		public void sizeToFit() {
			layoutView();
			super.sizeToFit();
		}

		public void setRect(float x, float y, float w, float h) {
			// Lays out after the base class has stored the new size, so getWidth sees it.
			super.setRect(x, y, w, h);
			layoutView();
		}

		protected void layoutView() {
			int w = getWidth();
			if(lastLayoutWidth != w) {
				// When the width is narrower than the label's single-line width, the label wraps
				// at full width and the field goes below it.
				if(w < singleLineWidth) {
					label.setY(0);
					label.setWraps(true);
					label.setWidth(w);
					label.sizeToFit();

					field.setWidth(w);
					field.setPosition(0, label.getHeight());
				} else if(w < singleLineWidth * 2) {
					label.setY(0);
					label.setWraps(false);
					label.setWidth(w);

					field.setWidth(w);
					field.setPosition(0, label.getHeight());
				} else {
					// Wider layouts put the label and field on one row: with singleLineWidth 100,
					// padding 10 and width 300, the field is 190 wide starting at x 110.
					label.setY(textFieldOffset);
					label.setWraps(false);
					label.setWidth(singleLineWidth);

					field.setWidth(w - singleLineWidth - labelFieldHorizontalPadding);
					field.setPosition(singleLineWidth + labelFieldHorizontalPadding, 0);
				}
				lastLayoutWidth = w;
			}
		}
	}

}
