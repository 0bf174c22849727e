/*
 * Menu screen that shows one button per zone (level set) at style-defined positions, each with a
 * star badge for its completion status, plus a total-score panel pinned to the screen bottom.
 * setupNode builds the buttons from ZoneSelect.zoneButtons and stores them in zoneButtons by
 * level-set identifier. A click runs the exit animation and pushes a LevelSelectView for that set.
 * menuDidAppear refreshes every level set's status and animates the buttons whose status changed,
 * through actionRunner, which only advances in update. The score panel slides up on appear and
 * down on exit, and its holder is re-pinned whenever this view's rect is set.
 */
package com.welronix.brickbreaker_demobuynow.menu.levelselect;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.menu.PaddleMenuView;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.brickbreaker_demobuynow.views.Sparkle;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Random;
import com.welronix.util.Rect;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ZoneSelectView extends PaddleMenuView {
    
    /**
     * Button for one zone: identifier is the level-set id used for lookup and on click, and
     * badgePos is the badge position in button coordinates, which must be set before the first
     * status is applied.
     */
    private class ZoneButton extends Button {
        public String identifier;
        public Point badgePos;
        
        private static final float FLASH_IN_TIME = 0.2f;
        private static final float FLASH_IN_WAIT_TIME = 0.1f;
        private static final float FLASH_FULL_TIME = 0.04f;
        private static final float FLASH_OUT_TIME = 0.2f;
        /**
         * Equals the sum of the flash steps: 0.1 wait + 0.2 in + 0.04 full + 0.2 out.
         */
        private static final float TOTAL_FLASH_TIME = 0.54f;

        /**
         * Sparkles keep being scheduled until the summed waits reach this time; at about 0.02 s
         * per wait that is around a dozen sparkles.
         */
        private static final float SPARKLE_GENERATION_TIME = 0.22584075f;
        private static final float SPARKLE_GENERATION_INTERVAL = 0.02f;
        private static final float SPARKLE_GENERATION_WIGGLE = 0.02f;
        
        /**
         * How long the star glow holds at full opacity: half a second for gold, no hold otherwise.
         */
        private static final float STAR_GLOW_FULL_TIME_GOLD = 0.5f;
        private static final float STAR_GLOW_FULL_TIME = 0f;
        
        private Sprite badge;
        
        public ZoneButton(String style, boolean extendsDefaultStyle) {
            super(style, extendsDefaultStyle);
        }
        
        /**
         * Only a locked set disables the button; statuses with no star image remove the badge.
         */
        public void setLevelSetStatus(int status) {
            setInteractionEnabled(status != LevelSet.STATUS_LOCKED);
            setBadge(getBadgeForStatus(status));
        }
        
        /**
         * Unlocked and completed share the empty star; locked and any other status yield null,
         * which setBadge treats as no badge.
         */
        private String getBadgeForStatus(int status) {
            String s;
            switch (status) {
                case LevelSet.STATUS_UNLOCKED:
                case LevelSet.STATUS_COMPLETED:
                    s = "star_empty.ctx";
                    break;
                case LevelSet.STATUS_COMPLETED_ALL_BRONZE:
                    s = "star_bronze.ctx";
                    break;
                case LevelSet.STATUS_COMPLETED_ALL_SILVER:
                    s = "star_silver.ctx";
                    break;
                case LevelSet.STATUS_COMPLETED_ALL_GOLD:
                    s = "star_gold.ctx";
                    break;
                default:
                    s = null;
            }
            
            return s;
        }
        
        public boolean isInteractionEnabled() {
            return interactionEnabled;
        }
        
        public void setLevelSetStatus(int oldStatus, final int newStatus, boolean animated) {
            // Locked zones and the change from status 1 to 3 are not animated
            if (newStatus == LevelSet.STATUS_LOCKED || (newStatus == LevelSet.STATUS_COMPLETED && oldStatus == LevelSet.STATUS_UNLOCKED)) {
                setLevelSetStatus(newStatus);
                return;
            }
            
            // With animated false the new status is applied at once, without effects.
            if (animated) {
                if (oldStatus == LevelSet.STATUS_LOCKED) {
                    // The zone was locked before: flash a glow over the button and emit sparkles
                    final int glowSize = (int) (Math.max(getWidth(), getHeight()) * 2.5f);
                    final View glowView = new View();
                    glowView.setSize(glowSize, glowSize);
                    glowView.setInteractionEnabled(false);
                    glowView.texture = (Texture2D)Image.getImage("powerup_glow.ctx").getNativeObject();
                    glowView.setAnchorPoint(0.5f, 0.5f);
    
                    glowView.setPosition(getX() + getWidth() / 2, getY() + getHeight() / 2);
                    
                    // Added to the parent view, not the button, so it shares the button's x/y
                    // coordinates and can extend past the button's bounds.
                    ZoneSelectView.this.addChild(glowView);
                    
                    glowView.setOpacity(0f);
                    
                    // Create SequenceAction for the rectangle
                    
                    // First fade in flash
                    SequenceAction glowAction = new SequenceAction(
                                                                   new WaitAction(FLASH_IN_WAIT_TIME),
                                                                   new FadeToAction(FLASH_IN_TIME, glowView, 1.0f),
                                                                   
                                                                   // Now set status
                                                                   new CallFunctionAction(new Runnable() {
                        // Runs right after the fade-in reaches full opacity, so the badge changes
                        // at the glow's peak.
                        public void run() {
                            setLevelSetStatus(newStatus);
                        }
                    }),
                                                                   
                                                                   // Hold at full for a split second
                                                                   new WaitAction(FLASH_FULL_TIME),
                                                                   
                                                                   // Fade out flash
                                                                   new FadeToAction(FLASH_OUT_TIME, glowView, 0f),
                                                                   
                                                                   // Finally remove flash
                                                                   new CallFunctionAction(new Runnable() {
                        public void run() {
                            glowView.removeFromParent();
                        }
                    })
                                                                   
                                                                   );
                    
                    // Fetched once and shared by every sparkle of this burst.
                    Texture2D sparkleTex = (Texture2D)Image.getImage("powerup_sparkle.ctx").getNativeObject();
                    
                    Vector sparkleActions = new Vector();
                    float t = 0;
                    float w = (getHeight() + getWidth()) * 0.4f;
                    // Builds a chain of alternating waits and add-sparkle steps; t accumulates the
                    // jittered waits.
                    while (t < SPARKLE_GENERATION_TIME) {
                        float waitTime = SPARKLE_GENERATION_INTERVAL;
                        // If nextFloat returns values in [0, 1), the jitter lies in [-0.01, 0.01),
                        // so each wait falls between 0.01 and 0.03 s.
                        float waitRand = Random.sharedRandom.nextFloat() - 0.5f;
                        waitRand *= SPARKLE_GENERATION_WIGGLE;
                        waitTime += waitRand;
                        t += waitTime;
                        
                        sparkleActions.addElement(new WaitAction(waitTime));
                        
                        final Sparkle sparkle = new Sparkle(5.0f);
                        sparkle.texture = sparkleTex;
                        float v = Random.sharedRandom.nextFloat();
                        // The radius w is 0.4 of width plus height, e.g. 56 for a 100x40 button; 1
                        // - v*v stays near 1 for small v, so sparkles cluster toward that outer
                        // radius (v = 0.5 gives 42).
                        float d = w * (1f - (v*v));
                        
                        // Random angle in radians; its cosine and sine scaled by d and offset by
                        // the button center give a point in the parent's coordinates.
                        float a = Random.sharedRandom.nextFloat() * ((float)Math.PI) * 2f;
                        float ex = (float)Math.cos(a);
                        float ey = (float)Math.sin(a);
                        
                        ex *= d;
                        ex += getX() + (getWidth() * 0.5f);
                        
                        ey *= d;
                        ey += getY() + (getHeight() * 0.5f);
                        
                        sparkle.setPosition(ex, ey);
                        sparkle.setOpacity(0f);

                        // Zero-length action that adds its sparkle to this view the first time it
                        // is updated or finished, so its place in the sequence sets when the
                        // sparkle appears; rewind allows it to run again, and deepCopy makes a new
                        // action for the same sparkle.
                        class AddSparkleAction extends Action {
                            private Sparkle mySparkle;
                            
                            public AddSparkleAction(Sparkle sparkle) {
                                super();
                                mySparkle = sparkle;
                            }
                            
                            public void finish() {
                                if (!this.isDone) {
                                    this.isDone = true;
                                    ZoneSelectView.this.addChild(this.mySparkle);
                                }
                            }
                            
                            public void cancel() {
                                this.stop();
                            }
                            
                            public void rewind() {
                                this.isDone = false;
                            }
                            
                            public void update(float dt) {
                                this.finish();
                            }
                            
                            public float getDuration() {
                                return 0f;
                            }
                            
                            public float getElapsed() {
                                return 0f;
                            }
                            
                            public Action deepCopy() {
                                return new AddSparkleAction(mySparkle);
                            }
                        }
                        
                        sparkleActions.addElement(new AddSparkleAction(sparkle));
                    }
                    
                    // CompositeAction runs the glow sequence and the sparkle sequence at the same
                    // time.
                    actionRunner.addAction(new CompositeAction(
                                                               glowAction,
                                                               new SequenceAction(sparkleActions)
                                                               ));
                } else {
                    // Any other old status: a new star image fades in over the badge position
                    // before the real badge is swapped in.
                    final Sprite star = new Sprite(getBadgeForStatus(newStatus));
    
                    /*
                     * Create a SequenceAction that
                     * 		1 Fades in the star image while scaling it down (center anchor point)
                     * 		2 Sets the button's status with the new badge image and shows the glow
                     * 		3 Holds the glow a moment for a gold star
                     * 		4 Fades out the glow
                     * 		5 Removes the glow
                     */
                    
                    final View glow = new View();
                    glow.texture = (Texture2D)Image.getImage("powerup_glow.ctx").getNativeObject();
                    // The glow is 3.5 times the star's larger side for gold and 2 times otherwise;
                    // the int compound assignment truncates, e.g. 21 * 3.5 = 73.5 becomes 73.
                    int glowSize = Math.max(star.getWidth(), star.getHeight());
                    if (newStatus == LevelSet.STATUS_COMPLETED_ALL_GOLD)
                        glowSize *= 3.5f;
                    else
                        glowSize *= 2;
                    glow.setSize(glowSize, glowSize);
                    // Centered on the badge in button coordinates, because the glow is later added
                    // to the button itself.
                    glow.setPosition(
                                     badgePos.getX() + (star.getWidth() - glow.getWidth()) / 2,
                                     badgePos.getY() + (star.getHeight() - glow.getHeight()) / 2
                                     );
                    
                    // The star is added to the parent view, so badgePos is offset by the button's
                    // position.
                    star.setPosition(badgePos.getX() + getX(), badgePos.getY() + getY());
                    ZoneSelectView.this.addChild(star);
                    
                    star.setAnchorPoint(0.5f, 0.5f);
                    star.setOpacity(0f);
                    
                    SequenceAction action;
                    actionRunner.addAction(action = new SequenceAction(
                                                                       // Animate opacity and scale
                                                                       new CompositeAction(
                                                                                           new FadeToAction(0.3f, star, 1.0f),
                                                                                           new ScaleAction(0.3f, star, 5f, 5f, 1f)
                                                                                           ),
                                                                       
                                                                       new CallFunctionAction(new Runnable() {
                        public void run() {
                            // Swaps in the real badge, drops the flying star, and adds the glow to
                            // the button; bringChildToFront keeps the badge above the newly added
                            // glow.
                            setLevelSetStatus(newStatus);
                            star.removeFromParent();
                            addChild(glow);
                            bringChildToFront(badge);
                            // For gold, two smaller sparkles are placed at fixed fractions of the
                            // badge size, e.g. offsets (6, 5) and (16, 16) for a 20 px badge.
                            if (newStatus == LevelSet.STATUS_COMPLETED_ALL_GOLD) {
                                Sparkle sparkle = new Sparkle(5.0f);
                                sparkle.setPosition(
                                                    badgePos.getX() + badge.getWidth() * 0.3f,
                                                    badgePos.getY() + badge.getHeight() * 0.25f
                                                    );
                                sparkle.setScale(0.5f);
                                
                                
                                Sparkle sparkle2 = new Sparkle(5.0f);
                                sparkle2.setScale(0.3f);
                                sparkle2.setPosition(
                                                     badgePos.getX() + badge.getWidth() * 0.8f,
                                                     badgePos.getY() + badge.getHeight() * 0.8f
                                                     );
                                
                                addChild(sparkle);
                                addChild(sparkle2);
                            }
                        }
                    }),
                                                                       
                                                                       new WaitAction(newStatus == LevelSet.STATUS_COMPLETED_ALL_GOLD ?  STAR_GLOW_FULL_TIME_GOLD : STAR_GLOW_FULL_TIME),
                                                                       new FadeToAction(0.3f, glow, 0.0f),
                                                                       
                                                                       new CallFunctionAction(new Runnable() {
                        public void run() {
                            glow.removeFromParent();
                        }
                    })
    
                                                                       ));
                }
            } else {
                setLevelSetStatus(newStatus);
            }
        }
        
        private void setBadge(final String badgeTexture) {
            // A null texture removes an existing badge, and a non-null one reuses or creates the
            // badge; null with no badge does nothing.
            if (badgeTexture == null && badge != null) {
                badge.removeFromParent();
                badge = null;
            } else if (badgeTexture != null) {
                if (badge == null) {
                    badge = new Sprite();
                    addChild(badge);
                    // Position is set only when the badge is created, so a later badgePos change
                    // does not move an existing badge.
                    badge.setPosition(badgePos);
                }
                // A reused badge only has its image name changed.
                badge.setImageName(badgeTexture);
            }
        }
    }

    /**
     * Runs the zone status animations; it advances only when update is called.
     */
    private ActionRunner actionRunner = new ActionRunner(false);
    
    private View zoneButtonContainer;
    
    /**
     * Created on first call and then reused; setupNode adds buttons to the field directly, so this
     * must have been called before setupNode.
     */
    protected View getContentView() {
        if (zoneButtonContainer == null) {
            zoneButtonContainer = new View() {
    
                // Among the children hit by the point, the one whose center is closest wins, which
                // settles touches where button rectangles overlap.
                public View hitTest(float x, float y) {
                    Rect.Int myTempRect = new Rect.Int();
                    getTouchRect(myTempRect);
                    if (isInteractionEnabled() && myTempRect.contains(x, y)) {
                        // Among the children hit by the point, choose the one whose center is closest to it.
                        View closestView = null;
                        float closestDist = Float.MAX_VALUE;
                        // Converts the point into the container's local coordinates, undoing its
                        // position and scale, so it matches the children's coordinates.
                        x = (x - getRectXf()) / getScaleX();
                        y = (y - getRectYf()) / getScaleY();
                        // Scans from the last child to the first; on equal distance the first one
                        // found stays, because the comparison is strict. Example: a touch at (50,
                        // 50) with centers at (40, 50) and (70, 50) picks the first, at distance
                        // 10.
                        for (int i = getChildrenNodes().size() - 1; i >= 0; i--) {
                            View child = (View)children.elementAt(i);
                            View hitNode = child.hitTest(x, y);
                            if (hitNode != null) {
                                Point viewCenter = Point.makePoint(hitNode.getRectXf()+ hitNode.getWidth() / 2, hitNode.getRectYf() + hitNode.getHeight() / 2);
                                float dist = viewCenter.distance(Point.makePoint(x, y));
                                if (dist < closestDist) {
                                    closestView = hitNode;
                                    closestDist = dist;
                                }
                            }
                        }
                        // A touch inside the container that hits no child returns the container
                        // itself; a touch outside it, or a disabled container, returns null.
                        return closestView != null ? closestView : this;
                    } else {
                        return null;
                    }
                }
                
            };
        }
        return zoneButtonContainer;
    }

    /**
     * Shared by every zone button; the cast holds because only ZoneButtons register it.
     */
    private ZoneButton.Listener buttonListener = new ZoneButton.Listener() {
        public void buttonClicked(Button button) {
            zoneButtonClicked((ZoneButton)button);
        }
    };

    /**
     * Maps a level-set identifier to its ZoneButton; menuDidAppear and setInitialFocus look
     * buttons up here.
     */
    private Hashtable zoneButtons;
    private ScorePanel totalScorePanel;
    private View totalScorePanelHolder;

    public ZoneSelectView(MenuManager manager) {
        super(manager);
        totalScorePanel = new ScorePanel();
        totalScorePanelHolder = new View();
        totalScorePanelHolder.setInteractionEnabled(false);
        
        // The score is set before the holder is sized, so sizeToFit sees the panel's final size;
        // the holder is then widened to the full screen.
        totalScorePanel.setScore(Profile.getProfile().getTotalScore());
        addChild(totalScorePanelHolder);
        totalScorePanelHolder.addChild(totalScorePanel);
        totalScorePanelHolder.sizeToFit();
        // Full screen width lets the panel's screen-centered x from ScorePanel work unchanged
        // inside the holder.
        totalScorePanelHolder.setWidth(Director.screenSize.width);
        
        zoneButtons = new Hashtable();
        setupNode();
    }
    
    protected String getPaddleFrameImageName() {
        return null;
    }
    
    protected String getBackgroundImageName() {
        return "paddle_levelzone.ctx";
    }
    
    /**
     * doPreAnimateOutActions runs the runnable immediately after starting the slide-out, so the
     * level menu is pushed while the panel is still moving.
     */
    protected void zoneButtonClicked(final ZoneButton button) {
        doPreAnimateOutActions(new Runnable() {
            public void run() {
                LevelSelectView levelSelectMenu = new LevelSelectView(manager, LevelSet.getLevelSetWithIdentifier(button.identifier));
                manager.pushMenu(levelSelectMenu);
            }
        }, false);
    }
    
    private void setupNode() {
    
        LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("ZoneSelect", true);
        
        // Centers the background horizontally and aligns it with the bottom of the screen.
        background.setX((Director.screenSize.width - background.getWidth()) / 2);
        background.setY(Director.screenSize.height - background.getHeight());
        
        // Each key names the style ZoneSelect.zoneButtons.<key>, and its id is the level-set
        // identifier; if two entries share an id, the later one replaces the first in zoneButtons,
        // but both stay in the container.
        LayoutDictionary buttons = (LayoutDictionary)dict.get("zoneButtons");
        Enumeration keys = buttons.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            LayoutDictionary buttonDict = (LayoutDictionary)buttons.get(key);
            final String identifier = buttonDict.getString("id");
            ZoneButton b = new ZoneButton("ZoneSelect.zoneButtons." + key, false);
            b.identifier = identifier;
            // Must be set before setLevelSetStatus below, since a newly created badge is placed at
            // badgePos.
            b.badgePos = buttonDict.getPoint("badgePos");
            zoneButtons.put(identifier, b);
            zoneButtonContainer.addChild(b);
            
            b.setPosition(buttonDict.getPoint("position"));
            b.setLevelSetStatus(LevelSet.getLevelSetWithIdentifier(identifier).getStatus());
            b.addListener(buttonListener);
        }       
        // Sized only after every button has been added and positioned, so it covers all of them.
        zoneButtonContainer.sizeToFit();    

        keys = buttons.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            LayoutDictionary buttonDict = (LayoutDictionary)buttons.get(key);
            final String identifier = buttonDict.getString("id");
            ZoneButton b = (ZoneButton)zoneButtons.get(identifier);
            String leftId = buttonDict.getString("left");
            String rightId = buttonDict.getString("right");
            String upId = buttonDict.getString("up");
            String downId = buttonDict.getString("down");
        }

        getPaddleFrame();
        
        LayoutDictionary scoreDict = dict.getChildDictionary("totalScorePanel", true);
        // Centers the panel in its holder and places the holder so the panel's bottom edge meets
        // the screen bottom.
        totalScorePanel.setPosition((Director.screenSize.width - totalScorePanel.getWidth()) / 2, 0);
        totalScorePanelHolder.setPosition(0, Director.screenSize.height - totalScorePanel.getHeight());
    }
    
    public String getTitle() {
        return Strings.getString("SelectZoneTitle");
    }

    public boolean needsUpdates() {
        return true;
    }
    
    /**
     * Advancing actionRunner here is what drives the zone animations; needsUpdates returning true
     * keeps these calls coming.
     */
    public void update(float elapsedTime) {
        super.update(elapsedTime);
        actionRunner.update(null, elapsedTime);
    }
    
    public void menuWillAppear(boolean animated) {
        // Re-read on each appearance, so scores earned in levels show when returning here.
        totalScorePanel.setScore(Profile.getProfile().getTotalScore());

        if (Director.isTouchScreen()) {
            this.setInitialFocus();
        }
        
        if (animated) {
            // The panel is pushed down by its height, then after 0.35 s slides back up over 0.15
            // s, e.g. from y 40 to 0 for a 40 px panel.
            totalScorePanel.setY(totalScorePanel.getY() + totalScorePanel.getHeight());
            
            final int totalScorePanelStartY = totalScorePanel.getY();
            final int totalScorePanelEndY = totalScorePanel.getY() - totalScorePanel.getHeight();
            final int totalScorePanelX = totalScorePanel.getX();
            
            final float animateInTime = 0.15f;
            totalScorePanel.addAction(new SequenceAction(
                                                   new WaitAction(0.35f),
                                                   new MoveAction(animateInTime, totalScorePanel, new float[][] { { totalScorePanelX, totalScorePanelX, totalScorePanelX }, { totalScorePanelStartY, totalScorePanelEndY, totalScorePanelEndY } }, false, false)
                                                   ));
        }
    }
    
    /**
     * refreshStatus returns the previous status, and only sets whose status changed are animated;
     * each such set must have a button in zoneButtons, or the cast call fails on null.
     */
    public void menuDidAppear(boolean animated) {
        int count = LevelSet.getLevelSetCount();
        for (int i = 0; i < count; i++) {
            LevelSet levelSet = LevelSet.getLevelSetAtIndex(i);
            String identifier = levelSet.getIdentifier();
            int oldStatus = levelSet.refreshStatus();
            int newStatus = levelSet.getStatus();
            
            if (newStatus != oldStatus)
                ((ZoneButton)zoneButtons.get(identifier)).setLevelSetStatus(oldStatus, newStatus, true);
        }
    }
    
    /**
     * After 0.1 s the panel slides down by its height, and 0.25 s later its y is restored so the
     * next appearance starts from the same place; runOnOut runs immediately rather than waiting
     * for the slide.
     */
    protected void doPreAnimateOutActions(Runnable runOnOut, boolean backwards) {
        final int totalScorePanelStartY = totalScorePanel.getY();
        final int totalScorePanelEndY = totalScorePanel.getY() + totalScorePanel.getHeight();
        final int totalScorePanelX = totalScorePanel.getX();
        
        final float animateOutTime = 0.15f;
        totalScorePanel.addAction(new SequenceAction(
                                               new WaitAction(0.1f),
                                               new MoveAction(animateOutTime, totalScorePanel, new float[][] { { totalScorePanelX, totalScorePanelX }, { totalScorePanelStartY, totalScorePanelEndY } }, false, false),
                                               new WaitAction(0.25f),
                                               new CallFunctionAction(new Runnable() {
            public void run() { totalScorePanel.setY(totalScorePanelStartY); }
        })
                                               ));
        
        runOnOut.run();
    }
    
    /**
     * All three setRect overloads re-pin the score holder after the base class moves this view.
     */
    public void setRect(Rect rect) {
        super.setRect(rect);
        positionTotalScorePanelHolder();
    }
    
    public void setRect(float x, float y, float w, float h) {
        super.setRect(x, y, w, h);
        positionTotalScorePanelHolder();
    }

    public void setRect(int x, int y, int width, int height) {
        super.setRect(x, y, width, height);
        positionTotalScorePanelHolder();
    }

    /**
     * Builds the screen-bottom position in scene coordinates and converts it into the holder's
     * parent coordinates; if there is no scene yet or the conversion returns null, y is left
     * unchanged.
     */
    private void positionTotalScorePanelHolder() {
        View scene = getScene();
        if (scene != null) {
            Point pos = Point.makePoint(0, Director.screenSize.height - totalScorePanelHolder.getHeight());
            pos = View.convertPoint(scene, totalScorePanelHolder.getSuperView(), pos, pos);
            if (pos != null) {
                totalScorePanelHolder.setY(pos.getY());
            }
        }
        
    }

    /**
     * Focuses the zone that contains a resumable game; otherwise focus is left as it is.
     */
    public void setInitialFocus() {
        // if a level is resumable then get the zone the level is in and select it.
        Game oldGame = BrickBreakerApplication.getBrickbreakerApplication().getCurrentGame();
        if (oldGame != null && oldGame.canResume()) {
            ZoneButton button = (ZoneButton)zoneButtons.get(oldGame.getLevelSet().getIdentifier());
            this.getScene().setFocusedView(button);
        }
    }


}
