/*
 * A high-scores menu screen that pages horizontally through three score lists (daily, weekly,
 * overall) and has a bottom tab panel for picking between a zone chooser, the overall board and a
 * single zone's board. A ScrollController with five virtual pages drives setScrollLocation, which
 * maps the scroll position onto the three lists through pageOffset and shows at most two
 * MenuViews, one for the current list and one for its neighbour. The chosen tab is stored in
 * shared preferences under "lastSelectedScoreTab"; getTitle, TabPanel and menuWillAppear all read
 * it back. The scene delegate that feeds touch and trackball input to the scroller is added in
 * menuDidAppear and removed in menuWillDisappear.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Notifier;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuTitleView;
import com.welronix.brickbreaker_demobuynow.views.ClickInFocusView;
import com.welronix.brickbreaker_demobuynow.views.NameInputView;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.control.ScrollController;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.scene.SceneDelegate;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Set;

/**
 * Tab values 0 and 1 are the two fixed tabs; any value from ZONE_TAB_OFFSET up stands for zone
 * index plus that offset.
 */
public class HighScoresView extends PaddleMenuView {
    private static final int ZONE_SCORES_TAB = 0;
    private static final int ZONE_TAB_OFFSET = 2;
    private static final int OVERALL_SCORES_TAB = 1;

    /**
     * Indexed by the page index from getCurrentPageIndex; the same index picks the board title
     * from TITLES and the cached menu in menus.
     */
    private static final String[] LISTS = { "daily", "weekly", "overall" };

    private static final int PAGE_COUNT=3;

    private static final String[] TITLES = Strings.getStringArray("LeaderboardsBoardTitles");

    /**
     * Shared scratch point that touch locations are converted into, so no Point is allocated per
     * touch.
     */
    private static Point.Float tempPoint = new Point.Float();

    /**
     * Starts at -1 so that the first selection of the overall tab or a zone tab never matches the
     * stored category and always rebuilds the menus.
     */
    private int category=-1;
    private int subcategory;

    private MenuView menuView1, menuView2;
    private TabPanel tabPanel;
    private ScoreClickInFocusView menuContainerView;

    private ScrollController scrollController;

    /**
     * Lazily built menus, one per list index; clearMenus empties the array whenever the category
     * or subcategory changes.
     */
    private HighScoresMenu menus[] = new HighScoresMenu[PAGE_COUNT];
    private Label title1;
    private Label nameColumnHeader, scoreColumnHeader, dateColumnHeader, selectZoneTitleLabel;

    private ScoreZoneSelectView zoneSelector;

    private Button leftArrow;
    private Button rightArrow;
	private Button editButton;
	
    private View titleView, tabPanelHolder;
    private View titleViewClipper;
    private View titleClipper;

    private Rect titleClipRect;
    private boolean hasColumnHeaders;
    /**
     * While false, the view shows the zone chooser; the arrows, title box, column headers and both
     * menu views are detached, and the delegate ignores input.
     */
    private boolean canScrollHorizontally = true;
    /**
     * Added to the scroller's page index to get the list index; it starts at -2 to cancel the
     * initial target page 2, giving list 0.
     */
    private int pageOffset;
    /**
     * Last scroll position handed to setScrollLocation; it is replayed when scrolling is turned
     * back on or the menus are cleared.
     */
    private float lastPage;
    /**
     * Set for the length of setScrollLocation so that a nested call made while it runs returns at
     * once.
     */
    private boolean scrolling;
	
	/**
	 * True from menuWillAppear until menuDidAppear; while set, setSelectedTab leaves the title bar
	 * alone.
	 */
	private boolean appearing;
	private View rightArrowHolder;
	/**
	 * Y at which the title box clipper is placed above the tab panel; computed in setupNode.
	 */
	private int titleViewFinalY;

    public HighScoresView(MenuManager manager) {
        super(manager);

        // The column headers are raised above the other children so the scrolling menus do not
        // cover them.
        getContentView();

        bringChildToFront(nameColumnHeader);
        bringChildToFront(scoreColumnHeader);
        bringChildToFront(dateColumnHeader);

        // The tab panel lives inside a holder so that positionTabPanelHolder can pin the holder to
        // the screen bottom while the panel itself slides up and down inside it.
        tabPanel = new TabPanel();
        tabPanelHolder = new View();
        addChild(tabPanelHolder);
        tabPanelHolder.addChild(tabPanel);
        tabPanelHolder.sizeToFit();
        
        editButton = new Button("HighScoresView.editButton", true);
		editButton.addListener(new Button.Listener() {
			public void buttonClicked(Button button) {
				// The input view is pre-filled with the current name; a null result leaves the
				// stored name unchanged.
				String newName = NameInputView.input(HighScoresManager.getName());
				if (newName != null) {
					HighScoresManager.setName(newName);
				}
			}
		});
        addChild(editButton);

        titleView = new View();
        
        // The clipper is sized to the title box and clips to exactly that area, so moving
        // titleView down by its own height inside it hides the box completely.
        titleViewClipper = new View();
        titleViewClipper.setInteractionEnabled(false);
        addChild(titleViewClipper);
        titleClipper = new View();
        title1 = new Label(TITLES[0]);
        title1.setAlignment(34);
        titleClipper.addChild(title1);
        titleView.addChild(titleClipper);
        
        Texture2D titleTexture = (Texture2D) Image.getImage("scores_titlebox.ctx").getNativeObject();

        titleView.texture = titleTexture;
        titleView.setSize(titleTexture.getWidth(), titleTexture.getHeight());
        
        titleViewClipper.setSize(titleView.getSize());
        titleViewClipper.setClipRect(0, 0, titleViewClipper.getWidth(), titleViewClipper.getHeight());
        

        // The right arrow reuses the left arrow's style and turns its image half a turn, so one
        // arrow image serves both directions; the holder lets setCanScrollHorizontally re-add the
        // arrow at the same spot.
        rightArrow = new RotatedButton("HighScoresView.arrowButton", false);
        rightArrowHolder = new View();
        rightArrowHolder.addChild(rightArrow);
        rightArrowHolder.sizeToFit();
        leftArrow = new Button("HighScoresView.arrowButton", false);

        // Both arrows are kept out of focus navigation; each click moves the target page by one,
        // and clicks are ignored while horizontal scrolling is off.
        leftArrow.setFocusable(false);
        rightArrow.setFocusable(false);

        leftArrow.addListener(new Button.Listener() {
            public void buttonClicked(Button button) {
                if(canScrollHorizontally)
                    scrollController.setTargetPageX(scrollController.getTargetPageX()-1, true);
            }
        });
        rightArrow.addListener(new Button.Listener() {
            public void buttonClicked(Button button) {
                if(canScrollHorizontally)
                    scrollController.setTargetPageX(scrollController.getTargetPageX()+1, true);
            }
        });
        addChild(rightArrowHolder);
        addChild(leftArrow);

        // Layout reads menuContainerView, both menu views and the background, so it must run after
        // the content view has been created; it does not touch scrollController, which is created
        // only afterwards.
        setupNode();
        
        scrollController = new ScrollController();
        scrollController.setAllowsHorizontalScrolling(true);
        scrollController.setAllowsVerticalScrolling(false);
        scrollController.setDelaysScrolling(true);
        // Five pages for three lists leave a spare page on each side of the middle;
        // setScrollLocation moves the position back by three pages whenever it gets within half a
        // page of either end, so paging in either direction never runs out.
        scrollController.setPageCountX(5);
        scrollController.setPageWidth(Director.screenSize.width);
        // Starting in the middle page; with pageOffset -2 the visible list index is 2 - 2 = 0, the
        // daily board.
        scrollController.setTargetPageX(2, false);
        lastPage = 2;
        pageOffset = -2;
        
        scrollController.addScrollable(new ScrollController.Scrollable() {
            public void setScrollLocation(float pageX, float pageY) {
                HighScoresView.this.setScrollLocation(pageX);
            }
        });
    }

    protected String getPaddleFrameImageName() {
        return "screen_paddle_scores.ctx";
    }
    
    protected String getBackgroundImageName() {
    	return "screen_paddle_scoresback.ctx";
    }

    protected String getPaddleDictPath() {
        return "HighScoresView";
    }

    /**
     * Slides the title box out of its clipper first (if it is attached), and only then, after a
     * 0.1 s wait, moves the tab panel down by its own height; runOnOut is called as soon as the
     * tab panel animation has been started, not when it ends.
     */
    protected void doPreAnimateOutActions(final Runnable runOnOut, boolean backwards) {
        if(titleView.getParentNode()!=null) {
            titleView.removeAllActions();
            final int height = titleView.getHeight();
            titleViewClipper.setClippingEnabled(true);
            titleView.addAction(new SequenceAction(new MoveAction(.15f, titleView, new float[][] {{0,0},{0,height}}, true, true), new CallFunctionAction(
            		new Runnable() {
                        public void run() {
                            titleView.removeFromParent();
                            titleViewClipper.setClippingEnabled(false);
                            final int startY = tabPanel.getY();
                            final int endY = tabPanel.getY()+tabPanel.getHeight();
                            final int x = tabPanel.getX();
                            tabPanel.addAction(new SequenceAction(
                                    new WaitAction(.1f),
                                    new MoveAction(.15f, tabPanel, new float[][] {{x,x},{startY,endY}}, false, false)));
                            runOnOut.run();
                        }
                    })));
        } else {
            // Without a title box attached the tab panel animation and runOnOut start straight
            // away.
            final int startY = tabPanel.getY();
            final int endY = tabPanel.getY()+tabPanel.getHeight();
            final int x = tabPanel.getX();
            tabPanel.addAction(new SequenceAction(
                    new WaitAction(.1f),
                    new MoveAction(.15f, tabPanel, new float[][] {{x,x},{startY,endY}}, false, false)));
            runOnOut.run();
        }
    }

    /**
     * All three setRect overloads re-pin the tab panel holder, because moving this view changes
     * where the screen bottom lies in its coordinates.
     */
    public void setRect(Rect rect) {
        super.setRect(rect);
        positionTabPanelHolder();
    }
    public void setRect(float x, float y, float width, float height) {
        super.setRect(x, y, width, height);
        positionTabPanelHolder();
    }
    public void setRect(int x, int y, int width, int height) {
        super.setRect(x, y, width, height);
        positionTabPanelHolder();
    }

    /**
     * Converts the scene point (0, screen height minus holder height) into the holder's parent
     * coordinates and applies only the Y, so the holder's bottom edge lines up with the screen's
     * bottom edge wherever this view is placed; nothing happens until the view is in a scene.
     */
    private void positionTabPanelHolder() {
        View scene = getScene();
        if(scene!=null) {
            Point pos = Point.makePoint(0, Director.screenSize.height-tabPanelHolder.getHeight());
            pos = convertPoint(scene, tabPanelHolder.getSuperView(), pos, pos);
            if(pos!=null)
                tabPanelHolder.setY(pos.getY());
        }
    }
    
    /**
     * Scene-level input filter that decides which touches and trackball events go to the
     * horizontal scroller; it is only registered while the menu is on screen.
     */
    private SceneDelegate delegate = new SceneDelegateAdapter() {
    	// Touches accepted on a type 0 event are remembered here so that later events for the same
    	// touches are forwarded too.
    	private Set validTouches = new Set();

        public boolean touchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
            if(!canScrollHorizontally)
                return false;

            boolean shouldRepond;
            switch (event.getType()) {
                // A touch is accepted only if it lies above the bottom edge of the menu container
                // and does not land on a Button, so taps on the tabs, arrows and edit button are
                // not taken as drags.
                case 0: {
                	shouldRepond = false;
                    for (int i = 0; i < touches.length; i++) {
                    	Point.Float point = touches[i].getLocationInView(menuContainerView, tempPoint);
                    	if (point.getY() < menuContainerView.getHeight()) {
                    		if (!(scene.hitTest(touches[i].getLocation().getX(), touches[i].getLocation().getY()) instanceof Button)) {
                    			validTouches.add(touches[i]);
                    			shouldRepond = true;
                    		}
                    	}
                    }
                    break;
                }
                // Types 1 and 3 drop the accepted touches; the event is forwarded if at least one
                // of them had been accepted.
                case 1:
                case 3: {
                	shouldRepond = false;
                    for (int i = 0; i < touches.length; i++) {
                        if (validTouches.remove(touches[i]) || shouldRepond) {
                        	shouldRepond = true;
                        }
                    }
                    break;
                }
                // Any other type is forwarded only when the first touch in the array was accepted.
                default:
                	shouldRepond = validTouches.contains(touches[0]);
            }

            return shouldRepond ? scrollController.touchEvent(touches, event) : false;
        }

        public boolean trackballEvent(Scene scene, TrackballEvent event) {
            View focused = scene.getFocusedView();

            // Trackball input pages the lists only while scrolling is on and focus is on the menu
            // container or inside it; if the scroller takes the event, the container is told it
            // may not give up focus, so the same motion does not also move focus.
            boolean isEventAnchored = canScrollHorizontally && (focused == menuContainerView || focused.isDescendentOf(menuContainerView)) &&
                scrollController.trackballEvent(event);
            menuContainerView.safeToResign = !isEventAnchored;

            return isEventAnchored;
        }

        public void update(Scene scene, float seconds) {
            if(canScrollHorizontally)
                scrollController.update(seconds);
        }

    };
    
    /**
     * Turns the paging UI on or off with 0.3 s animations; calls that do not change the value do
     * nothing. Turning it off snaps the scroller to its current target without animation, slides
     * the title box out, fades out and detaches the arrows and headers, and detaches both menu
     * views. Turning it on re-attaches everything, slides the title in from its own height to 0,
     * fades the arrows and headers back in, and replays lastPage to rebuild the visible menus.
     */
    private void setCanScrollHorizontally(boolean canScrollHorizontally) {
        if(canScrollHorizontally!=this.canScrollHorizontally) {
            this.canScrollHorizontally = canScrollHorizontally;
            int x = (Director.screenSize.width-titleView.getWidth())/2;
            final int height = titleView.getHeight();
            if(!canScrollHorizontally) {
                // Any drag in progress is stopped and the target is set again without animation,
                // so no scroll motion continues while the zone chooser is shown.
                scrollController.abortDrag();
                scrollController.setTargetPageX(scrollController.getTargetPageX(), false);
                if(titleView.getParentNode()!=null) {
                    titleViewClipper.setClippingEnabled(true);
                    titleViewClipper.setPosition(x, titleViewFinalY);
                    // The title is animated only if it is attached; the detach happens in the
                    // final call, once the box has left the clipper's area.
                    titleView.addAction(new SequenceAction(new MoveAction(.3f, titleView, new float[][] {{0,0,0},{0,height,height}}, false, false), new CallFunctionAction(
                            new Runnable() {
                                public void run() {
                                    titleView.removeFromParent();
                                    titleViewClipper.setClippingEnabled(false);
                                }
                            })));
                }
                leftArrow.addAction(new SequenceAction(new FadeToAction(.3f,leftArrow,0), new CommonAction.RemoveFromParentAction(leftArrow)));
                rightArrow.addAction(new SequenceAction(new FadeToAction(.3f, rightArrow,0), new CommonAction.RemoveFromParentAction(rightArrow)));

                if(hasColumnHeaders) {
                    nameColumnHeader.addAction(new SequenceAction(new FadeToAction(.3f, nameColumnHeader,0), new CommonAction.RemoveFromParentAction(nameColumnHeader)));
                    dateColumnHeader.addAction(new SequenceAction(new FadeToAction(.3f, dateColumnHeader,0), new CommonAction.RemoveFromParentAction(dateColumnHeader)));
                    scoreColumnHeader.addAction(new SequenceAction(new FadeToAction(.3f, scoreColumnHeader,0), new CommonAction.RemoveFromParentAction(scoreColumnHeader)));
                }
                
                menuView1.removeFromParent();
                menuView2.removeFromParent();
            } else {
                // The right arrow goes back into its holder rather than into this view, matching
                // where the constructor placed it.
                titleViewClipper.addChild(titleView);
                addChild(leftArrow);
                rightArrowHolder.addChild(rightArrow);
                menuContainerView.addChild(menuView1);
                menuContainerView.addChild(menuView2);
                
                titleViewClipper.setClippingEnabled(true);
                titleViewClipper.setPosition(x, titleViewFinalY);
                
                // Clipping is on only during the slide; the final call turns it off again.
                titleView.addAction(new SequenceAction(new MoveAction(.3f, titleView, new float[][]{{0,0,0},{height,0,0}}, false, false), new CallFunctionAction(
                        new Runnable() {
                            public void run() {
                                titleViewClipper.setClippingEnabled(false);
                            }
                        })));
                leftArrow.addAction(new FadeToAction(.3f, leftArrow, 1));
                rightArrow.addAction(new FadeToAction(.3f, rightArrow, 1));

                if(hasColumnHeaders) {
                    addChild(nameColumnHeader);
                    addChild(dateColumnHeader);
                    addChild(scoreColumnHeader);
                    nameColumnHeader.addAction(new FadeToAction(.3f, nameColumnHeader, 1));
                    dateColumnHeader.addAction(new FadeToAction(.3f, dateColumnHeader, 1));
                    scoreColumnHeader.addAction(new FadeToAction(.3f, scoreColumnHeader, 1));
                }

                // Replaying the stored position rebuilds and places the menus for the current
                // category.
                setScrollLocation(lastPage);
            }
        }
    }

    /**
     * Builds the clipped container that the two menu views slide inside, plus the optional column
     * headers.
     */
    protected void createAndAddContentView() {
        menuContainerView = new ScoreClickInFocusView();

        menuView1 = new MenuView();
        menuView2 = new MenuView();

        addChild(menuContainerView);
        menuContainerView.addChild(menuView1);
        menuContainerView.addChild(menuView2);
        // The second menu view stays hidden until setScrollLocation needs it for a neighbouring
        // page.
        menuView2.visible = false;
        
        // When the layout has no column headers, the header labels stay null; the code that lays
        // out or animates them checks this flag first.
        hasColumnHeaders = Layout.getDefaultProperties().getDictionary("HighScoresView").getBoolean("hasColumnHeaders");

        if(hasColumnHeaders) {
            nameColumnHeader = new Label(Strings.getString("LeaderboardsNameColumnHeader"));
            scoreColumnHeader = new Label(Strings.getString("LeaderboardsScoreColumnHeader"));
            dateColumnHeader = new Label(Strings.getString("LeaderboardsDateColumnHeader"));

            scoreColumnHeader.setAlignment(34);
            dateColumnHeader.setAlignment(34);

            addChild(nameColumnHeader);
            addChild(scoreColumnHeader);
            addChild(dateColumnHeader);
        }
    }

    /**
     * Title for the title bar from the saved tab: the fixed tabs give the generic leaderboard
     * title, a zone tab gives the zone's level set name in upper case; e.g. tab 3 names level set
     * 1.
     */
    public String getTitle() {
        int tabSelected = Preferences.getSharedPreferences().getInt("lastSelectedScoreTab");
        return (tabSelected < ZONE_TAB_OFFSET) ? Strings.getString("LeaderboardsTitle") :
        	LevelSet.getLevelSetAtIndex(tabSelected - ZONE_TAB_OFFSET).getName().toUpperCase();
    }

    /**
     * Places all children from the "HighScoresView" layout dictionary: the background relative to
     * the paddle frame, the menu container over the background, the headers above the container,
     * the arrows at the frame's sides, the title clip area, the tab panel holder and the edit
     * button.
     */
    private void setupNode() {
        LayoutDictionary info = Layout.getDefaultProperties().getDictionary("HighScoresView", true);

        Point offset = info.getPoint("underlayOffset");
        background.setPosition(paddleFrame.getX()+offset.getX(), paddleFrame.getY()+offset.getY());
        // The container clips so that menus slid part-way off the page are cut at the background's
        // edges.
        menuContainerView.setRect(background.getX(), background.getY(), background.getWidth(), background.getHeight());
        menuContainerView.setClippingEnabled(true);

        menuView1.setSize(background.getWidth(),background.getHeight());
        menuView2.setSize(background.getWidth(),background.getHeight());

        int columnStartX = menuContainerView.getX();
        int nameColumnX = info.getInt("nameColumnX");
        int scoreColumnX = info.getInt("scoreColumnX");
        int dateColumnX = info.getInt("dateColumnX");
        int columnSeparatorY = info.getInt("headerListYSpace");

        ConcreteFont scoresFont = info.getFont("titleFont");

        if(hasColumnHeaders) {
            ConcreteFont columnFont = info.getFont("columnHeaderFont");

            nameColumnHeader.setFont(columnFont);
            scoreColumnHeader.setFont(columnFont);
            dateColumnHeader.setFont(columnFont);

            nameColumnHeader.sizeToFit();
            int columnHeaderHeight = nameColumnHeader.getHeight();
            // Headers sit above the list: the container's top minus the header gap minus the
            // header height.
            int columnHeaderY = menuContainerView.getY()-columnSeparatorY-columnHeaderHeight;
            // Each header runs from its own column to the next column's X, and the date header to
            // the container's right edge; e.g. nameColumnX 10 and scoreColumnX 150 give a name
            // header 140 wide.
            nameColumnHeader.setRect(columnStartX+nameColumnX, columnHeaderY, scoreColumnX-nameColumnX, columnHeaderHeight);
            scoreColumnHeader.setRect(columnStartX+scoreColumnX, columnHeaderY, dateColumnX-scoreColumnX, columnHeaderHeight);
            dateColumnHeader.setRect(columnStartX+dateColumnX, columnHeaderY, menuContainerView.getWidth()-dateColumnX, columnHeaderHeight);
        }

        // The right arrow holder sits two arrow widths in from the frame's right edge and the left
        // arrow one width in from its left edge, both centred vertically on the frame.
        rightArrowHolder.setPosition(paddleFrame.getX() + paddleFrame.getWidth()-rightArrow.getWidth()*2, paddleFrame.getY() + (paddleFrame.getHeight()-rightArrow.getHeight())/2);

        leftArrow.setPosition(paddleFrame.getX() + leftArrow.getWidth(), paddleFrame.getY() + (paddleFrame.getHeight()-leftArrow.getHeight())/2);

        // The title label fills the clip rect exactly, so configureTitle can slide it sideways and
        // have it cut at the clip's edges.
        titleClipRect = info.getRect("titleClipRect");
        titleClipper.setRect(titleClipRect);
        titleClipper.setClipRect(0, 0, titleClipRect.getWidth(), titleClipRect.getHeight());

        title1.setFont(scoresFont);
        title1.setSize(titleClipRect.getWidth(), titleClipRect.getHeight());
        
        Insets.toInt(info.getInsets("overlayTransparentInsets")); 
        int tabPanelVerticalOffset = info.getInt("tabPanelVerticalOffset"); 
        
        // The holder is centred horizontally and placed at the screen bottom using the tab panel's
        // size.
        tabPanelHolder.setPosition((Director.screenSize.width-tabPanel.getWidth())/2, Director.screenSize.height-tabPanel.getHeight());
        // The title box sits directly above the tab panel holder, moved by the layout's
        // tabPanelVerticalOffset.
        titleViewFinalY = tabPanelHolder.getY()-titleView.getHeight()+tabPanelVerticalOffset;
        

        Point editPt = info.getPoint("editButtonOffset");

        // The edit button goes in the bottom-right screen corner, moved by editButtonOffset.
        editButton.setPosition(Director.screenSize.width - editButton.getWidth() + editPt.getX(),
                Director.screenSize.height - editButton.getHeight() + editPt.getY());
    }
    
    public void menuDidDisappear(boolean animated) {
    	menuView1.pushMenu(null, false);
    	menuView2.pushMenu(null, false);
    }
    
    /**
     * Removing the delegate here stops scroll input as soon as the menu starts leaving.
     */
    public void menuWillDisappear(boolean animated) {
        manager.getScene().removeDelegate(delegate);
        if(animated && canScrollHorizontally) {
        }
    }
    
    /**
     * Registers the input delegate and, when animated with scrolling on, slides the title box in
     * from its own height to 0 inside the clipper.
     */
    public void menuDidAppear(boolean animated) {
        appearing = false;
        
        manager.getScene().addDelegate(delegate);
        if(animated && canScrollHorizontally) {
            final int height = titleView.getHeight();
            int x = (Director.screenSize.width-titleView.getWidth())/2;
            titleViewClipper.addChild(titleView);
            titleViewClipper.setClippingEnabled(true);
            titleViewClipper.setPosition(x, titleViewFinalY);
            // The title starts a full height down, entirely outside the clipper's area, so it
            // appears to rise into view.
            titleView.setY(height);
            
            titleView.addAction(new SequenceAction(new MoveAction(.3f, titleView, new float[][]{{0,0,0},{height,0,0}}, false, false), new CallFunctionAction(
                    new Runnable() {
                        public void run() {
                            titleViewClipper.setClippingEnabled(false);
                        }
                    })));
        }
    }

    /**
     * Marks the view as appearing so that restoring the saved tab does not also animate the title
     * bar, and, when animated, slides the tab panel up.
     */
    public void menuWillAppear(boolean animated) {
        appearing = true;
        
        int lastTabSelected = Preferences.getSharedPreferences().getInt("lastSelectedScoreTab");
        setSelectedTab(lastTabSelected, false);

        if(animated) {
            // The panel starts one height down in its holder and, after 0.35 s, moves up to Y 0
            // (endY = height - height).
            tabPanel.setY(tabPanel.getHeight());
            final int startY = tabPanel.getY();
            final int endY = tabPanel.getY()-tabPanel.getHeight();
            final int x = tabPanel.getX();
            tabPanel.addAction(new SequenceAction(
                    new WaitAction(.35f),
                    new MoveAction(.15f, tabPanel, new float[][] {{x,x,x},{startY,endY,endY}}, false, false)));
        }
    }

    /**
     * Focuses the selected tab button, falling back to the overall tab when the zone tab is not
     * selected.
     */
    public void setInitialFocus() {
        Button initFocused = (tabPanel.zoneScoresButton.isSelected())? tabPanel.zoneScoresButton : tabPanel.overallScoresButton;
        getScene().setFocusedView(initFocused);
    }

    /**
     * Saves the tab and switches the view to it. Tab 0 shows the zone chooser with paging off; tab
     * 1 shows the overall boards (subcategory 0); a zone tab with value t shows boards with
     * subcategory t - 1, e.g. tab 2 gives subcategory 1. Menus are dropped only when the category
     * or subcategory changes, so selecting the current board again keeps the cached menus.
     */
    private void setSelectedTab(int tabSelected, boolean moveToLeftHandPaddle) {
        // The old title must be read before the preference is saved, because getTitle reads that
        // preference.
        String oldTitle = manager.getTitleBar().getTitle();
        // zone tabs are saved with their own index so getTitle can name the zone
        Preferences.getSharedPreferences().set("lastSelectedScoreTab", tabSelected);
        String newTitle = getTitle();
        // Leaving the zone tab detaches the chooser and its heading; both are kept for reuse.
        if(zoneSelector!=null && zoneSelector.getParentNode()!=null && tabSelected!=ZONE_SCORES_TAB) {
            zoneSelector.removeFromParent();
            if(hasColumnHeaders)
                selectZoneTitleLabel.removeFromParent();
        }

        switch(tabSelected) {
            case ZONE_SCORES_TAB:
                setCanScrollHorizontally(false);

                // The chooser and its heading are created once; the heading takes the name
                // header's font and spans the container's width at the header row.
                if(zoneSelector==null) {
                    zoneSelector = new ScoreZoneSelectView();
                    if(hasColumnHeaders) {
                        selectZoneTitleLabel = new Label(Strings.getString("LeaderboardsSelectZoneTitle"));
                        selectZoneTitleLabel.setFont(nameColumnHeader.getFont());
                        selectZoneTitleLabel.setHorizontalAlignment(34);
                        selectZoneTitleLabel.setRect(menuContainerView.getX(), nameColumnHeader.getY(), menuContainerView.getWidth(), nameColumnHeader.getHeight());
                    }
                    zoneSelector.notifier.addListener(1, new Notifier.Listener() {
                        public void eventOccurred(Object object, int eventID, Object userInfo) {
                            // The clicked button's tag is shifted by ZONE_TAB_OFFSET, so tag 0
                            // selects tab 2.
                            setSelectedTab(((Button)userInfo).tag + ZONE_TAB_OFFSET, false);                            
                        }
                    });
                }
                if(zoneSelector.getParentNode()==null) {
                    menuContainerView.addChild(zoneSelector);
                    if(hasColumnHeaders)
                        addChild(selectZoneTitleLabel);
                }

                break;

            case OVERALL_SCORES_TAB:
                if(category == 250
                    && subcategory == 0) {
                    setCanScrollHorizontally(true);
                    break;
                }

                category = 250;
                subcategory = 0;
                setCanScrollHorizontally(true);

                clearMenus();

                break;
            default:
                // A zone board has no matching tab, so both tab buttons are shown unselected.
                tabPanel.clearSelectedTab();
                int subcat = tabSelected - ZONE_TAB_OFFSET;

                // Adding 1 keeps zone subcategories apart from the overall board's subcategory 0.
                if(category == 250
                        && subcategory == subcat + 1) {
                    setCanScrollHorizontally(true);
                    break;
                }

                category = 250;
                subcategory = subcat + 1;
                setCanScrollHorizontally(true);

                clearMenus();

                break;
        }
        
        // The title bar is only updated after appearing and only when the title text changed; the
        // fourth argument is true for zone tabs.
        if(!appearing && !oldTitle.equals(newTitle)) {
            MenuTitleView titleBar = manager.getTitleBar();
            titleBar.setTitle(newTitle, false, true, tabSelected>=ZONE_TAB_OFFSET, 1);
        }
    }

    /**
     * Forgets every cached menu and replays the last scroll position, so configureMenu builds new
     * menus for the current category and subcategory.
     */
    private void clearMenus() {
        for(int i=0; i<menus.length; i++)
            menus[i] = null;
        setScrollLocation(lastPage);
    }

    private int getCurrentPageIndex() {
        // E.g. scroller page 1 with pageOffset -2 gives -1, which wraps to list 2; page 5 with
        // offset -2 gives 3, which wraps to 0.
        int index = scrollController.getCurrentPageIndexX()+pageOffset;
        // wrap into 0..PAGE_COUNT-1, also for negative indices
        return  ((index<0)?((index%PAGE_COUNT)+PAGE_COUNT):index)%PAGE_COUNT;
    }

    /**
     * With paging off it only stores x and prepares list 0 at offset 0 and list 1 one screen over.
     * With paging on, x is split into the nearest whole page and a fraction; the current list
     * moves by the fraction and its neighbour on the side being revealed sits one screen further.
     * The position is then moved back by three pages when near either end of the five pages, with
     * pageOffset changed to match.
     */
    private void setScrollLocation(float x) {
        if(!canScrollHorizontally) {
            lastPage = x;
            configureMenu(0, 0, menuView1);
            configureMenu(1, 1, menuView2);
            return;
        } else if(scrolling) {
            return;
        } else
            scrolling = true;

        int currentPage = getCurrentPageIndex();
        // E.g. x 2.3 rounds to 2, giving -0.3 (current list moved 0.3 screen left); x 1.7 rounds
        // to 2, giving 0.3.
        float fractionalOffset = (int)(x+.5f)-x;
        int nextPage;
        float nextOffsetX;
        // Rounded up (x 1.7): the list to the left comes in, wrapping 0 to 2, placed at 0.3 - 1 =
        // -0.7 screens.
        if((int)(x+.5f)>x) {
            nextPage = currentPage-1;
            if(nextPage<0)
                nextPage = PAGE_COUNT-1;
            nextOffsetX = fractionalOffset-1;
        } else if((int)(x+.5f)<x) {
            // Rounded down (x 2.3): the list to the right comes in at -0.3 + 1 = 0.7 screens.
            nextPage = (currentPage+1)%PAGE_COUNT;
            nextOffsetX = fractionalOffset+1;
        } else {
            // On a whole page no neighbour is shown; index -1 makes configureMenu hide the second
            // view.
            nextPage = -1;
            nextOffsetX = -100;
        }

        configureTitle(currentPage, fractionalOffset);
        configureMenu(currentPage, fractionalOffset, menuView1);
        configureMenu(nextPage, nextOffsetX, menuView2);

        // Below half a page (e.g. 0.4) the position jumps to 3.4 and pageOffset drops by 3, a
        // whole cycle of lists, so the same list stays visible; the target page moves by the same
        // amount so an animation in progress keeps going.
        if(x<.5f) {
            x+=3;
            pageOffset -= 3;
            scrollController.setTargetPageX(scrollController.getTargetPageX()+3, false);
            
            scrollController.setCurrentPageX(x);
        }

        // Past 3.5 the same re-basing is done in the other direction.
        if(x>3.5f) {
            x-=3;
            pageOffset += 3;
            scrollController.setTargetPageX(scrollController.getTargetPageX()-3, false);

            scrollController.setCurrentPageX(x);
        }

        lastPage = x;
        scrolling = false;
    }

    /**
     * Slides the single title label by the page fraction times the screen width; clipping is
     * switched on only when it is more than 4 pixels off centre.
     */
    private void configureTitle(int index, float offsetX) {
        title1.setText(TITLES[index]);

        int absoluteOffsetX = (int)(Director.screenSize.width*offsetX);
        title1.setPosition(absoluteOffsetX, 0);
        titleClipper.setClippingEnabled(Math.abs(absoluteOffsetX)>4);
    }

    /**
     * Shows list index in the given view, offset by offsetX screens, when the offset lies in
     * (-view width, view width] and the index is not negative; otherwise the view is hidden. E.g.
     * offset 0.7 on a 320-wide screen places it at 224.
     */
    private void configureMenu(int index, float offsetX, MenuView view) {
        int absoluteOffsetX = (int)(Director.screenSize.width*offsetX);
        if(absoluteOffsetX > -view.getWidth() && absoluteOffsetX<=view.getWidth() && index>=0) {
            if(menus[index]==null) {
                menus[index] = new HighScoresMenu(menuView1, category, subcategory, LISTS[index]);
            }
            // A menu that is still on top of either view is popped there first, so the same menu
            // object is never in both views when the two swap roles.
            if(view.getTopMenu()!=menus[index]) {
                if(menuView1.getTopMenu()==menus[index])
                    menuView1.popMenu(false);
                if(menuView2.getTopMenu()==menus[index])
                    menuView2.popMenu(false);
                view.replaceMenu(menus[index], false);
            }
            view.setPosition(absoluteOffsetX, 0);
            view.visible = true;
        } else
            view.visible = false;
    }

    /**
     * Container that decides whether focus may leave it; the scene delegate sets safeToResign to
     * false when the trackball paged the lists, and the container's own trackball or key event
     * sets it back to true before normal handling.
     */
    private static class ScoreClickInFocusView extends ClickInFocusView {
        private boolean safeToResign;
        protected boolean canResignFocus() {
            return safeToResign;
        }

        public boolean trackballEvent(TrackballEvent e) {
            safeToResign = true;
            return super.trackballEvent(e);
        }

        public boolean keyEvent(KeyEvent e) {
            safeToResign = true;
            return super.keyEvent(e);
        }
    }

    /**
     * Bottom tab bar with the zone and overall buttons; it sizes itself around them and reports
     * clicks to setSelectedTab through each button's tag.
     */
    private class TabPanel extends View implements Button.Listener {
        private ExpandingImageView background;
        private Button overallScoresButton, zoneScoresButton;

        public TabPanel() {
            background = new ExpandingImageView();
            Image backgroundImage = Image.getImage("paddle_levelzoneselect_score_bottom.ctx");
            background.setImage(backgroundImage);
            background.setHeight(backgroundImage.getHeight());
            addChild(background);
            setHeight(background.getHeight());

            // Tags match the tab values: 0 for zones, 1 for overall.
            zoneScoresButton = new Button("ui.TabButton", true);
            zoneScoresButton.setTitle("Zones");
            zoneScoresButton.sizeToFit();
			zoneScoresButton.setBehavior(2);
            zoneScoresButton.addListener(this);
            addChild(zoneScoresButton);
            zoneScoresButton.tag = 0;

            overallScoresButton = new Button("ui.TabButton", true);
            overallScoresButton.setTitle("Overall");
            overallScoresButton.sizeToFit();
			overallScoresButton.setBehavior(2);
            overallScoresButton.addListener(this);
            overallScoresButton.tag = 1;
            addChild(overallScoresButton);

            // Both buttons are given the wider of the two widths so the tabs look even.
            int biggerWidth = Math.max(overallScoresButton.getWidth(), zoneScoresButton.getWidth());
            zoneScoresButton.setWidth(biggerWidth);
            overallScoresButton.setWidth(biggerWidth);

            // Only the two fixed tab values preselect a button; a saved zone tab leaves both
            // unselected.
            int tabSelected = Preferences.getSharedPreferences().getInt("lastSelectedScoreTab");

            switch(tabSelected) {
                case ZONE_SCORES_TAB:
                    zoneScoresButton.setSelected(true);
                    break;
                case OVERALL_SCORES_TAB:
                    overallScoresButton.setSelected(true);
                    break;
            }

            setupNode();
        }

        public void clearSelectedTab() {
            zoneScoresButton.setSelected(false);
            overallScoresButton.setSelected(false);
        }

        /**
         * Sizes the panel to both buttons plus the content insets and the spacing between them,
         * and stretches the background to match.
         */
        private void setupNode() {
            LayoutDictionary infoDict = Layout.getDefaultProperties().getChildDictionary("HighScoresView.TabPanel", true);
            Insets.Int contentInsets = Insets.toInt(infoDict.getInsets("contentInsets"));
            int buttonSpacing = infoDict.getInt("buttonSpacing");

            int boxWidth = zoneScoresButton.getWidth() + overallScoresButton.getWidth() + contentInsets.left + contentInsets.right + buttonSpacing;
            int boxHeight = zoneScoresButton.getHeight() + contentInsets.top + contentInsets.bottom;

            setSize(boxWidth, boxHeight);
            background.setSize(boxWidth, boxHeight);
            background.setStaticEdgeInsets(infoDict.getInsets("expandInsets"));

            // Since the height is the button height plus the top and bottom insets, this always
            // comes to contentInsets.top; e.g. height 60, insets 10 and 10, button 40 gives (60 -
            // 20 - 40) / 2 + 10 = 10.
            int buttonY = (getHeight() - contentInsets.top - contentInsets.bottom - zoneScoresButton.getHeight()) / 2 + contentInsets.top;
            zoneScoresButton.setPosition(contentInsets.left, buttonY);
            overallScoresButton.setPosition(contentInsets.left + zoneScoresButton.getWidth() + buttonSpacing, buttonY);
        }

        public void buttonClicked(Button b) {
            // The clicked tab is set as the container's focus override before switching, so focus
            // moving out of the container can land on that tab.
            menuContainerView.setNextFocusOverride(0, 1, b);
            setSelectedTab(b.tag, true);
        }

    }

    /**
     * Button whose image is placed in a non-interactive holder centred on the button and turned by
     * π, giving a mirrored image with unchanged touch handling.
     */
    private class RotatedButton extends Button {
        View buttonImageHolder;

        public RotatedButton() {
            super();
            surroundButtonImage();
        }

        public RotatedButton(String styleName, boolean subclassAppStyleSelector) {
            super(styleName, subclassAppStyleSelector);
            surroundButtonImage();
        }

        public RotatedButton(String title, String styleName, boolean subclassAppStyleSelector) {
            super(title, styleName, subclassAppStyleSelector);
            surroundButtonImage();
        }

        public RotatedButton(String title, String styleName) {
            super(title, styleName);
            surroundButtonImage();
        }

        public RotatedButton(String title) {
            super(title);
            surroundButtonImage();
        }

        /**
         * The null check makes extra calls do nothing, so the image is wrapped only once; the
         * holder takes the button's size as it is when this runs.
         */
        private void surroundButtonImage() {
            if (buttonImageHolder == null) {
                buttonImageHolder = new View();
                buttonImageHolder.setInteractionEnabled(false);
                addChild(buttonImageHolder);
                buttonImage.removeFromParent();
                buttonImageHolder.addChild(buttonImage);
                buttonImageHolder.setSize(getSize());
                buttonImageHolder.setAnchorPoint(.5f, .5f);
                buttonImageHolder.setRotation((float) Math.PI);
            }
        }

    }
}
