/*
 * Builds a scrollable help page as a vertical stack of child views, with styling read from the
 * "RulesMenu" layout dictionary. Each add or make helper places its child at the running cursor
 * nextY and then advances the cursor, so children appear in the order they are added. When
 * drawing, only children that overlap the current scissor area are rendered. resize passes a width
 * change down to every child and moves later children up or down by the height the earlier ones
 * lost or gained. The static scratch objects are shared by every instance.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.OpenGLStateStack;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.node.Label;
import com.welronix.util.IntVector;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class HelpContentView extends View implements DynamicResizable
{
	private static IntVector tempOffsets = new IntVector();
	private static Rect.Int tempRect = new Rect.Int();

	/**
	 * Wraps tempRect. PreviewView sets its rect just before pushing scissorState, so the scissor
	 * follows whichever preview is drawing.
	 */
	private static OpenGLState.ScissorChanger scissorChange = new OpenGLState.ScissorChanger(tempRect, true, true);

	/**
	 * Pairs the scissor with depth writes turned on, because a depth clear only takes effect while
	 * the depth mask allows writes.
	 */
	private static OpenGLState scissorState = new OpenGLState(new OpenGLState.Changer[] {scissorChange, new OpenGLState.DepthMaskChanger(true)});

	protected ConcreteFont bodyFont;
	protected ConcreteFont boldFont;
	protected RGBAColor boldFontColor;

	protected Size.Int previewViewSize;
	protected int topMargin;
	protected int bottomMargin;
	protected int paragraphSpacing;
	protected int imageTextSpacing;

	/**
	 * Y where the next child goes. Preview builders save and restore it when they must not move
	 * the layout.
	 */
	protected int nextY;

	public HelpContentView(int width)
	{
		setWidth(width);
		setupNode();

		// Must run after setupNode, because topMargin is only read there.
		nextY = topMargin;
	}

	private void setupNode()
	{
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("RulesMenu");
		bodyFont = dict.getFont("bodyFont");
		boldFont = dict.getFont("boldFont");
		boldFontColor = dict.getDictionary("boldFont").getColor("color");
		previewViewSize = (Size.Int)dict.getSize("previewViewSize");
		imageTextSpacing = dict.getInt("imageTextSpacing");
		paragraphSpacing = dict.getInt("paragraphSpacing");
		topMargin = dict.getInt("topMargin");
		bottomMargin = dict.getInt("bottomMargin");
	}

	protected Label addTextArea(String text)
	{
		return addTextArea(text, 0, getWidth());
	}

	protected Label addTextArea(String text, int x, int width)
	{
		Label label = new Label(text);
		label.setFont(bodyFont);
		label.setWraps(true);
		label.setWidth(getWidth());
		label.sizeToFit();
		addChild(label);
		label.setY(nextY);
		// Example: nextY 10, label height 40 and paragraphSpacing 8 put the next child at 58.
		nextY += label.getHeight() + paragraphSpacing;
		return label;
	}

	protected View addTextArea(String highlightText, String text, int x, int width)
	{
		View textAreaGroup = new TextAreaGroup(highlightText, text, width);
		textAreaGroup.setX(x);
		addChild(textAreaGroup);
		textAreaGroup.setY(nextY);
		nextY += textAreaGroup.getHeight() + paragraphSpacing;
		return textAreaGroup;
	}

	protected View3D addPreviewWithText(String highlightText, String text)
	{
		PreviewTextView view = new PreviewTextView(highlightText, text, getWidth());
		addChild(view);
		view.setY(nextY);
		// No paragraphSpacing is added here, because the row's own height already reserves it
		// below the text when the text is taller than the preview.
		nextY += view.getHeight();
		// Returns the inner 3D view rather than the row, so the caller can fill it with objects.
		return view.previewView;
	}

	protected View3D makePreviewView()
	{
		return makePreviewView(true);
	}

	protected View3D makePreviewView(boolean disableDepthTest)
	{
		return makePreviewView(disableDepthTest, false);
	}

	/**
	 * With disableDepthTest false the depth test is kept; with clearDepthBuffer true the depth
	 * buffer is cleared inside the preview's rect before each draw. The cursor advances by the
	 * view height with no paragraph spacing.
	 */
	protected View3D makePreviewView(boolean disableDepthTest, boolean clearDepthBuffer)
	{
		View3D view = new PreviewView(clearDepthBuffer);
		view.setSize(previewViewSize.width, previewViewSize.height);
		if (disableDepthTest)
			view.removeStateChangeNamed(9);
		view.setY(nextY);
		view.setAlwaysResetViewport(true);
		addChild(view);
		nextY += view.getHeight();
		return view;
	}

	public void sizeToFit()
	{
		super.sizeToFit();
		// Adds bottomMargin below the fitted content; sizeToFitTight is the variant without it.
		setHeight(getHeight() + bottomMargin);
	}

	protected void sizeToFitTight()
	{
		super.sizeToFit();
	}

	protected void renderChildren(GL10 gl)
	{
		// Recomputed on every draw, because scrolling changes which part of the page the scissor
		// exposes.
		calculateVisibleRect();

		Vector children = getChildrenNodes();
		int count = children.size();
		for (int i = 0; i < count; i++)
		{
			View child = (View)children.elementAt(i);
			float x = child.getX();
			float y = child.getY();
			float w = child.getWidth();
			float h = child.getHeight();

			// Only children entirely outside the visible area are skipped; a partly visible child
			// is drawn whole and clipped by the scissor.
			if (visibleRect.doesIntersect(x, y, w, h))
			{
				child.render(gl);
			}
		}
	}

	/**
	 * Holds the visible area in this view's coordinates and is reused on every draw.
	 */
	private Rect.Int visibleRect = new Rect.Int();

	private void calculateVisibleRect()
	{
		OpenGLState.ScissorChanger.getCurrentScissorRect(Director.getStateStack(), visibleRect);
		// The scissor rect is in scene coordinates; converting it here lets it be compared
		// directly with child frames.
		View.convertRect(getScene(), this, visibleRect, visibleRect);
	}

	public void resize(int newWidth)
	{
		int oldWidth = getWidth();
		Vector children = getChildrenNodes();
		int count = children.size();
		int shiftUp = 0;
		for (int i = 0; i < count; i++)
		{
			View child = (View)children.elementAt(i);

			// shiftUp holds the net height lost by earlier children; it is negative if they grew.
			// Example: a child that shrinks from 100 to 80 makes shiftUp 20, so the next child at
			// y 150 moves to 130.
			child.setY(child.getY() - shiftUp);

			int oldHeight = child.getHeight();
			if (child instanceof DynamicResizable)
			{
				((DynamicResizable)child).resize(child.getWidth() + (newWidth - oldWidth));
			}
			else
			{
				child.setWidth(child.getWidth() + (newWidth - oldWidth));
				child.sizeToFit();
			}
			int newHeight = child.getHeight();
			shiftUp += oldHeight - newHeight;
		}

		// setWidth comes after sizeToFit, so the final width is newWidth whatever the fit
		// computed.
		sizeToFit();
		setWidth(newWidth);
	}

	private static class PreviewView extends View3D implements DynamicResizable
	{
		private boolean clearDepthBuffer;

		public PreviewView(boolean clearDepth)
		{
			clearDepthBuffer = clearDepth;
		}

		/**
		 * The rect is converted from the parent's coordinates into scene coordinates because the
		 * scissor works in scene space. The depth clear stays inside this preview, so its 3D
		 * content is not tested against depth left by earlier drawing.
		 */
		public void render(GL10 gl)
		{
			if (clearDepthBuffer)
			{
				getRect(tempRect);
				convertRect(getSuperView(), getScene(), tempRect, tempRect);

				scissorChange.setRect(tempRect);
				OpenGLStateStack stack = Director.getStateStack();
				stack.push(gl, scissorState);
				gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
				stack.popState(gl);
			}
			super.render(gl);
		}

		public void resize(int newWidth)
		{
		}
	}

	private class PreviewTextView extends View implements DynamicResizable
	{
		private TextAreaGroup textView;
		private View3D previewView;

		/**
		 * Builds both parts through the outer helpers, which add them to the page and advance
		 * nextY. It restores nextY and then reparents both parts into this row. The text's x was
		 * already set by addTextArea to the preview width plus imageTextSpacing.
		 */
		public PreviewTextView(String highlightText, String text, int width)
		{
			int oldNextY = nextY;
			previewView = makePreviewView();
			int previewWidth = previewView.getWidth();
			textView = (TextAreaGroup)addTextArea(highlightText, text, previewWidth + imageTextSpacing,
				width - previewWidth - imageTextSpacing);
			nextY = oldNextY;

			previewView.removeFromParent();
			textView.removeFromParent();

			addChild(previewView);
			addChild(textView);
			previewView.setY(0);

			resize(width);
		}

		public void resize(int newWidth)
		{
			textView.resize(newWidth - previewView.getWidth() - imageTextSpacing);

			// Example: preview 64, text 40, spacing 8 gives height 64 and text y (64-40)/2 = 12.
			// With text 80, the height is 88 and the text y is clamped to 0.
			int height = Math.max(previewView.getHeight(), textView.getHeight() + paragraphSpacing);
			textView.setY(Math.max(0, (previewView.getHeight() - textView.getHeight()) / 2));

			setSize(newWidth, height);
		}
	}

	/**
	 * Draws highlightText in the bold font and continues the same line with the start of text in
	 * the body font. The rest of text wraps below. The break point is found by formatting
	 * highlightText + text together.
	 */
	private class TextAreaGroup extends View implements DynamicResizable
	{
		private String highlightText;
		private String text;
		private String combined;
		private int lastFirstBreak = -1;

		private Label highlighted;
		private Label firstUnhighlighted;
		private Label body;

		public TextAreaGroup(String highlightText, String text, int width)
		{
			this.highlightText = highlightText;
			this.text = text;
			this.combined = highlightText + text;
			resize(width);
		}

		public void resize(int width)
		{
			ConcreteFont.formatString(combined, width, bodyFont, tempOffsets);

			// Converts the first line break in combined into an offset within text. Example: a
			// 7-character highlight with the break at 20 gives 13, so text[0,13) sits beside the
			// bold label. A result of 0 or less means the line breaks inside or right after the
			// highlight.
			int firstBreak = ((Integer)tempOffsets.elementAt(0)).intValue() - highlightText.length();
			// tempOffsets is shared static scratch, so it is emptied for the next caller.
			tempOffsets.removeAllElements();

			// If the first line splits at the same place as last time, only the body needs
			// rewrapping to the new width.
			if (lastFirstBreak == firstBreak)
			{
				if (body != null)
				{
					body.setWidth(width);
					body.sizeToFit();
					sizeToFit();
				}
				return;
			}

			lastFirstBreak = firstBreak;

			if(highlighted == null)
			{
				highlighted = new Label(highlightText);
				highlighted.setFont(boldFont);
				highlighted.setColor(boldFontColor);
				highlighted.sizeToFit();
				addChild(highlighted);
			}

			int wrappingStart = 0;
			if (firstBreak > 0)
			{
				if (firstUnhighlighted == null)
				{
					firstUnhighlighted = new Label(text.substring(0, firstBreak));
					firstUnhighlighted.setFont(bodyFont);
					firstUnhighlighted.sizeToFit();
					// Set only at creation, because the bold label's text and width never change.
					firstUnhighlighted.setX(highlighted.getWidth());

					addChild(firstUnhighlighted);
				}
				else
				{
					firstUnhighlighted.setText(text.substring(0, firstBreak));
					firstUnhighlighted.sizeToFit();

					// Puts the label back if an earlier resize removed it when firstBreak was 0 or
					// less.
					if (firstUnhighlighted.getParentNode() == null)
						addChild(firstUnhighlighted);
				}

				wrappingStart = firstBreak;
				// Skips spaces at the break so the wrapped body does not start with blanks.
				while (wrappingStart < text.length() && text.charAt(wrappingStart) == ' ')
					wrappingStart++;
			}
			else if (firstUnhighlighted != null)
			{
				// Detached but kept, so it can be reused if a later width brings back a first-line
				// split.
				firstUnhighlighted.removeFromParent();
			}

			if (body == null)
			{
				body = new Label(text.substring(wrappingStart));
				body.setFont(bodyFont);
				body.setWraps(true);
				// The body starts one bold-label height down, below the shared first line.
				body.setY(highlighted.getHeight());
				addChild(body);
			}
			else
			{
				body.setText(text.substring(wrappingStart));
			}
			body.setWidth(width);
			body.sizeToFit();
			sizeToFit();
		}
	}
}
