/*
 * Lays out a wrapped text prompt above a row of one or two buttons and sizes itself within
 * DialogView's content limits. The constructor creates the prompt through the overridable
 * createPrompt, then builds and wires the buttons. It then calls layoutPrompt, which
 * binary-searches for a width that fits the height limit and then for the width whose shape is
 * nearest the limits' aspect ratio. Each click records the button's tag in selectedButton. The
 * static prompt methods wrap the view in a modal DialogView, end the modal session on any click
 * and return the recorded choice.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;

/**
 * A PromptView is a dialog box with a simple prompt and a number of buttons
 *
 */
public class PromptView extends View implements DialogView.DialogListener
{
	public static final int STYLE_OK=0;
	public static final int STYLE_OK_CANCEL=1;
	
	public static final int OK_BUTTON=0;
	public static final int CANCEL_BUTTON=1;
	
	/**
	 * Read once from the PromptView layout dictionary when the class loads, and shared by all
	 * instances.
	 */
	private static int buttonSpacing;
	private static int buttonTextSpacing;
	
	protected View prompt; // Typically a Label, but can be other views
	protected Button[] buttons;
	private View buttonView;
	
	/**
	 * Holds the tag of the clicked button, and stays -1 until a click.
	 */
	private int selectedButton=-1;
	
	static
	{
		LayoutDictionary layout=Layout.getDefaultProperties().getDictionary("PromptView");
		buttonSpacing=layout.getInt("buttonSpacing");
		buttonTextSpacing=layout.getInt("buttonTextSpacing");
	}
	
	public PromptView(String message, int style, final Button.Listener listener)
	{
		this((Object)message,style,listener);
		
	}
	protected PromptView(Object prompt,int style, final Button.Listener listener)
	{
		this.prompt=createPrompt(prompt);
		this.addChild(this.prompt);
		
		// style must be STYLE_OK or STYLE_OK_CANCEL; any other value leaves buttons null. Only the
		// cancel button's tag is set here.
		switch(style)
		{
			case STYLE_OK:
				buttons=new Button[1];
				buttons[0]=new Button("PromptView.okButton",false);
				break;
			case STYLE_OK_CANCEL:
				buttons=new Button[2];
				buttons[0]=new Button("PromptView.okButton",false);
				buttons[1]=new Button("PromptView.cancelButton",false);
				buttons[1].tag=CANCEL_BUTTON;
				break;
		}

		// Attached to each button ahead of the caller's listener and ahead of any listener added
		// later through addListener.
		Button.Listener choiceRecorder=new Button.Listener() {
			public void buttonClicked(Button button) {
				selectedButton=button.tag;
			}
		};
		
		buttonView=new View();
		for(int i=0;i<buttons.length;i++)
		{
			buttonView.addChild(buttons[i]);
			buttons[i].addListener(choiceRecorder);
			if(listener!=null)
			{
				buttons[i].addListener(listener);
			}
			
			// Focus moving left from the first button, right from the last, or down from any
			// button stays in place, so directional focus never leaves the row.
			if(i>0)
			{
				buttons[i].setNextFocusOverride(-1,0,buttons[i-1]);
			}
			else
			{
				buttons[i].setNextFocusOverride(-1,0,buttons[0]);
			}
			
			if(i+1<buttons.length)
			{
				buttons[i].setNextFocusOverride(1,0,buttons[i+1]);
			}
			else
			{
				buttons[i].setNextFocusOverride(1,0,buttons[i]);
			}
			
			buttons[i].setNextFocusOverride(0,1,buttons[i]);
		}
		addChild(buttonView);
		// layoutButtons runs first inside this call, so the button row has its final size before
		// any width is tried.
		layoutPrompt();
	}
	

	public void addListener(Button.Listener listener)
	{
		for(int i=0;i<buttons.length;i++)
		{
			buttons[i].addListener(listener);
		}
	}

	public int getSelectedButton()
	{
		return selectedButton;
	}

	protected View createPrompt(Object prompt)
	{
		Label promptLabel=new Label((String)prompt);
		promptLabel.setWraps(true);
		promptLabel.setAlignment(34);
		return promptLabel;
	}

	protected int getMaxWidth()
	{
		return DialogView.getMaxContentWidth();
	}

	protected int getMaxHeight()
	{
		return DialogView.getMaxContentHeight();
	}

	protected int getMinWidth()
	{
		return Math.max(buttonView.getWidth(),getPromptMinWidth());
	}

	// The minimum width needed to fit the prompt, which is assumed to require word wrapping
	private int getPromptMinWidth()
	{
		// Splits the text at spaces, measures each word with the label's font and keeps the
		// widest, because wrapping can never make a line narrower than one word. A prompt that is
		// not a Label reports 0, so only the button row limits its width.
		int width=0;
		if (prompt instanceof Label)
		{
			Label label=(Label) prompt;
			ConcreteFont font=label.getFont();
			String string=label.getText();
			int length=string.length();
			int start=0;
			int w;
			for(int i=0;i<length;i++)
			{
				if(string.charAt(i)==' ')
				{
					w=font.stringWidth(string,start,i-start);
					if(w>width)
						width=w;
					start=i+1;
				}
			}
			w=font.stringWidth(string,start,length-start);
			if(w>width)
				width=w;
		}
		return width;
	}

	private void layoutPrompt()
	{
		layoutButtons();
		
		int maxWidth=getMaxWidth();
		int maxHeight=getMaxHeight();
		// The ideal ratio is the shape of the space available; a 400 by 300 limit gives about
		// 1.33.
		float idealRatio=(float)maxWidth/(float)maxHeight;
		
		// Find narrowest width that fits
		int fitWidth=getMinWidth();
		int failWidth=maxWidth;
		
		// Binary search over [minimum width, maxWidth]. A trial width that makes prompt plus
		// buttons taller than maxHeight moves the lower bound just past it; otherwise it becomes
		// the new upper bound. The loop ends when the bounds meet, and if no width fits, the
		// result is maxWidth.
		int twidth=(fitWidth+failWidth)/2;
		while(fitWidth<failWidth)
		{
			prompt.setWidth(twidth);
			prompt.sizeToFit();
			int totalHeight=prompt.getHeight()+buttonView.getHeight();
			if(totalHeight>maxHeight)
			{
				// Too tall, we need a wider dimension
				fitWidth=twidth+1;
			}
			else
			{
				failWidth=twidth;
			}
			twidth=(fitWidth+failWidth)/2;
		}
		
		int width=failWidth;
		
		// Now find the width whose aspect ratio comes closest to the ideal ratio
		failWidth=DialogView.getMaxContentWidth();
		twidth=(width+failWidth)/2;

		// Widening lowers the prompt's height and raises width/height, so this search narrows to
		// two adjacent widths: one with a ratio below idealRatio and one at or above it. It stops
		// once the two bounds are one apart.
		while(width+1<failWidth)
		{
			int trialHeight=computeHeightForWidth(twidth);
			
			float ratio=(float)twidth/(trialHeight);
			if(ratio<idealRatio)
			{
				// Not wide enough, try again
				width=twidth;
			}
			else
			{
				// Try a thinner width
				failWidth=twidth;
			}

			twidth=(width+failWidth)/2;
		}
		
		int width1=failWidth;
		int width2=width;
		float error1,error2;
		int height1=computeHeightForWidth(width1);
		int height2=computeHeightForWidth(width2);
		float ratio1=(float)width1/(float)height1;
		float ratio2=(float)width2/(float)height2;
		// Measures each candidate's relative error against the ideal. With an ideal of 1.33,
		// ratios of 1.5 and 1.2 give errors of about -0.125 and 0.1, so the narrower width2 wins;
		// a tie also goes to width2.
		error1=1-ratio1/idealRatio;
		error2=1-ratio2/idealRatio;
		if(Math.abs(error1)<Math.abs(error2))
		{
			setSize(width1,height1);
		}
		else
		{
			setSize(width2,height2);
		}
	}
	
	public void setSize(int width, int height) {
		// Re-wraps the prompt at the final width and centres the button row below it, separated by
		// the button-text spacing.
		super.setSize(width,height);
		prompt.setWidth(width);
		prompt.sizeToFit();
		buttonView.setPosition((width-buttonView.getWidth())/2,prompt.getY()+prompt.getHeight()+getButtonTextSpacing());
	}
	
	private int computeHeightForWidth(int width)
	{
		// Lays the prompt out at the trial width as a side effect; setSize later redoes this at
		// the chosen width.
		prompt.setWidth(width);
		prompt.sizeToFit();
		return prompt.getHeight()+buttonView.getHeight()+getButtonTextSpacing();
	}
	
	protected int getButtonTextSpacing()
	{
		return buttonTextSpacing;
	}

	private void layoutButtons()
	{
		// Places the buttons left to right with buttonSpacing between them, then fits the row view
		// around them, which sets the row width and height that the searches use.
		int x=0;
		for(int i=0;i<buttons.length;i++)
		{
			buttons[i].setX(x);
			x+=buttons[i].getWidth()+buttonSpacing;
		}
		buttonView.sizeToFit();
	}
	
	public void dialogDidHide(DialogView view, boolean swapInProgress)
	{
	}

	public void dialogDidShow(DialogView view, boolean swapInProgress)
	{
		// setInitialFocus does nothing here, so a subclass must override it to focus a view.
		setInitialFocus();
	}

	public void dialogWillHide(DialogView view, boolean swapInProgress)
	{
	}

	public void dialogWillShow(DialogView view, boolean swapInProgress)
	{
	}

	public void setInitialFocus()
	{
	}
	

	public static int prompt(final String prompt, int style)
	{
		return prompt(new PromptView(prompt,style,null));
	}
	
	protected static int prompt(final PromptView prompt)
	{
		final DialogView view=new DialogView();
		
		// Any button ends the modal session; choiceRecorder records separately which button it
		// was.
		Button.Listener buttonListener=new Button.Listener() {
			public void buttonClicked(Button whichButton) {
				view.endModal();
			}
		};
		
		prompt.addListener(buttonListener);
		
		view.setContentView(prompt);
		view.showModal();
		
		// Read only after showModal returns; it is -1 if the session ended without a click.
		return prompt.getSelectedButton();
	}
}
