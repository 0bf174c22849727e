/*
 * Builds the zone select menu: a container of zone buttons read from the "LevelZoneSelect" layout
 * dictionary, a panel that shows the level list of the chosen zone, and score panels for that zone
 * and for the whole profile. Clicking a zone button calls selectZone, which swaps the
 * LevelSelectSubview (sliding it when animated) together with its zone score panel. When the menu
 * or scene appears, updateZoneStates compares each LevelSet's refreshed status with its previous
 * one and lets the matching ZoneButton animate the change. Those badge animations run on a private
 * ActionRunner, which advances only because update passes each frame's dt to it.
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
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Control;
import com.welronix.ui.node.Sprite;
import com.welronix.util.IterableVector;
import com.welronix.util.Point;
import com.welronix.util.Random;
import com.welronix.util.Rect;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LevelZoneSelectView extends PaddleMenuView
{
    /**
     * Runs the unlock and badge animations. needsUpdates returns true and update drives this
     * runner with the frame dt, so actions added here advance only while this view receives
     * updates.
     */
    private ActionRunner actionRunner = new ActionRunner(false);

    /**
     * One listener is shared by every zone button; the cast holds because setupNode registers it
     * only on ZoneButton instances.
     */
    private Button.Listener zoneButtonListener = new Button.Listener() {
        @Override
        public void buttonClicked(Button button)
        {
            zoneButtonClicked((ZoneButton)button);
        }
    };

    /**
     * A zone button that shows a star badge for its LevelSet status and animates status changes
     * with glows, sparkles and a flying star, added to the outer view or to the scene.
     */
    private class ZoneButton extends Button
    {
        /**
         * Sparkles keep spawning until the summed random delays reach this many seconds. If every
         * delay were the mean 0.02, the loop would make 12 sparkles, since 11 * 0.02 = 0.22 is
         * still below this value and 12 * 0.02 = 0.24 is not.
         */
        private final static float SPARKLE_GENERATION_TIME = 0.22584075f;
        private final static float SPARKLE_GENERATION_INTERVAL = 0.02f;
        /**
         * Each delay is 0.02 plus up to half of this in either direction, so it lies between 0.01
         * and 0.03 seconds.
         */
        private final static float SPARKLE_GENERATION_WIGGLE = 0.02f;
        /**
         * How long the glow behind a new non-gold badge stays at full before fading; zero means it
         * starts fading at once.
         */
        private final static float STAR_GLOW_FULL_TIME = 0.0f;
        /**
         * Gold badges keep their glow at full for half a second before it fades.
         */
        private final static float STAR_GLOW_FULL_TIME_GOLD = 0.5f;
        private final static float FLASH_IN_TIME = 0.2f;
        private final static float FLASH_IN_WAIT_TIME = 0.1f;
        private final static float FLASH_FULL_TIME = 0.04f;
        private final static float FLASH_OUT_TIME = 0.2f;
        /**
         * Sum of the flash steps: 0.1 wait + 0.2 fade in + 0.04 hold + 0.2 fade out = 0.54
         * seconds.
         */
        private final static float TOTAL_FLASH_TIME = 0.54f;

        /**
         * Zone id taken from the layout's "id" entry. It is the key in zoneButtons and is compared
         * with the zone of the current subview.
         */
        public String identifier;
        private Sprite badge;
        /**
         * Badge position in button coordinates, from the layout. setBadge reads it when it first
         * creates the badge, so it must be set before the first setLevelSetStatus call, as
         * setupNode does.
         */
        public Point badgePos;
        public ZoneButton(String dictionaryPath, boolean callSuperMethods)
        {
            super(dictionaryPath, callSuperMethods);
            setBehavior(2);
        }
        /**
         * Applies a status with no animation. Locked disables the button, and the badge follows
         * getBadgeForStatus, so a null badge name removes the badge.
         */
        public void setLevelSetStatus(int status)
        {
            // status 0: zone is locked
            setInteractionEnabled(status != LevelSet.STATUS_LOCKED);
            setBadge(getBadgeForStatus(status));
        }
        /**
         * Bronze, silver and gold completion each get their own star, unlocked and completed share
         * the empty star, and any other status, including locked, yields null.
         */
        private String getBadgeForStatus(int status)
        {
            String result = null;
            switch(status)
            {
                case LevelSet.STATUS_COMPLETED_ALL_BRONZE:
                    result = "star_bronze.ctx";
                    break;
                case LevelSet.STATUS_COMPLETED_ALL_SILVER:
                    result = "star_silver.ctx";
                    break;
                case LevelSet.STATUS_COMPLETED_ALL_GOLD:
                    result = "star_gold.ctx";
                    break;
                case LevelSet.STATUS_UNLOCKED:
                case LevelSet.STATUS_COMPLETED:
                    result = "star_empty.ctx";
                    break; 
                default:
                    break;
            }
            return result;
        }


        /**
         * Exposes the enabled flag that setLevelSetStatus turns off for locked zones.
         */
        public boolean isInteractionEnabled() {
            return interactionEnabled;
        }

        /**
         * A change to locked, or from unlocked to completed (both show the empty star), is applied
         * at once. Otherwise, an animated change out of locked plays the unlock flash and any
         * other animated change flies the new star in; a non-animated change is applied at once.
         */
        public void setLevelSetStatus(int fromStatus, final int newStatus, boolean animated)
        {
            if(newStatus == LevelSet.STATUS_LOCKED || (newStatus == LevelSet.STATUS_COMPLETED && fromStatus == LevelSet.STATUS_UNLOCKED))
                setLevelSetStatus(newStatus);
            else
            {
                if(animated)
                {
                    if(fromStatus == LevelSet.STATUS_LOCKED)
                    {
                        // zone just unlocked: flash a glow over the button and scatter sparkles around it
                        int size = Math.max(getWidth(), getHeight());
                        
                        // size is an int, so the compound assignment truncates: a 100-pixel side
                        // gives a 250-pixel glow, and a 45-pixel side gives 112.
                        size *= 2.5f;
                        final View glow = new View();
                        glow.setSize(size,size);
                        glow.setInteractionEnabled(false);

                        glow.texture = (Texture2D)Image.getImage("powerup_glow.ctx").getNativeObject(); 
                        glow.setAnchorPoint(.5f,.5f);
                        // The middle anchor plus the button's center puts the glow centered on the
                        // button in this view's coordinates, because the glow is added to the
                        // outer view rather than to the button.
                        glow.setPosition(getX() + getWidth() / 2, getY() + getHeight() / 2);

                        LevelZoneSelectView.this.addChild(glow);
                        // The glow starts invisible, so nothing shows during the first 0.1 seconds
                        // of the sequence.
                        glow.setOpacity(0.f);
                        // The badge switches when the glow peaks, 0.3 seconds in, so the glow
                        // covers the change. The glow then holds for 0.04 s, fades over 0.2 s and
                        // removes itself.
                        Action glowAction = new SequenceAction(new Action[]{
                                new WaitAction(FLASH_IN_WAIT_TIME),
                                new FadeToAction(FLASH_IN_TIME,glow,1.f),
                                new CallFunctionAction(new Runnable(){
                                    public void run()
                                    {
                                        setLevelSetStatus(newStatus);
                                    }
                                }),
                                new WaitAction(FLASH_FULL_TIME),
                                new FadeToAction(FLASH_OUT_TIME,glow,0.f),
                                new CallFunctionAction(new Runnable(){
                                    public void run()
                                    {
                                        glow.removeFromParent();
                                    }
                                })});
                        
                        Texture2D sparkleTex = (Texture2D)Image.getImage("powerup_sparkle.ctx").getNativeObject();

                        Vector actions = new Vector();

                        float genPhase = 0.f;
                        // Farthest a sparkle may land from the button center: for a 100 x 60
                        // button, (60 + 100) * 0.4 = 64.
                        float maxRange = (getHeight() + getWidth()) * .4f;
                        float delay;
                        while(genPhase < SPARKLE_GENERATION_TIME)
                        {
                            // Delays average 0.02. genPhase adds them up, so the total spawning
                            // time ends just past SPARKLE_GENERATION_TIME.
                            delay = SPARKLE_GENERATION_INTERVAL + SPARKLE_GENERATION_WIGGLE * (Random.sharedRandom.nextFloat() - 0.5f);
                            genPhase += delay; 
                            // The sequence alternates a delay with the action that puts the next
                            // sparkle on screen.
                            actions.addElement(new WaitAction(delay));

                            Sparkle sparkle = new Sparkle(5.f);
                            sparkle.texture = sparkleTex;
                            
                            // The distance is maxRange * (1 - u*u) with u uniform. Any u up to 0.5
                            // gives at least 0.75 * maxRange, so half the sparkles land in the
                            // outer quarter of the range.
                            float rand = Random.sharedRandom.nextFloat();
                            rand = rand * rand;
                            rand = maxRange * (1.f - rand);
                            // Random angle in radians; together with the distance above it places
                            // the sparkle in polar coordinates around the button center.
                            float t = Random.sharedRandom.nextFloat() * (float)Math.PI * 2.f;
                            
                            float sparkleX = (float)Math.cos(t) * rand + getX() + getWidth() * .5f;
                            float sparkleY = (float)Math.sin(t) * rand + getY() + getHeight() * .5f;
                            sparkle.setPosition(sparkleX,sparkleY);
                            sparkle.setOpacity(0.f);
                            // adds its sparkle to the view once reached in the sequence
                            class AddSparkleAction extends Action {
                                private Sparkle mySparkle;
                                public AddSparkleAction(Sparkle sparkle)
                                {
                                    mySparkle = sparkle;
                                }
                                /**
                                 * The copy holds the same Sparkle instance as the original, not a
                                 * new one.
                                 */
                                public Action deepCopy() {
                                    return new AddSparkleAction(mySparkle);
                                }
                                /**
                                 * Reports zero duration, since its only work is the addChild in
                                 * finish.
                                 */
                                public float getDuration() {
                                    return 0;
                                }
                                public float getElapsed() {
                                    return 0;
                                }
                                public void finish() {
                                    // The isDone guard keeps repeated update or finish calls from
                                    // adding the same sparkle twice; rewind clears it.
                                    if (!isDone) {
                                        isDone = true;
                                        LevelZoneSelectView.this.addChild(mySparkle);
                                    }
                                }
                                public void cancel() {
                                    stop();
                                }
                                public void rewind() {
                                    isDone = false;
                                }
                                public void update(float dt) {
                                    finish();
                                }
                            }
                            Action addMeAction = new AddSparkleAction(sparkle);

                            actions.addElement(addMeAction);
                        }
                        // Built from the Vector of alternating wait and add actions.
                        Action generateSparklesAction = new SequenceAction(actions);

                        // Groups the glow sequence and the sparkle sequence into one action on the
                        // runner.
                        Action flashAction = new CompositeAction(glowAction,generateSparklesAction);
                        actionRunner.addAction(flashAction);

                    }
                    else
                    {
                        // The star that flies to the badge spot; it carries the new badge's image.
                        final Sprite star = new Sprite(getBadgeForStatus(newStatus)); 
                        final View glow = new View();
                        glow.texture = (Texture2D)Image.getImage("powerup_glow.ctx").getNativeObject(); 
                        int size = Math.max(star.getWidth(),star.getHeight());
                        // Gold gets a larger glow: a 20-pixel star gives a 70-pixel glow for gold
                        // and a 40-pixel glow otherwise.
                        if(newStatus == LevelSet.STATUS_COMPLETED_ALL_GOLD)
                            size *= 3.5f;
                        else
                            size *= 2;
                        glow.setSize(size, size);
                        // These coordinates are in the button's space and center the glow on the
                        // badge, because completeAction adds the glow to the button itself.
                        glow.setPosition(badgePos.getX() + (star.getWidth() - glow.getWidth()) / 2, badgePos.getY() + (star.getHeight() - glow.getHeight()) / 2);
                        // The star is placed at the badge spot in this view and attached briefly
                        // so that convertPoint can turn its origin into scene coordinates. It is
                        // then detached and moved to that scene point before being added to the
                        // scene.
                        star.setPosition(badgePos.getX() + getX(), badgePos.getY() + getY());
                        LevelZoneSelectView.this.addChild(star);
                        Point p = new Point.Float();
                        View.convertPoint(star, getScene(), Point.POINT_ZERO, p);
                        star.removeFromParent();
                        star.setPosition(p);
                        // Runs when the star lands. It shows the real badge, removes the flying
                        // star, puts the glow into the button and brings the badge in front of it.
                        // For gold it also adds two small glints on the badge at fixed fractions
                        // of the badge size.
                        final Action completeAction = new CallFunctionAction(new Runnable(){
                            public void run()
                            {
                                setLevelSetStatus(newStatus);
                                star.removeFromParent();
                                addChild(glow);
                                bringChildToFront(badge);
                                if(newStatus == LevelSet.STATUS_COMPLETED_ALL_GOLD)
                                {
                                    Sparkle glint = new Sparkle(5.f);
                                    glint.setPosition(0.3f * badge.getWidth() + badgePos.getX(), 0.25f * badge.getHeight() + badgePos.getY());
                                    glint.setScale(0.5f);
                                    Sparkle glint2 = new Sparkle(5.f);
                                    glint2.setPosition(0.8f * badge.getWidth() + badgePos.getX(), 0.8f * badge.getHeight() + badgePos.getY());
                                    glint2.setScale(0.3f);
                                    addChild(glint);
                                    addChild(glint2);
                                }
                            }
                        });

                        getScene().addChild(star);

                        star.setAnchorPoint(.5f,.5f);
                        star.setOpacity(0.f);
                        // The star fades in over 0.3 s while the scale action runs, then
                        // completeAction swaps in the badge. The glow then holds for 0.5 s for
                        // gold and not at all otherwise, fades over 0.3 s and is removed.
                        Action starAction = new SequenceAction(
                                new CompositeAction(
                                    new FadeToAction(0.3f,star,1.f),
                                    new ScaleAction(0.3f,star,5.f,5.f,1.f)
                                ),
                                completeAction,
                                new WaitAction(newStatus == LevelSet.STATUS_COMPLETED_ALL_GOLD ? STAR_GLOW_FULL_TIME_GOLD : STAR_GLOW_FULL_TIME),
                                new FadeToAction(0.3f,glow,0.f),
                                new CallFunctionAction(new Runnable(){
                                    public void run()
                                    {
                                        glow.removeFromParent();
                                    }
                                })
                                );
                        actionRunner.addAction(starAction);
                    }
                }
                else
                    setLevelSetStatus(newStatus);
            }
        }
        /**
         * Creates the badge sprite on first use at badgePos and afterwards only changes its image.
         * A null name removes an existing badge, and a null name with no badge does nothing.
         */
        private void setBadge(String badgeName)
        {
            if(badgeName == null && badge != null)
            {
                badge.removeFromParent();
                badge = null;
            }
            else if(badgeName != null)
            {
                if(badge == null)
                {
                    badge = new Sprite();
                    addChild(badge);
                    badge.setPosition(badgePos);
                }
                badge.setImageName(badgeName);
            }
        }
    }
    private ScorePanel totalScorePanel;
    private View totalScorePanelHolder;
    /**
     * ZoneButtons keyed by zone identifier; setupNode fills it, and selectZone and
     * updateZoneStates read it.
     */
    private Hashtable zoneButtons;

    /**
     * Order matters here: getZoneContentView must create zoneButtonContainer, and zoneButtons must
     * exist, before setupNode fills them.
     */
    public LevelZoneSelectView(MenuManager manager){
        super(manager);
        addChild(getZoneContentView());
        totalScorePanel = new ScorePanel("paddle_levelzoneselect_score_bottom.ctx", "LevelZoneSelect.totalScorePanel");
        totalScorePanel.setScore(Profile.getProfile().getTotalScore());
        totalScorePanelHolder = new View();
        totalScorePanelHolder.setInteractionEnabled(false);
        addChild(totalScorePanelHolder);
        totalScorePanelHolder.addChild(totalScorePanel);
        // The holder spans the full screen width and takes the panel's height, so the panel can be
        // centered inside it.
        totalScorePanelHolder.sizeToFit();
        totalScorePanelHolder.setWidth(Director.screenSize.width);
        zoneButtons = new Hashtable(); 
        setupNode();
        
    }
    /**
     * Holds the zone buttons, whereas levelSelectSubviewContainer holds the current
     * LevelSelectSubview, which selectZone replaces.
     */
    private View zoneButtonContainer;
    private View levelSelectSubviewContainer;
    private LevelSelectSubview currentLevelSubview;
    /**
     * Creates the subview container lazily. setupNode and selectZone use the field directly, so
     * they rely on this method having run first.
     */
    protected View getContentView() {
        if(levelSelectSubviewContainer == null)
            levelSelectSubviewContainer = new View();
        return levelSelectSubviewContainer;
    }
    /**
     * Lazily builds the container whose hitTest decides between overlapping buttons.
     */
    protected View getZoneContentView()
    {
        if(zoneButtonContainer == null)
        {
            zoneButtonContainer = new View(){
                // picks the hit zone button whose center is closest to the touch
                public View hitTest(float x, float y) {
                    View zoneNowHit = null;
                    Rect.Int tempRect = new Rect.Int();
                    getTouchRect(tempRect);
                    // Outside the container's touch rect, or while the container is disabled, the
                    // touch falls through with null.
                    if(!isInteractionEnabled() || !tempRect.contains(x, y))
                        return zoneNowHit;
                    float minDist = Float.MAX_VALUE;
                    // Converts the touch from parent space into the container's own space by
                    // removing its origin and scale, before passing it to the children.
                    x = (x - getRectXf()) / getScaleX();
                    y = (y - getRectYf()) / getScaleY();
                    // Walks the children topmost first. Only a strictly smaller distance replaces
                    // the pick, so ties go to the child on top. Example: centers at (50,50) and
                    // (90,50) with a touch at (75,50) give distances 25 and 15, so the second
                    // child wins.
                    for(int i = getChildrenNodes().size() - 1; i >= 0; i--)
                    {
                        View hit = (View) getChildrenNodes().elementAt(i);
                        View zone = hit.hitTest(x, y);
                        if(zone != null)
                        {
                            Point center = Point.makePoint(zone.getRectXf() + zone.getWidth() / 2, zone.getRectYf() + zone.getHeight() / 2);
                            float dist = center.distance(Point.makePoint(x, y));
                            if(dist < minDist)
                            {
                                minDist = dist;
                                zoneNowHit = zone;
                            }
                        }
                    }
                    // A touch inside the container that hits no button returns the container
                    // itself, so the touch is consumed there.
                    if(zoneNowHit == null)
                        return this;
                    else
                        return zoneNowHit;
                }
            };
        }
        return zoneButtonContainer;
    }
    protected String getPaddleFrameImageName()
    {
        return "paddle_levelzoneselect_front.ctx";
    }
    protected String getBackgroundImageName()
    {
        return "paddle_levelzoneselect_back.ctx";
    }
    /**
     * Clicking the zone already shown does nothing; any other zone is switched to with animation.
     */
    protected void zoneButtonClicked(ZoneButton button)
    {
        if(currentLevelSubview == null || !currentLevelSubview.getZone().getIdentifier().equals(button.identifier))
            selectZone(button.identifier, true);
    }
    /**
     * Makes the zone's button the only selected control among its siblings and replaces the level
     * subview and the zone score panel. When animated, it also slides the views, updates the title
     * and blocks input for the 0.15 s slide. The identifier must be a key of zoneButtons.
     */
    public void selectZone(String levelSetIdentifier, boolean animated)
    {
        ZoneButton newZone = (ZoneButton)zoneButtons.get(levelSetIdentifier);

        if(!newZone.isSelected()) {
            IterableVector v = newZone.getSuperView().getChildrenNodes();
            int l = v.size();
            for (int i = 0; i < l; i++) {
                Object obj = v.elementAt(i);
                if (obj != newZone && obj instanceof Control) {
                    Control c = (Control) obj;
                    c.setSelected(false);
                }
            }
            newZone.setSelected(true);
        }

        if(currentLevelSubview != null)
        {
            if(animated)
            {
                final LevelSelectSubview removedLevelSubview = currentLevelSubview;

                Director.setMaximumDT(0.f);
                Director.runOnMainThread(new Runnable() {

                    public void run()
                    {
                        Director.setMaximumDT(0.05f);
                    }
                });
                // The old subview slides up by its own height in 0.15 s and removes itself at the
                // end, so it stays visible while the new one slides in.
                MoveAction moveOutOld = new MoveAction(0.15f, removedLevelSubview, Point.makePoint(removedLevelSubview.getX(), removedLevelSubview.getY() - removedLevelSubview.getHeight()));
                CallFunctionAction removeOld = new CallFunctionAction(new Runnable(){
                    public void run() {
                        removedLevelSubview.removeFromParent();
                    }});
                removedLevelSubview.addAction(new SequenceAction(moveOutOld, removeOld));

            }
            else
            {
                currentLevelSubview.removeFromParent();
            }
        }

        // The new subview matches the background's size and shows the chosen LevelSet.
        currentLevelSubview = new LevelSelectSubview(background.getSize(), LevelSet.getLevelSetWithIdentifier(levelSetIdentifier));

        levelSelectSubviewContainer.addChild(currentLevelSubview);
        
        if(animated)
        {
            manager.getTitleBar().setTitle(currentLevelSubview.getTitle(), false, true, true, 1);
        }

        if(animated)
        {
            // The new subview starts one container height lower and moves to the origin in 0.15 s,
            // the same time the old one takes to leave.
            currentLevelSubview.setY(currentLevelSubview.getY() + levelSelectSubviewContainer.getHeight());
            MoveAction moveNewIn = new MoveAction(0.15f, currentLevelSubview, Point.POINT_ZERO);
            currentLevelSubview.addAction(moveNewIn);
        }

        if(animated)
        {
            // Input stays off during the slide; ChangeEnabledAction turns it back on after the
            // matching 0.15 s wait.
            setInteractionEnabled(false);
            WaitAction waitForAnimation = new WaitAction(0.15f);
            Action toggleInteraction = new CommonAction.ChangeEnabledAction(this, true);

            addAction(new SequenceAction(waitForAnimation, toggleInteraction));
        }
        // Each subview supplies its own zone score panel, so the previous panel is detached before
        // the new one is added.
        if (zoneScorePanel != null){
            zoneScorePanel.removeFromParent();
            zoneScorePanel = null;
        }

        zoneScorePanel = currentLevelSubview.getZoneScorePanel();

        setUpZoneScorePanel();
    }
    protected String getPaddleDictPath()
    {
        return "LevelZoneSelect";
    }
    /**
     * Lays out the zone screen from the layout's "LevelZoneSelect" dictionary: one ZoneButton for
     * each entry of "zoneButtons", then the total score holder at the bottom of the screen.
     */
    private void setupNode()
    {
        LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("LevelZoneSelect", true);

        background.setPosition(66, 341);
        // The subview container takes the background's rect, so level subviews appear over the
        // background.
        levelSelectSubviewContainer.setRect(background.getRect());

        LayoutDictionary zoneButtonsDict = (LayoutDictionary)dict.get("zoneButtons");

        Enumeration keys = zoneButtonsDict.keys();
        String key;
        while(keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            LayoutDictionary buttonDict = (LayoutDictionary)zoneButtonsDict.get(key);
            String zoneID = buttonDict.getString("id");
            // Each button reads its own layout from a path built from the entry key, while it is
            // stored under its "id" value.
            ZoneButton button = new ZoneButton("LevelZoneSelect.zoneButtons."+key, false);
            button.identifier = zoneID;
            // badgePos is set before setLevelSetStatus below, because that call needs it to place
            // the badge.
            button.badgePos = buttonDict.getPoint("badgePos");
            zoneButtons.put(zoneID, button);
            zoneButtonContainer.addChild(button);
            if (key.equals("underwater"))
                zoneButtonContainer.sendChildToBack(button);
            button.setPosition(buttonDict.getPoint("position"));
            // The initial badge and enabled state come from the LevelSet's status, with no
            // animation.
            button.setLevelSetStatus(LevelSet.getLevelSetWithIdentifier(zoneID).getStatus());
            button.addListener(zoneButtonListener);
        }
        // Sized after all buttons are added, so the container's rect, which hitTest checks first,
        // covers every button.
        zoneButtonContainer.sizeToFit();

        keys = zoneButtonsDict.keys();
        while(keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            LayoutDictionary buttonDict = (LayoutDictionary)zoneButtonsDict.get(key);
            String zoneID = buttonDict.getString("id");
            ZoneButton button = (ZoneButton)zoneButtons.get(zoneID);
            buttonDict.getString("left");
            buttonDict.getString("right");
            buttonDict.getString("up");
            buttonDict.getString("down");
        }

        getPaddleFrame();
        dict.getChildDictionary("totalScorePanel", true);
        // The holder sits at the bottom of the screen, and the panel is centered horizontally
        // inside it.
        totalScorePanelHolder.setPosition(0, Director.screenSize.height - totalScorePanel.getHeight());
        totalScorePanel.setPosition((Director.screenSize.width - totalScorePanel.getWidth()) / 2, 0);
    }
    public String getTitle() {
        // Before any zone is selected, the title falls back to the "SelectZoneTitle" string.
        return currentLevelSubview != null ? currentLevelSubview.getTitle() : Strings.getString("SelectZoneTitle");
    }
    public boolean needsUpdates() {
        return true;
    }
    /**
     * Besides the base update, this advances the badge animations on actionRunner.
     */
    public void update(float dt) {
        super.update(dt);
        actionRunner.update(null, dt);
    }

    /**
     * Refreshes the total score and picks an initial zone on touch screens. When animated, it
     * pushes the total score panel down by its height and, after 0.35 s, slides it back up over
     * 0.15 s.
     */
    public void menuWillAppear(boolean animated) {
        totalScorePanel.setScore(Profile.getProfile().getTotalScore());
        totalScorePanelHolder.setHeight(totalScorePanel.getHeight());

        if(Director.isTouchScreen())
            setInitialFocus();

        if(currentLevelSubview != null)
            currentLevelSubview.menuWillAppear(animated);
            
        if(animated)
        {
            totalScorePanel.setY(totalScorePanel.getY() + totalScorePanel.getHeight());

            // Example: a 40-pixel panel at y 0 has just been moved to 40, so startY is 40 and endY
            // is 0.
            int startY = totalScorePanel.getY();
            int endY = totalScorePanel.getY() - totalScorePanel.getHeight();

            int x = totalScorePanel.getX();


            Action hideScorePanel = new MoveAction(.15f, totalScorePanel, new float[][]{{x,x,x},{startY, endY, endY}}, false, false);
            Action hideWait = new WaitAction(.35f);
            SequenceAction totalAction = new SequenceAction(hideWait, hideScorePanel);
            totalScorePanel.addAction(totalAction);

        }
    }

    /**
     * The same score refresh as menuWillAppear, without the initial zone choice or the panel
     * slide.
     */
    public void sceneWillAppear(boolean animated) {
        totalScorePanel.setScore(Profile.getProfile().getTotalScore());
        totalScorePanelHolder.setHeight(totalScorePanel.getHeight());

        if(currentLevelSubview != null)
            currentLevelSubview.sceneWillAppear(animated);
    }
    /**
     * Status changes since the last refresh are animated once the scene has appeared;
     * menuDidAppear does the same for the menu.
     */
    public void sceneDidAppear(boolean animated) {
        updateZoneStates();
    }
    public void menuDidAppear(boolean animated) {
        updateZoneStates();
    }
    /**
     * Slides the total score panel down by its height after 0.1 s, then calls finishedRunnable at
     * once without waiting for the slide.
     */
    protected void doPreAnimateOutActions(Runnable finishedRunnable, boolean outToRight)
    {
        int startY = totalScorePanel.getY();
        int endY = totalScorePanel.getY() + totalScorePanel.getHeight();

        int x = totalScorePanel.getX();

        Action hideScorePanel = new MoveAction(.15f, totalScorePanel, new float[][]{{x, x}, { startY, endY}}, false, false);
        Action hideWait = new WaitAction(.1f);
        SequenceAction totalAction = new SequenceAction(hideWait, hideScorePanel); 
        totalScorePanel.addAction(totalAction);

        finishedRunnable.run();
    }

    /**
     * All three setRect overloads re-anchor the holder, so it stays at the bottom of the screen
     * after this view's rect changes.
     */
    public void setRect(Rect rect) {
        super.setRect(rect);
        positionTotalScorePanelHolder();
    }

    public void setRect(float x, float y, float width, float height) {
        super.setRect(x, y, width, height);
        positionTotalScorePanelHolder();
    }

    public void setRect(int x, int y, int width, int height) {
        super.setRect(x, y, width, height);
        positionTotalScorePanelHolder();
    }

    /**
     * Takes the screen-bottom point (0, screen height minus holder height) in scene coordinates,
     * converts it into the holder's parent space and applies only the Y. Nothing happens before
     * the view is in a scene, or if the conversion yields null.
     */
    private void positionTotalScorePanelHolder() {
        View scene = getScene();
        if (scene != null) {
            Point point = Point.makePoint(0, Director.screenSize.height - totalScorePanelHolder.getHeight());
            point = View.convertPoint(scene, totalScorePanelHolder.getSuperView(), point, point);
            if (point != null)
                totalScorePanelHolder.setY(point.getY());
        }
    }

    /**
     * refreshStatus returns the status before the refresh and getStatus the status after it. Only
     * zones whose status changed get the animated transition, and each LevelSet id must have a
     * button in zoneButtons.
     */
    private void updateZoneStates()
    {
        int zoneCount = LevelSet.getLevelSetCount();
        for(int i = 0; i < zoneCount; ++i)
        {
            LevelSet levelSet = LevelSet.getLevelSetAtIndex(i);
            String levelSetID = levelSet.getIdentifier();
            int fromStatus = levelSet.refreshStatus();
            int toStatus = levelSet.getStatus();
            if(toStatus != fromStatus)
                ((ZoneButton)zoneButtons.get(levelSetID)).setLevelSetStatus(fromStatus,toStatus, true);
        }
    }

    /**
     * Without a game that can resume, selects the first zone in LevelSet order whose profile
     * status is exactly unlocked, or the first zone if none is. With such a game, selects the
     * game's zone. Both cases select without animation.
     */
    public void setInitialFocus()
    {
        Game g = BrickBreakerApplication.getBrickbreakerApplication().getCurrentGame();
        String toSelect;

        if(g == null || !g.canResume())
        {
            Profile p = Profile.getProfile();

            int l = LevelSet.getLevelSetCount();

            toSelect = null;

            for(int i = 0; i < l; ++i)
            {
                String zoneId = LevelSet.getLevelSetAtIndex(i).getIdentifier();
                if(p.getZoneData(zoneId).getStatus() == LevelSet.STATUS_UNLOCKED)
                {
                    toSelect = zoneId;
                    break;
                }
            }
            if(toSelect == null)
                toSelect = LevelSet.getLevelSetAtIndex(0).getIdentifier();

            selectZone(toSelect, false);
        }
        else
            selectZone(g.getLevelSet().getIdentifier(), false);

    }
    public boolean isOpaque() {
        return true;
    }

    /**
     * Panel that belongs to the current LevelSelectSubview; setUpZoneScorePanel adds it to this
     * view.
     */
    private ScorePanel zoneScorePanel;
    
    /**
     * Adds the zone panel centered horizontally at y 270 and keeps the total score holder in front
     * of it.
     */
    private void setUpZoneScorePanel(){
        addChild(zoneScorePanel);
        bringChildToFront(totalScorePanelHolder);
        zoneScorePanel.setPosition((Director.screenSize.width - zoneScorePanel.getWidth()) / 2, 270);
    }
}
