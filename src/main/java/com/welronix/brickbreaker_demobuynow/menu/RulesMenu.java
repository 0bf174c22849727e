/*
 * Builds the scrollable rules screen from seven collapsible sections, one per section ID, stacked
 * top to bottom. Each section gets its heading and body from the shared provider, which maps an ID
 * to a string and a content view. Sections report height changes through resized, which shifts the
 * sections below and updates the scroll view's content size. The menu can also save and restore a
 * scroll position across a relayout: saveScrollState records the deepest view under the offset,
 * and loadScrollState turns it back into a y value.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.menu.help.Bricks;
import com.welronix.brickbreaker_demobuynow.menu.help.Controls;
import com.welronix.brickbreaker_demobuynow.menu.help.DynamicResizable;
import com.welronix.brickbreaker_demobuynow.menu.help.Gems;
import com.welronix.brickbreaker_demobuynow.menu.help.Overview;
import com.welronix.brickbreaker_demobuynow.menu.help.PowerUps;
import com.welronix.brickbreaker_demobuynow.menu.help.Resizable;
import com.welronix.brickbreaker_demobuynow.menu.help.ScoresAndStars;
import com.welronix.brickbreaker_demobuynow.menu.help.Section;
import com.welronix.brickbreaker_demobuynow.menu.help.Tips;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.util.Vector;

public class RulesMenu extends BrickBreakerMenu implements Resizable.ResizeListener
{
	private static final int OVERVIEW = 0;
	private static final int BRICKS = 1;
	private static final int POWER_UPS = 2;
	private static final int GEMS = 3;
	private static final int SCORES_AND_STARS = 4;
	private static final int CONTROLS = 5;
	private static final int TIPS = 6;
	
	private ConcreteFont bodyFont;
	private ConcreteFont boldFont;
	private RGBAColor boldFontColor;
	private Size.Int contentSize = new Size.Int(0, 0);
	
	/**
	 * Maps a section ID to its content view and heading. An ID outside 0 to 6 gets
	 * DefaultContentView and an "Unknown section" heading.
	 */
	private Section.SectionContentProvider provider = new Section.SectionContentProvider(){

		public View getContentView(int section, int width)
		{
			View view;
			switch(section)
			{
			case OVERVIEW:
				view = new Overview(width);
				break;
			case BRICKS:
				view = new Bricks(width);
				break;
			case POWER_UPS:
				view = new PowerUps(width);
				break;
			case GEMS:
				view = new Gems(width);
				break;
			case SCORES_AND_STARS:
				view = new ScoresAndStars(width);
				break;
			case CONTROLS:
				view = new Controls(width);
				break;
			case TIPS:
				view = new Tips(width);
				break;
				default:
					view = new DefaultContentView(width);
				break;
			}
			return view;
		}
		public String getHeading(int section)
		{
			String string;
			switch(section)
			{
			case OVERVIEW:
				string = Strings.getString("HelpOverviewTitle");
				break;
			case BRICKS:
				string = Strings.getString("HelpBricksTitle");
				break;
			case POWER_UPS:
				string = Strings.getString("HelpPowerUpsTitle");
				break;
			case GEMS:
				string = Strings.getString("HelpGemsTitle");
				break;
			case SCORES_AND_STARS:
				string = Strings.getString("HelpScoresAndStarsTitle");
				break;
			case CONTROLS:
				string = Strings.getString("HelpControlsTitle");
				break;
			case TIPS:
				string = Strings.getString("HelpTipsTitle");
				break;
			default:
				string = "Unknown section";
			}
			return string;
		}};

	public RulesMenu(MenuView view)
	{
		super(view);
		// setupNode runs first because it changes the bottom margin and loads the fonts that
		// DefaultContentView uses, and both are needed before the height is seeded and sections
		// are added.
		setDefaultAlignment(0);
		setupNode();
		Insets margins = getMargins();
		
		contentSize.width = view.getWidth() - margins.getLeft() - margins.getRight();
		// The height starts as the vertical margins, and addSection adds each section's height.
		// Example: margins 10 and 20 with seven sections 30 high give 240.
		contentSize.height = margins.getTop() + margins.getBottom();
		addSection(OVERVIEW);
		addSection(BRICKS);
		addSection(POWER_UPS);
		addSection(GEMS);
		addSection(SCORES_AND_STARS);
		addSection(CONTROLS);
		addSection(TIPS);
	}

	private Section addSection(int sectionID)
	{
		Section section = new Section(sectionID, provider, contentSize.width);
		addMenuItem(section);
		section.addResizeListener(this);
		contentSize.height += section.getHeight();
		return section;
	}
	private void setupNode()
	{
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("RulesMenu");
		
		bodyFont = dict.getFont("bodyFont");
		boldFont = dict.getFont("boldFont");
		// The bold colour comes from the "color" entry inside the "boldFont" dictionary, not from
		// the font itself.
		boldFontColor = dict.getDictionary("boldFont").getColor("color");
		
		Insets margins = getMargins();
		margins.setBottom(dict.getInt("bottomMargin", margins.getBottom()));
		setMargins(margins);
	}

	public void resized(View resizedView, int heightChange)
	{
		int count = getItemCount();
		boolean sectionChanged = false;
		// Only items after the resized one move, each by heightChange; items above it stay in
		// place.
		for(int i = 0; i < count; i++)
		{
			View v = getItem(i);
			if(sectionChanged)
			{
				v.setY(v.getY() + heightChange);
			}
			else if(v == resizedView)
			{
				sectionChanged = true;
			}
		}
		View superView = resizedView.getSuperView();
		contentSize.height += heightChange;
		// The cast requires the resized item's parent to be a ScrollView, whose content size is
		// then set to the updated total.
		superView.sizeToFit();
		((ScrollView)superView).setContentSize(contentSize);
	}
	public void resize(int newWidth)
	{	
		int count = getItemCount();
		Insets margins = getMargins();
		contentSize.width = newWidth - margins.getLeft() - margins.getRight();
		// Items are stacked from the top margin. Example: top margin 10 and heights 30 and 50 give
		// y values 10 and 40, and the total also counts the bottom margin.
		contentSize.height = margins.getTop();
		for(int i = 0; i < count; i++)
		{
			View item = getItem(i);
			// Items that can resize themselves get the new width directly; any other item gets its
			// width set and then fits its height.
			if(item instanceof DynamicResizable)
				((DynamicResizable)item).resize(contentSize.width);
			else
			{
				item.setWidth(contentSize.width);
				item.sizeToFit();
			}
			item.setY(contentSize.height);
			contentSize.height += item.getHeight();
		}
		contentSize.height += margins.getBottom();
	}
	
	public RulesMenu.ScrollInfo saveScrollState(int scrollOffset)
	{
		RulesMenu.ScrollInfo info = new RulesMenu.ScrollInfo();
		info.view = null;
		info.offset = scrollOffset;
		info.depth = 0;
		int count = getItemCount();
		// Each top-level item is searched at depth 1. The result is the deepest view containing
		// the offset, and among views at the same depth, the one whose top is closest above it.
		for(int i = 0; i < count; i++)
		{
			View view = getItem(i);
			findObjectAtY(scrollOffset, view, 1, info);
		}
		if(info.view != null)
			info.portion = (float)info.offset / info.view.getHeight();
		return info;
	}
	
	public int loadScrollState(RulesMenu.ScrollInfo info)
	{
		int yByPercent = info.offset;
		if(info.view != null)
		{
			// The y is the average of the saved pixel offset and the saved fraction applied to the
			// view's current height. Example: offset 40 and portion 0.4 with the view now 150 high
			// give (40 + 60) / 2 = 50. With no saved view, the result is just the offset.
			yByPercent = (int) (info.view.getHeight() * info.portion);
		}
		int y = (info.offset + yByPercent)/2;
		View view = info.view;
		// Adds the y of the view and each of its ancestors up to, but not including, the
		// ScrollView, which converts the result into scroll-content coordinates.
		while(view != null && !(view instanceof ScrollView))
		{
			y += view.getY();
			view = view.getSuperView();
		}
		return y;
	}
	

	private void findObjectAtY(int y, View view, int depth, RulesMenu.ScrollInfo info)
	{
		int viewY = view.getY();
		int viewH = view.getHeight();
		// The range includes both edges, so a view whose top or bottom is exactly at y still
		// counts.
		if(viewY > y || viewY + viewH < y)
		{
			// Don't consider this view
		}
		else
		{
			// A deeper view always replaces the current choice; at the same depth, the smaller
			// distance from the view's top wins.
			if(info.view == null || info.depth < depth || (info.depth == depth && info.offset > y - viewY))
			{
				info.view = view;
				info.depth = depth;
				info.offset = y - viewY;
			}
			Vector children = view.getChildrenNodes();
			int count = children.size();
			for(int i = 0; i < count; i++)
			{
				Object child = children.elementAt(i);
				
				if(child instanceof View)
					findObjectAtY(y - viewY, (View)child, depth+1, info);
			}
		}
	}
	
	/**
	 * Filled by saveScrollState and read back by loadScrollState; the outer class reads these
	 * private fields directly.
	 */
	public static class ScrollInfo
	{
		private int offset;
		private int depth;
		private View view;
		private float portion;
	}

	private class DefaultContentView extends View
	{
		/**
		 * Fallback content: a bold heading with the body text placed right after it on the same
		 * line, after which the view fits its size to both labels.
		 */
		public DefaultContentView(int width)
		{
			setWidth(width);
			Label boldText = new Label("Heading ");
			boldText.setFont(boldFont);
			boldText.setColor(boldFontColor);
			boldText.sizeToFit();
			addChild(boldText);
			Label label = new Label("is described here.");
			label.setFont(bodyFont);
			label.sizeToFit();
			addChild(label);
			label.setX(boldText.getX() + boldText.getWidth());
			sizeToFit();
		}
	}
}
