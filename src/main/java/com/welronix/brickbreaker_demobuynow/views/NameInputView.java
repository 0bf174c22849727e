/*
 * Shows a one-field dialog that asks for a player name and checks online, while the user types,
 * whether the name is free. The first edit starts one background thread. The thread waits until
 * the name differs from the last one checked, then until 750 ms have passed with no edit, and then
 * asks HighScores. The reply sets a status label and turns the OK button on or off. Any button
 * click, or hiding the dialog, sets a stop flag on the prompt; hiding also notifies the thread.
 * Layout values are read once when the class loads.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.highscores.HighScores;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.TextField;
import com.welronix.ui.node.Label;

public class NameInputView extends InputView
{
	/**
	 * Read once in the static block from the "InputView" and "NameInputView" layout dictionaries.
	 */
	private static final int labelFieldHorizontalPadding;
	private static final int statusVerticalOffset;
	private static final int heightAdjust; // adjusts how tall the white area is, without moving the dialog or affecting
											// any other dialogs

	static
	{
		LayoutDictionary layout = Layout.getDefaultProperties();
		labelFieldHorizontalPadding = layout.getDictionary("InputView").getInt("labelFieldHorizontalPadding");

		LayoutDictionary myLayout = layout.getDictionary("NameInputView");
		statusVerticalOffset = myLayout.getInt("statusVerticalOffsetTouchscreen");
		heightAdjust = myLayout.getInt("heightAdjust");
	}

	/**
	 * Fixed dialog width, stored by createPrompt from its Integer data and returned as both the
	 * minimum and the maximum width.
	 */
	private int width;

	public NameInputView(int width, Button.Listener listener)
	{
		// The width is boxed because createPrompt casts its Object data back to Integer.
		super(new Integer(width), 1);
		// Any button click sets the recheck thread's stop flag and clears focus.
		addListener(new Button.Listener()
		{
			public void buttonClicked(Button button)
			{
				((NameInputPromptView) prompt).recheckThreadShouldDie = true;
				getScene().setFocusedView(null);
			}
		});
		if (listener != null)
			addListener(listener);

		((NameInputPromptView) prompt).okButton = buttons[0];
		// The prompt keeps the first button so setAvailable can switch it. It starts disabled
		// until a check result allows it.
		buttons[0].setInteractionEnabled(false);
	}

	public void setInitialFocus()
	{
		getScene().setFocusedView(((NameInputPromptView) prompt).field);
	}

	/**
	 * Notifying under the thread's own monitor wakes a thread that is waiting for a new name, so
	 * it sees the stop flag and returns. A thread in its timed sleep instead finishes its current
	 * check, and then the outer loop sees the flag.
	 */
	public void dialogWillHide(DialogView dialog, boolean wasCancelled)
	{
		super.dialogWillHide(dialog, wasCancelled);
		((NameInputPromptView) prompt).recheckThreadShouldDie = true;
		Thread recheck = ((NameInputPromptView) prompt).recheckThread;
		if (recheck != null)
		{
			synchronized (recheck)
			{
				recheck.notify();
			}
		}
	}

	protected View createPrompt(Object data)
	{
		// The data must be an Integer.
		width = ((Integer) data).intValue();
		return new NameInputPromptView();
	}

	protected int getMaxWidth()
	{
		return width;
	}

	protected int getMinWidth()
	{
		return width;
	}

	public TextField getTextField()
	{
		return ((NameInputPromptView) prompt).field;
	}

	/**
	 * Returns the entered text when prompt reports response 0, and null otherwise.
	 */
	public static String input(String initialText)
	{
		NameInputView input = new NameInputView(DialogView.getMaxContentWidth(), null);
		input.setInput(initialText);
		int response = prompt(input);
		return response == 0 ? input.getInput() : null;
	}

	private static class NameInputPromptView extends InputView.InputPromptView
	{
		/**
		 * Milliseconds with no edit before a name is sent for checking.
		 */
		private static final long RECHECK_INTERVAL = 750;
		/**
		 * Status modes shown by availabilityText, which also decide whether the OK button is
		 * enabled.
		 */
		private static final int SILENT = 0;
		private static final int CHECKING = 1;
		private static final int AVAILABLE = 2;
		private static final int UNAVAILABLE = 3;
		private static final int ERROR_NO_CONNECTION = 4;
		private static final int ERROR_OTHER = 5;

		/**
		 * Written by the text listener on each edit and read by the recheck thread to stretch its
		 * wait.
		 */
		private long lastEditTime;
		private Thread recheckThread;
		private boolean recheckThreadShouldDie;
		/**
		 * The name most recently sent for checking; null until the first check, so the thread does
		 * not wait before it.
		 */
		private String lastCheckName = null;
		private String name;
		private int availabilityMode;
		private Button okButton;

		Label availabilityText;

		private int lastLayoutWidth;

		public NameInputPromptView()
		{
			super(Strings.getString("NameInputPrompt"));
			availabilityText = new Label("");
			availabilityText.sizeToFit();
			addChild(availabilityText);
			availabilityText.setHorizontalAlignment(2);
			// The first edit creates and starts the thread. Later edits update name under the
			// thread's monitor and notify it, so a waiting thread wakes.
			field.addListener(new TextField.Listener()
			{
				public void textChanged(TextField textField, String text)
				{
					lastEditTime = System.currentTimeMillis();
					if (recheckThread == null)
					{
						name = text;
						recheckThread = new Thread(new Runnable()
						{
							public void run()
							{
								while (!recheckThreadShouldDie)
								{
									synchronized (recheckThread)
									{
										// Waits while the current name equals the one already
										// checked; an interruption just checks the conditions
										// again.
										while (!recheckThreadShouldDie && lastCheckName != null
												&& lastCheckName.equals(name))
										{
											try
											{
												recheckThread.wait();
											}
											catch (InterruptedException e)
											{
												// not a big deal, we'll just check again so long as all conditions are
												// met
											}
										}
										if (recheckThreadShouldDie)
											return;
									}

									// Example: an edit at 1000 ms checked at 1200 waits 550 ms. If
									// another edit comes at 1500, the wait recomputed at 1750 is
									// 500, so the check runs 750 ms after the last edit.
									long waitTime = lastEditTime - System.currentTimeMillis() + RECHECK_INTERVAL;
									while (waitTime > 0)
									{
										try
										{
											Thread.sleep(waitTime);
										}
										catch (InterruptedException e)
										{
											// not a big deal, we'll just check again so long as all conditions are met
										}
										waitTime = lastEditTime - System.currentTimeMillis() + RECHECK_INTERVAL;
									}

									// The reply is applied only if name still equals this value,
									// so a result for text that has since changed is dropped.
									lastCheckName = name;

									HighScores.getInstance().checkNameAvailable(lastCheckName,
											new HighScores.NameAvailabilityListener()
											{
												public void nameAvailable(boolean available, int whyNot)
												{
													if (lastCheckName.equals(name))
													{
														if (available)
														{
															setAvailable(AVAILABLE);
														}
														else
														{
															// Reason codes -2 and 1 mean a server error, -1
															// means no connection, and 2 or 3 mean taken; any
															// other code leaves the status unchanged.
															switch (whyNot)
															{
																case -2:
																case 1:
																	setAvailable(ERROR_OTHER);
																	break;

																case -1:
																	setAvailable(ERROR_NO_CONNECTION);
																	break;

																case 2:
																case 3:
																	setAvailable(UNAVAILABLE);
															}
														}
													}
												}
											});
								}
							}
						});
						recheckThread.start();
					}
					else
					{
						synchronized (recheckThread)
						{
							name = text;
							recheckThread.notify();
						}
					}
					// Shows the checking state unless the text equals the name already checked.
					if (lastCheckName == null || !name.equals(lastCheckName))
						setAvailable(CHECKING);
				}

				public void startedEditing(TextField textField)
				{
					/* Do nothing */
				}

				public void stoppedEditing(TextField textField)
				{
					/* Do nothing */
				}

				public void addedRow(TextField textField, int numAddedRows)
				{
					/* Do nothing */
				}
			});
			setupNode();
		}

		/**
		 * Returns early when the mode is unchanged, so a repeated result does not restart the
		 * pulsing. Otherwise it stops earlier actions and restores full opacity before setting the
		 * new text and color.
		 */
		private void setAvailable(int availability)
		{
			if (availabilityMode == availability)
				return;

			availabilityMode = availability;

			availabilityText.removeAllActions();
			availabilityText.setOpacity(1);
			switch (availability)
			{
				case SILENT:
					availabilityText.setText("");
					break;

				case CHECKING:
					availabilityText.setColor(1, 1, 1, 1);
					availabilityText.setText(Strings.getString("NameInputChecking"));
					// Pulses between half and full opacity every half second until the next mode
					// change removes it.
					availabilityText.addAction(new RepeatForeverAction(new SequenceAction(new FadeToAction(0.5f,
							availabilityText, 0.5f), new FadeToAction(0.5f, availabilityText, 1))));
					break;

				case AVAILABLE:
					availabilityText.setText(Strings.getString("NameInputAvailable"));
					availabilityText.setColor(0.7f, 1.0f, 0.7f, 1.0f);
					break;

				case UNAVAILABLE:
					availabilityText.setText(Strings.getString("NameInputUnavailable"));
					availabilityText.setColor(1.0f, 0.7f, 0.7f, 1.0f);
					break;

				case ERROR_NO_CONNECTION:
					availabilityText.setText(Strings.getString("NameInputCantConnect"));
					availabilityText.setColor(1.0f, 0.85f, 0.7f, 1.0f);
					break;
				case ERROR_OTHER:
					availabilityText.setText(Strings.getString("NameInputServerError"));
					availabilityText.setColor(1.0f, 0.85f, 0.7f, 1.0f);
					break;
			}

			// OK is enabled for an available name and for either error, so a failed check does not
			// block the user. It is disabled while silent, while checking and for a taken name.
			switch (availability)
			{
				case AVAILABLE:
				case ERROR_NO_CONNECTION:
				case ERROR_OTHER:
					okButton.setInteractionEnabled(true);
					break;

				default:
					okButton.setInteractionEnabled(false);
			}
		}

		private void setupNode()
		{
			// The status line sits below the field, offset by the layout value.
			availabilityText.setY(field.getHeight() + statusVerticalOffset);
		}

		/**
		 * When the width differs from lastLayoutWidth, the label stays on one line at the left and
		 * the field fills the rest. Example: width 300, label 80 and padding 10 give a field 210
		 * wide at x 90. The status spans the full width.
		 */
		protected void layoutView()
		{
			int width = getWidth();
			if (lastLayoutWidth != width)
			{
				label.setWraps(false);
				field.setWidth(width - label.getWidth() - labelFieldHorizontalPadding);
				field.setPosition(label.getWidth() + labelFieldHorizontalPadding, 0);
				availabilityText.setWidth(width);
				label.setY(textFieldOffset);
			}
		}

		/**
		 * heightAdjust is added after the normal fit, so only this dialog's height changes.
		 */
		public void sizeToFit()
		{
			super.sizeToFit();
			setHeight(getHeight() + heightAdjust);
		}
	}

}
