/*
 * Builds the high-score zone chooser from the layout dictionary "HighScoresView.ZoneSelect". It
 * makes one button per entry under "zoneButtons", placed and wired for directional focus from that
 * same entry. Each button's tag holds the level-set index that matches its "id", and the saved
 * preference "scoreZoneSelectLastZoneIndex" decides which button becomes initialFocus. A click
 * stores that tag back into the preference, records the button, and posts
 * BUTTON_CLICKED_NOTIFICATION with the button through notifier.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Notifier;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Purpose: view for displaying the zones to choose to view high scores for
 */
public class ScoreZoneSelectView extends View {
    /**
     * Listeners registered here receive the clicked Button as the payload of
     * BUTTON_CLICKED_NOTIFICATION.
     */
    public final Notifier notifier = new Notifier();
    public static final int BUTTON_CLICKED_NOTIFICATION = 1;
    private Button initialFocus; // The last button that was selected. If none, will be null.

    public ScoreZoneSelectView() {
        setupNode();
    }

    private void setupNode() {

        // The level-set index chosen last time; it is compared against each button's tag below to
        // pick initialFocus.
        int lastFocusedButton = Preferences.getSharedPreferences().getInt("scoreZoneSelectLastZoneIndex");
        LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("HighScoresView.ZoneSelect", true);

        // Maps each entry's "id" to its Button, so the second pass can resolve the neighbour ids
        // named in "left", "right", "up" and "down".
        Hashtable buttonMap = new Hashtable();
        LayoutDictionary buttons = (LayoutDictionary) dict.get("zoneButtons");
        Enumeration keys = buttons.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            LayoutDictionary buttonDict = (LayoutDictionary) buttons.get(key);
            String identifier = buttonDict.getString("id");
            // The button takes its own appearance from the layout path built from the dictionary
            // key, not from the id.
            Button button = new Button("HighScoresView.ZoneSelect.zoneButtons." + key, false);
            buttonMap.put(identifier, button);
            button.setPosition(buttonDict.getPoint("position"));
            // The tag is the level-set index for this id, and it is the value saved on click; if
            // several buttons share the saved index, the last one enumerated becomes initialFocus.
            button.tag = LevelSet.getIndexOfLevelSetWithIdentifier(identifier);
            if (button.tag == lastFocusedButton) {
                initialFocus = button;
            }
            button.addListener(buttonListener);
            addChild(button);
        }
        // This must be done seperately, otherwise button.setNextFocusOverride might get called before the specified
        // button is set (and thus null)
        keys = buttons.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            LayoutDictionary buttonDict = (LayoutDictionary) buttons.get(key);
            String identifier = buttonDict.getString("id");
            Button button = (Button) buttonMap.get(identifier);
            String left = buttonDict.getString("left");
            String right = buttonDict.getString("right");
            String up = buttonDict.getString("up");
            String down = buttonDict.getString("down");
            // Each direction is optional, and a missing key sets no override; the (dx, dy) pairs
            // are (-1,0) left, (1,0) right, (0,-1) up and (0,1) down.
            if (left != null) {
                button.setNextFocusOverride(-1, 0, (View) buttonMap.get(left));
            }
            if (right != null) {
                button.setNextFocusOverride(1, 0, (View) buttonMap.get(right));
            }
            if (up != null) {
                button.setNextFocusOverride(0, -1, (View) buttonMap.get(up));
            }
            if (down != null) {
                button.setNextFocusOverride(0, 1, (View) buttonMap.get(down));
            }
        }
    }

    /**
     * One listener is shared by every zone button and forwards to zoneButtonClicked.
     */
    private Button.Listener buttonListener = new Button.Listener() {

        public void buttonClicked(Button button) {
            zoneButtonClicked(button);
        }

    };

    public String getTitle() {
        return Strings.getString("SelectZoneTitle");
    }

    public void setInitialFocus() {
    }

    /**
     * The tag is saved before notifying, so the next instance built by setupNode reads it and
     * focuses the same zone.
     */
    private void zoneButtonClicked(Button button) {
        Preferences.getSharedPreferences().set("scoreZoneSelectLastZoneIndex", button.tag);
        initialFocus = button;
        notifier.post(this, BUTTON_CLICKED_NOTIFICATION, button);
    }

}
