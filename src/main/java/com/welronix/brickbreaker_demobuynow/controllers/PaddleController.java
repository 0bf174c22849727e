/*
 * Turns touch and trackball input into paddle aiming and firing, and concrete subclasses supply
 * the per-touch aim behaviour. The multi-touch handlers pick one aim touch and pass only that
 * touch to the single-touch handlers. When multitouch fire is allowed, another touch becomes the
 * fire touch that starts and stops paddle firing. A confused-user timer runs down in update while
 * the player seems stuck and is cut by each tap, and getUserNeedsHint reads it.
 */
package com.welronix.brickbreaker_demobuynow.controllers;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.views.RoomView;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

public abstract class PaddleController extends View {
    public static final int HINT_NONE = 0;
    public static final int HINT_LAUNCH = 1;
    public static final int HINT_FIRE = 2;

    protected Game game;
    protected RoomView view;
    private float confusedUserTimer = CONFUSED_TIMER_MAX;
    /**
     * From the 30 s maximum, three taps reach 0, which is not below zero, so a hint needs a fourth
     * tap or further countdown.
     */
    private static final float CONFUSED_TIMER_MAX = 30.0f;
    private static final float CONFUSED_TIMER_TAP_DECREMENT = 10.0f;
    private TouchEvent.Touch aimTouch;
    private TouchEvent.Touch fireTouch;
    protected static boolean allowMultitouchFire;
    protected static final int MIN_X_PIXEL;
    protected static final int MAX_X_PIXEL;
    protected static final int MIN_Y_PIXEL;
    protected static final int MAX_Y_PIXEL;

    protected boolean down;
    protected boolean missed;

    static {
        // Read once at class load: layout values are used when present, otherwise fractions of the
        // screen, e.g. a 480-pixel-wide screen gives 96 and 384 for the x bounds.
        LayoutDictionary dimensions = Layout.getDefaultProperties().getChildDictionary("PaddleController", true);
        MIN_X_PIXEL = dimensions.getInt("minXPixel", (int)(Director.screenSize.width * 0.2f));
        MAX_X_PIXEL = dimensions.getInt("maxXPixel", (int)(Director.screenSize.width * 0.8f));
        MIN_Y_PIXEL = dimensions.getInt("minYPixel", (int)(0.3861111f * Director.screenSize.height));
        MAX_Y_PIXEL = dimensions.getInt("maxYPixel", (int)(0.9444444f * Director.screenSize.height));
        allowMultitouchFire = !BrickBreakerApplication.shouldShowTrackballTutorials();
    }

    /**
     * Every control method other than free-style, including unknown values, gets the
     * bottom-seeking controller.
     */
    public static PaddleController getControllerForMethod(Game game, RoomView view, int controlMethod) {
        switch (controlMethod) {
            case PreferenceKeys.CONTROL_METHOD_FREE_STYLE:
                return new FreestylePaddleController(game, view);
            default:
                return new BottomSeekingPaddleController(game, view);
        }
    }

    public abstract int getControlMethod();

    public PaddleController(Game game, RoomView view) {
        this.game = game;
        this.view = view;
        setFocusable(true);
    }

    public void reset() {
        Paddle paddle = game.getRoom().getPaddle();
        missed = false;

        paddle.endFiring();
        confusedUserTimer = CONFUSED_TIMER_MAX;
    }

    /**
     * Compares by identity, so touch tracking depends on the same Touch instances arriving across
     * events.
     */
    private static boolean contains(Object[] a, Object o) {
        for (Object testObject : a) {
            if (testObject == o) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean touchDown(TouchEvent.Touch[] oldTouches, TouchEvent event) {
        TouchEvent.Touch[] touches = event.getTouches();
        // The aim touch is chosen again only when it is unset or no longer current: when touches
        // were added, the first new touch that is not the fire touch is taken, otherwise the first
        // old one that is not the fire touch.
        if (aimTouch == null || !contains(touches, aimTouch)) {
            aimTouch = null;

            if (touches.length > oldTouches.length) {
                for (TouchEvent.Touch t : touches) {
                    if (t != fireTouch && !contains(oldTouches, t)) {
                        aimTouch = t;
                        break;
                    }
                }
            } else {
                for (TouchEvent.Touch t : oldTouches) {
                    if (t != fireTouch) {
                        aimTouch = t;
                        break;
                    }
                }
            }

            if (aimTouch != null) {
                touchDown(aimTouch, event);
            }
        }

        if (allowMultitouchFire) {
            // A fire touch is taken from oldTouches, skipping the aim touch, and firing begins
            // only when one is found.
            if (fireTouch == null || !contains(touches, fireTouch)) {
                fireTouch = null;
                for (TouchEvent.Touch t : oldTouches) {
                    if (t != aimTouch) {
                        fireTouch = t;
                        break;
                    }
                }
                if (fireTouch != null) {
                    beginFiring();
                }
            }
        }

        return true;
    }

    @Override
    public boolean touchMove(TouchEvent.Touch[] oldTouches, TouchEvent event) {
        if (aimTouch == null) {
            for (TouchEvent.Touch t : oldTouches) {
                if (t != fireTouch) {
                    aimTouch = t;
                    break;
                }
            }
        }
        // Only the aim touch's moves reach the single-touch handler.
        if (aimTouch != null && contains(oldTouches, aimTouch)) {
            touchMove(aimTouch, event);
        }
        return true;
    }

    @Override
    public boolean touchUp(TouchEvent.Touch[] oldTouches, TouchEvent event) {
        // Aim and fire releases are checked separately, so lifting one finger leaves the other
        // role active.
        if (aimTouch != null && contains(oldTouches, aimTouch)) {
            touchUp(aimTouch, event);
            aimTouch = null;
        }

        if (fireTouch != null && contains(oldTouches, fireTouch)) {
            endFiring();
            fireTouch = null;
        }
        return true;
    }

    @Override
    public boolean touchDown(TouchEvent.Touch t,TouchEvent event){
        down = true;
        return true;
    }
    public int getUserNeedsHint() {
        if(confusedUserTimer < 0) {
            // The launch hint is given when balls are held and no fire touch is down; every other
            // stuck case gets the fire hint.
            return fireTouch == null && game.getRoom().getPaddle().hasCaughtBalls() ? HINT_LAUNCH : HINT_FIRE;
        } else {
            return HINT_NONE;
        }
    }
    @Override
    public boolean touchUp(TouchEvent.Touch t,TouchEvent event){
        confusedUserTimer -= CONFUSED_TIMER_TAP_DECREMENT;
        down = false;
        return true;
    }
    @Override
    public boolean touchMove(TouchEvent.Touch t,TouchEvent event){
        return down;
    }
    @Override
    public boolean trackballClick(TrackballEvent e) {
        beginFiring();
        return true;
    }

    @Override
    public boolean trackballUnclick(TrackballEvent e) {
        endFiring();
        return true;
    }

    protected void beginFiring() {
        Paddle paddle = game.getRoom().getPaddle();
        confusedUserTimer = CONFUSED_TIMER_MAX;
        // Firing is skipped while balls are held. The catch setting follows holdToCatch, and
        // endFiring sets the opposite, so with the cheat on the paddle catches only while fire is
        // held.
        if (!paddle.hasCaughtBalls()) {
            paddle.beginFiring();
        }
        paddle.setShouldCatchBalls(CheatCodes.holdToCatch);
    }

    protected void endFiring() {
        Paddle paddle = game.getRoom().getPaddle();
        paddle.endFiring();
        paddle.setShouldCatchBalls(!CheatCodes.holdToCatch);
    }

    public boolean needsUpdates() {
        return true;
    }

    @Override
    public void update(float time) {
        Paddle paddle = game.getRoom().getPaddle();
        // The countdown runs only while the game is unpaused and either balls sit on the paddle
        // with no fire touch or a shootable special is still at its full count; any other state
        // refills the timer. The scene must be a GameScene for this cast.
        if(((fireTouch == null && paddle.hasCaughtBalls()) || (paddle.getSpecialMax() == paddle.getSpecialRemaining()&&canShoot(paddle.getSpecial()))) && ((GameScene)getScene()).getGamePauseLevel() == 0) {
            confusedUserTimer -= time;
        } else {
            confusedUserTimer = CONFUSED_TIMER_MAX;
        }
    }

    private boolean canShoot(int type){
    	return type == Paddle.SPECIAL_LASER || type == Paddle.SPECIAL_SHOTGUN || type == Paddle.SPECIAL_MISSILE;
    }

    public void updatePreferences() {
    }

    /**
     * The flag stays set until reset clears it.
     */
    public void missed() {
        missed = true;
    }
}
