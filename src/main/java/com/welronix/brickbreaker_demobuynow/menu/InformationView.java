/*
 * Shows the information menu on the paddle frame. A clipped MenuView inside a focus view holds one
 * of three tab menus (rules, statistics, about), chosen by a TabPanel pinned to the bottom of the
 * screen and remembered in the shared preference lastSelectedInfoTab. The appear and disappear
 * callbacks drive the tab panel's slide animations and the zoom button's fades, and the animating
 * flag carries the animated state from menuWillAppear into addZoomButton. The zoom button, shown
 * only on the rules tab, scales the title, tab panel, paddle frame and background around the
 * screen centre while the menu grows to full screen, then pushes a HelpScene that is handed
 * menuView. restoreMenuView re-attaches menuView afterwards.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.scene.HelpScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuTitleView;
import com.welronix.brickbreaker_demobuynow.views.ClickInFocusView;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

public class InformationView extends PaddleMenuView
{
	/**
	 * Tab indices double as each tab button's tag and as the value stored under
	 * lastSelectedInfoTab; setSelectedTab switches on the literals 0, 1 and 2, so these must stay
	 * in step with it.
	 */
	protected static final int RULES_TAB = 0;
	protected static final int STATS_TAB = 1;
	protected static final int ABOUT_TAB = 2;
	/**
	 * Seconds for each half of a zoom: the zoom-in and zoom-out in setupZoom, the menu resize, and
	 * each leg of the zoom button's trip, so the whole zoom runs 2 × 0.5 = 1 second.
	 */
	public static final float ZOOM_DURATION = .5f;
	
	private MenuView menuView;
	private View focusView;
	/**
	 * Read from layout; margins left around menuView when it is stretched to fill the screen.
	 */
	private Insets.Int fullScreenMenuInsets;
	private Point zoomOutButtonOffset;
	/**
	 * True from a zoom click until the zoom button has travelled out and back; it blocks a second
	 * zoom and makes setInitialFocus pick the zoom button.
	 */
	private boolean zoomInProgress;
	/**
	 * Set by menuWillAppear and cleared by menuDidAppear; while true, addZoomButton adds the
	 * button fully transparent so that menuDidAppear can fade it in.
	 */
	private boolean animating;
	private Button zoomButton;
	private TabPanel tabPanel;
	private int tabPanelVerticalOffset;
	/**
	 * Wrapper sized to the tab panel, so the panel can slide inside it while the holder itself
	 * stays pinned to the screen bottom.
	 */
	private View tabPanelHolder;

	public InformationView(MenuManager manager)
	{
		super(manager);
		
		getContentView(); //creates the content
		// The tab panel must exist before setupNode runs, because setupNode positions the holder
		// only when tabPanel is non-null.
		addTabPanel();
		
		setupNode();
	}

	@Override
	protected String getBackgroundImageName()
	{
		return "paddle_info_back.ctx";
	}

	
	/**
	 * Overridable hook; createAndAddContentView wraps menuView in whatever view this returns.
	 */
	protected View createFocusView()
	{
		return new ClickInFocusView();
	}
	
	
	@Override
	protected String getPaddleFrameImageName()
	{
		return "paddle_info_front.ctx";
	}

	@Override
	protected void createAndAddContentView()
	{
		menuView = new MenuView();
		focusView = createFocusView();
		focusView.addChild(menuView);
		addChild(focusView);
	}
	
	protected void addTabPanel()
	{
		tabPanel = new TabPanel();
		
		tabPanelHolder = new View();
		addChild(tabPanelHolder);
		tabPanelHolder.addChild(tabPanel);
		tabPanelHolder.sizeToFit();
	}

	@Override
	public String getTitle()
	{
			return Strings.getString("InformationViewTitle");
	}
	


	@Override
	protected String getPaddleDictPath()
	{
		return "InformationView";
	}
	
	/**
	 * Lays out from the InformationView layout dictionary. The background sits at the paddle frame
	 * plus underlayOffset, the focus view covers the background, and menuView fills the focus view
	 * from its origin with clipping on, so tab menus never draw past the underlay.
	 */
	private void setupNode()
	{
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("InformationView", true);
		fullScreenMenuInsets = Insets.toInt(dict.getInsets("fullScreenMenuInsets"));
		zoomOutButtonOffset = dict.getPoint("zoomOutButtonOffset");
		
		Point underlayOffset = dict.getPoint("underlayOffset");
		
		background.setPosition(paddleFrame.getX() + underlayOffset.getX(), paddleFrame.getY() + underlayOffset.getY());
		
		focusView.setRect(background.getX(),
						  background.getY(), 
						  background.getWidth(), 
						  background.getHeight());
		
		menuView.setRect(0, 0, background.getWidth(), background.getHeight()); 		
		menuView.setClippingEnabled(true);
		
		Insets.toInt(dict.getInsets("overlayTransparentInsets"));
		if (tabPanel != null)
		{
			tabPanelVerticalOffset = dict.getInt("tabPanelVerticalOffset");
			// Centres the holder horizontally and puts its bottom edge on the screen's bottom
			// edge; for example, an 800×480 screen and a 300×40 panel give (250, 440).
			tabPanelHolder.setPosition((Director.screenSize.width - tabPanel.getWidth()) / 2, Director.screenSize.height - tabPanel.getHeight());
		}
	}

	
	@Override
	public void menuDidDisappear(boolean animated)
	{
		// Clears the menu stack and forgets the last tab, so the next setSelectedTab rebuilds the
		// menu even when the tab index is the same.
		menuView.pushMenu(null, false);
		lastTab = -1;
	}
	
	/**
	 * Restores the remembered tab without animation. When animated, it drops the panel by its own
	 * height and slides it back up after 0.35 s; a 40-pixel panel starts at y 40 and ends at y 0
	 * within 0.15 s.
	 */
	public void menuWillAppear(boolean animated) 
	{
		// Must be set before setSelectedTab, because the addZoomButton call inside it reads this
		// flag.
		animating = animated;
		
		if (tabPanel != null)
		{
			int selectedTab = Preferences.getSharedPreferences().getInt("lastSelectedInfoTab");
			setSelectedTab(selectedTab, false);
			
			if (animated)
			{
				tabPanel.setY(tabPanel.getHeight());
				int tabPanelStartY = tabPanel.getY();
				int tabPanelEndY = tabPanel.getY() - tabPanel.getHeight();
				int tabPanelX = tabPanel.getX();
				tabPanel.addAction(new SequenceAction(new WaitAction(0.35f),
						new MoveAction(0.15f, tabPanel, new float[][] { { tabPanelX, tabPanelX, tabPanelX }, { tabPanelStartY, tabPanelEndY, tabPanelEndY } }, false, false)));
			}
		}
	}
	
	public void menuDidAppear(boolean animated)
	{
		// Ends the appear phase and fades in the zoom button that addZoomButton added transparent.
		animating = false;
		if (animated && zoomButton != null)
		{
			zoomButton.addAction(new FadeToAction(0.3f, zoomButton, 1f));
		}
	}

	@Override
	protected void doPreAnimateOutActions(Runnable runOnOut, boolean backwards)
	{
		// Slides the tab panel down by its own height after 0.1 s; runOnOut runs at once and does
		// not wait for the slide.
		if (tabPanel != null)
		{
			int tabPanelStartY = tabPanel.getY();
			int tabPanelEndY = tabPanel.getY() + tabPanel.getHeight();
			int tabPanelX = tabPanel.getX();
			tabPanel.addAction(new SequenceAction(
					new WaitAction(0.1f),
					new MoveAction(0.15f, tabPanel, new float[][] { { tabPanelX, tabPanelX }, { tabPanelStartY, tabPanelEndY } }, false, false)));
		}
		
		runOnOut.run();
	}

	@Override
	public void setRect(Rect rect)
	{
		super.setRect(rect);
		// Each setRect overload re-pins the tab panel holder after the view moves, since the
		// holder lives in this view's coordinates.
		positionTabPanelHolder();
		
	}

	@Override
	public void setRect(float x, float y, float w, float h)
	{
		super.setRect(x, y, w, h);
		positionTabPanelHolder();
	}

	@Override
	public void setRect(int x, int y, int width, int height)
	{
		super.setRect(x, y, width, height);
		positionTabPanelHolder();		
	}

	/**
	 * Converts the screen-bottom point from scene coordinates into the holder's parent
	 * coordinates, so the holder stays on the screen's bottom wherever this view is placed. It
	 * does nothing while there is no scene or no tab panel, or when the conversion returns null.
	 */
	private void positionTabPanelHolder()
	{
		View scene = getScene();
		if (scene != null && tabPanel != null)
		{
			Point pos = Point.makePoint(0, Director.screenSize.height - tabPanelHolder.getHeight());
			pos = View.convertPoint(scene, tabPanelHolder.getSuperView(), pos, pos);
			if (pos != null)
			{
				tabPanelHolder.setY(pos.getY());
			}
		}
	}
	
	public void menuWillDisappear(boolean animated)
	{
		// Fades the zoom button out over 0.3 s and then detaches it, or detaches it at once. The
		// button is a child of the scene rather than this view, so otherwise it would stay on
		// screen.
		if(zoomButton != null && zoomButton.getParentNode() != null)
		{
			if (animated)
			{
				zoomButton.addAction(new SequenceAction(new FadeToAction(0.3f, zoomButton, 0), new CommonAction.RemoveFromParentAction(zoomButton)));
			}
			else
				zoomButton.removeFromParent();
		}
	}
	

	@Override
	public void setInitialFocus()
	{
		// During a zoom, focus stays on the zoom button. Otherwise it goes to the selected tab
		// button, or to the first focusable menu item when there is no tab panel. If no tab is
		// selected, select stays null and null is passed to setFocusedView.
		if(!zoomInProgress)
		{
			if (tabPanel != null)
			{
				Button select = null;
				if (tabPanel.rulesButton.isSelected())
					select = tabPanel.rulesButton;
				else if (tabPanel.statsButton.isSelected())
					select = tabPanel.statsButton;
				else if (tabPanel.aboutButton.isSelected())
					select = tabPanel.aboutButton;
				
				getScene().setFocusedView(select);
			}
			else
				getScene().setFocusedView(menuView.findFocusableChild());
		}
		else
			getScene().setFocusedView(zoomButton);
	}
	
	protected void setSelectedTab(int tab, boolean animate)
	{
		// Does nothing when tab equals lastTab. Otherwise it stores and saves the tab and swaps in
		// that tab's menu, and only the rules tab shows the zoom button. An index outside 0–2 is
		// still stored but leaves the current menu in place.
		if (tab != lastTab)
		{
			lastTab = tab;
			Preferences.getSharedPreferences().set("lastSelectedInfoTab", tab);
			switch(tab)
			{
			case 0:
				menuView.replaceMenu(new RulesMenu(menuView), animate);
				addZoomButton();
				break;
	
			case 1:
				menuView.replaceMenu(new StatisticsMenu(menuView), animate);
				removeZoomButton();
				break;
	
			case 2:
				menuView.replaceMenu(new AboutMenu(menuView), animate);
				removeZoomButton();
				break;
			}
		}
	}

	int lastTab = -1; //the tab whose menu is currently shown
	
	@Override
	public void sceneWillAppear(boolean animated)
	{
	}
	
	private void addZoomButton()
	{
		// Creates the button only once, at the paddle frame's top-right corner plus
		// zoomInButtonOffset, but adds it to the scene on every call, so getScene must be non-null
		// here.
		if (zoomButton == null)
		{
			zoomButton = new Button("InformationView.zoomInButton", false);
			LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("InformationView");
			
			Point offset = dict.getPoint("zoomInButtonOffset");
			zoomButton.setPosition(paddleFrame.getX() + paddleFrame.getWidth() - zoomButton.getWidth() + offset.getX(), paddleFrame.getY() + offset.getY());
			zoomButton.addListener(new Button.Listener()
			{
				
				@Override
				public void buttonClicked(Button button)
				{
					zoomInClicked();
				}
			});
		}
		// Starts invisible while an appear animation runs; menuDidAppear then fades it to full
		// opacity.
		if (animating) {
			zoomButton.setOpacity(0);
		}
		getScene().addChild(zoomButton);
	}
	
	private void removeZoomButton()
	{
		if (zoomButton != null && zoomButton.getParentNode() != null)
		{
			zoomButton.removeFromParent();
		}
	}
	
	/**
	 * Zooms the frame so its background fills the screen height and grows menuView to the full
	 * screen minus fullScreenMenuInsets over ZOOM_DURATION, then hands menuView to a new
	 * HelpScene. The frame parts zoom back out during the next ZOOM_DURATION, and the zoom
	 * button's out-and-back trip ends by clearing zoomInProgress.
	 */
	private void zoomInClicked()
	{ 
		if(!zoomInProgress)
		{
			zoomInProgress = true;
			Scene scene = getScene();
			// Keeps the main scene's music playing while the help scene is pushed over it.
			if (scene instanceof MainScene) {
				((MainScene)scene).setStopMusicOnDisappear(false);
			}
			// The cast keeps the fraction: a screen height of 480 over a background height of 320
			// gives 1.5.
			float zoomAmount = (float) Director.screenSize.height / background.getHeight();
			
			background.setAnchorPoint(0.5f, 0.5f);

			// Vertical shift that brings the background's y to the screen's mid-height; a
			// background at y 100 on a 480-high screen gives 240 − 100 = 140.
			float translateAmount = (Director.screenSize.height/2) - background.getY();
			
			MenuTitleView title = manager.getTitleBar();
			setupZoom(zoomAmount, translateAmount, title);
			
			if (tabPanel != null)
				setupZoom(zoomAmount, translateAmount, tabPanel);
			setupZoom(zoomAmount, translateAmount, paddleFrame);
			setupZoom(zoomAmount, translateAmount, background);
	
			int startX = menuView.getX();
			int startY = menuView.getY();
			int startW = menuView.getWidth();
			final int startH = menuView.getHeight();
	        // The target rect is in focusView coordinates, so focusView's offset is subtracted to
	        // place menuView's edges at the insets on screen.
	        int endX = fullScreenMenuInsets.left - focusView.getX();
	        int endY = fullScreenMenuInsets.top - focusView.getY();
	        int endW = Director.screenSize.width - fullScreenMenuInsets.left - fullScreenMenuInsets.right;
	        int endH = Director.screenSize.height - fullScreenMenuInsets.top - fullScreenMenuInsets.bottom;

	        // The pre-zoom geometry is captured in finals for the callback, and HelpScene receives
	        // it along with this view.
	        final int helpX = startX;
	        final int helpY = startY;
	        final int helpWidth = startW;

	        menuView.addAction( new SequenceAction(
	        		new HelpMenuViewResizeAction(ZOOM_DURATION, menuView,
	        				new float[][] { { startX, endX },
	        								{ startY, endY },
	        								{ startW, endW },
	        								{ startH, endH } }),
	        								new CallFunctionAction(new Runnable() {
												@Override
												public void run() {
													// Moved to plain inset coordinates with clipping off
													// just before HelpScene receives menuView;
													// restoreMenuView turns clipping back on.
													menuView.setPosition(fullScreenMenuInsets.left, fullScreenMenuInsets.top);
													menuView.setClippingEnabled(false);
													Director.pushScene(new HelpScene(menuView, helpX, helpY, helpWidth, startH, InformationView.this));
												}
													
													})));
	        
	        int zoomX = zoomButton.getX();
	        int zoomY = zoomButton.getY();
	        // The button heads to the screen's top-right corner plus zoomOutButtonOffset and then
	        // returns, each leg lasting ZOOM_DURATION.
	        int zoomEndX = Director.screenSize.width - zoomButton.getWidth() + zoomOutButtonOffset.getX();
	        int zoomEndY = zoomOutButtonOffset.getY() + 0;
	        zoomButton.addAction(new SequenceAction(new MoveAction(ZOOM_DURATION, zoomButton, new float[][] { { zoomX, zoomEndX }, { zoomY, zoomEndY }}, false, false),
	        		new MoveAction(ZOOM_DURATION, zoomButton, new float[][] { { zoomEndX, zoomX }, { zoomEndY, zoomY }}, false, false),
	        		new CallFunctionAction(new Runnable() {
						@Override
						public void run() {
							zoomInProgress = false;
						}})));
		}
	}
	
	/**
	 * Shifts the view down by translateAmount and scales it from 1 to zoomAmount about the screen
	 * centre. With an 800×480 screen, zoom 2, translate 140 and the view at (300, 100): finalX =
	 * (300−400)·2+400 = 200 and finalY = (100+140−240)·2+240 = 240.
	 */
	private void setupZoom(float zoomAmount, float translateAmount, View view)
	{
		// Zoom the view in around the screen centre, then back out to where it started
		int x = view.getX();
		int y = view.getY();
		float finalX = (x - (Director.screenSize.width/2)) * zoomAmount + (Director.screenSize.width/2);
		float finalY = ((y + translateAmount) - (Director.screenSize.height/2)) * zoomAmount + (Director.screenSize.height/2);
		
		CompositeAction action = new CompositeAction(new MoveAction(ZOOM_DURATION, view, new float[][] { { x, finalX }, { y, finalY }}, false, false),
				new ScaleAction(ZOOM_DURATION, view, 1f, zoomAmount));
		
		view.addAction(new SequenceAction(action,
                          new CompositeAction(new MoveAction(ZOOM_DURATION, view, new float[][] { { finalX, x }, { finalY, y }}, false, false),
                       		  new ScaleAction(ZOOM_DURATION, view, zoomAmount, 1f))));
		
	}
	
	/**
	 * Re-attaches menuView under focusView and turns clipping back on, undoing the zoom's final
	 * step.
	 */
	public void restoreMenuView()
	{
		menuView.setClippingEnabled(true);
		focusView.addChild(menuView);
	}
	
	/**
	 * Bottom strip of three equal-width tab buttons over a stretchable background image; each
	 * click selects the matching tab of the enclosing view.
	 */
	private class TabPanel extends View implements Button.Listener
	{
	
		private Button rulesButton;
		private Button statsButton;
		private Button aboutButton;
		/**
		 * Shadows the outer background: inside TabPanel this name means the panel's own
		 * stretchable image.
		 */
		private ExpandingImageView background;

	
		public TabPanel()
		{
			background = new ExpandingImageView();
			Image image = Image.getImage("paddle_levelzoneselect_score_bottom.ctx");
			background.setImage(image);
			background.setHeight(image.getHeight());
			addChild(background);
			setHeight(image.getHeight());
			
			rulesButton = new Button("ui.TabButton", true);
			rulesButton.setTitle("Help");
			rulesButton.sizeToFit();
			rulesButton.setBehavior(2);
			rulesButton.addListener(this);
			addChild(rulesButton);
			rulesButton.tag = RULES_TAB;
			
			statsButton = new Button("ui.TabButton", true);
			statsButton.setTitle("Stats");
			statsButton.sizeToFit();
			statsButton.setBehavior(2);
			statsButton.addListener(this);
			statsButton.tag = STATS_TAB;
			addChild(statsButton);
			
			aboutButton = new Button("ui.TabButton", true);
			aboutButton.setTitle("About");
			aboutButton.sizeToFit();
			aboutButton.setBehavior(2);
			aboutButton.addListener(this);
			aboutButton.tag = ABOUT_TAB;
			addChild(aboutButton);
			
			// All three buttons take the widest button's width, so the strip stays symmetric.
			int maxWidth = Math.max(rulesButton.getWidth(), Math.max(statsButton.getWidth(), aboutButton.getWidth()));
			rulesButton.setWidth(maxWidth);
			statsButton.setWidth(maxWidth);
			aboutButton.setWidth(maxWidth);
			
			// Pre-selects the remembered tab's button; a stored value outside 0–2 selects none.
			int selectedTab = Preferences.getSharedPreferences().getInt("lastSelectedInfoTab");
			switch(selectedTab)
			{
			case RULES_TAB:
				rulesButton.setSelected(true);
				break;
	
			case STATS_TAB:
				statsButton.setSelected(true);
				break;
	
			case ABOUT_TAB:
				aboutButton.setSelected(true);
				break;
			}
			
			setupNode();

		}


		/**
		 * Sizes the panel to three buttons, two spacings and the content insets, and lines the
		 * buttons up from left to right. The y formula centres vertically, but it reduces to
		 * insets.top because the height was just set from the button and insets: top 6, bottom 4
		 * and button 30 give height 40 and y = (40−6−4−30)/2+6 = 6.
		 */
		private void setupNode() {
			LayoutDictionary infoDict = Layout.getDefaultProperties().getChildDictionary("InformationView.TabPanel", true);
			Insets.Int insets = Insets.toInt(infoDict.getInsets("contentInsets"));
			int spacing = infoDict.getInt("buttonSpacing");
			int requiredWidth = rulesButton.getWidth() + statsButton.getWidth() + aboutButton.getWidth() + insets.left + insets.right + spacing * 2;
			int requiredHeight = rulesButton.getHeight() + insets.top + insets.bottom;
			setSize(requiredWidth, requiredHeight);
			
			background.setSize(requiredWidth, requiredHeight);
			background.setStaticEdgeInsets(infoDict.getInsets("expandInsets"));
			
			int y = (getHeight() - insets.top - insets.bottom - rulesButton.getHeight()) / 2 + insets.top;
			rulesButton.setPosition(insets.left, y);
			statsButton.setPosition(insets.left + rulesButton.getWidth() + spacing, y);
			aboutButton.setPosition(statsButton.getX() + statsButton.getWidth() + spacing, y);
		}


		@Override
		public void buttonClicked(Button button)
		{
			// The button's tag is its tab index; tab clicks never animate the menu swap.
			setSelectedTab(button.tag, false);
		}
		
		@Override
		public void setFocusedNode(Node node, boolean focused)
		{
			// Each tab that gains focus becomes focusView's next-focus override for (0, 1), so the
			// override always names the tab focused last.
			if (focused)
				focusView.setNextFocusOverride(0, 1, (View)node);
		}
	}


}
