/*
 * Builds a scrolling credits screen: a version label (falling back to "(Dev Build)" when the
 * layout build data has no version key), a label shown only in demo mode, a "created by" label, a
 * touchable logo, link buttons, music credits and staff names in random order. Link buttons copy
 * their height from the "created by" label, so that label must exist before the first addURLButton
 * call. The logo counts touches, and on the tenth it asks whether to turn the cheat console on or
 * off.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.system.layout.Layout;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.RGBAColor;

import java.util.Collections;
import java.util.Vector;

public class AboutMenu extends BrickBreakerMenu implements Button.Listener {
    private Label createdByLabel;

    public AboutMenu(MenuView view) {
        super(view);
        setDefaultAlignment(2);
        String buildString = Layout.getBuild().getString("buildversion", "(Dev Build)");
        addLabel(Strings.getFormattedString("Version", BrickBreakerApplication.getBrickbreakerApplication().getVersionName(), buildString), 2);
        if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
            addLabel(Strings.getString("Demo"), 2);
        }
        createdByLabel = addLabel(Strings.getString("Created by"), 2);
        ClickableSprite sprite = new ClickableSprite("logo.ctx");
        addMenuItem(sprite, 2);
        addURLButton(Strings.getString("Concrete Software Website URL"), "http://www.studio.example/");
        addLabel("");
        // credits come in groups of three: text, link title, link URL
        String[] music = Strings.getStringArray("MusicCredits");
        // Integer division keeps only whole groups of three: with 7 entries the loop runs twice
        // and the seventh string is ignored.
        for(int i=0; i<music.length/3; i++) {
            addTextArea(music[i*3]);
            addURLButton(music[i*3+1], music[i*3+2]);
            addLabel("");
        }
        addLabel(Strings.getString("StaffCreditsTitle"));
        String names[] = Strings.getStringArray("WelroNixNames");
        // Names are copied into a Vector because Collections.shuffle needs a List; each time the
        // menu is built the staff order differs.
        Vector<String> shuffledNames = new Vector<String>();
        for(int i=0; i<names.length; i++) {
            shuffledNames.addElement(names[i]);
        }
        Collections.shuffle(shuffledNames);
        for(int i=0, count=shuffledNames.size(); i<count; i++)
            addLabel(shuffledNames.elementAt(i));
    }

    private void addURLButton(String title, String url) {
        URLButton button = new URLButton(title, url);
        Insets margins = getMargins();
        // Button width fills the space between the margins, e.g. parent width 320 with margins 10
        // and 10 gives 300; height matches a single body-font label.
        button.setSize(parent.getWidth() - margins.getLeft() - margins.getRight(), createdByLabel.getHeight());
        addMenuItem(button, 2);
    }

    @Override
    public void buttonClicked(Button button) {
        BrickBreakerApplication.getBrickbreakerApplication().gotoURL("http://www.studio.example/");
    }

    @Override
    public Label addLabel(String string, int alignment) {
        Label label = new Label(string);
        label.setFont(Layout.getDefaultProperties().getChildDictionary("RulesMenu", true).getFont("bodyFont"));
        label.sizeToFit();
        if (label.getWidth() > getWidth()) {
            label.setWidth(getWidth());
            label.setAlignment(alignment);
        }
        addMenuItem(label, alignment);
        return label;
    }

    @Override
    public Label addTextArea(String text, int alignment) {
        Label label = new Label(text);
        label.setFont(Layout.getDefaultProperties().getChildDictionary("RulesMenu", true).getFont("bodyFont"));
        // Wrapping and the width are set before sizeToFit so that the height grows to hold every
        // wrapped line; calling sizeToFit first would size the label to unwrapped text.
        label.setWraps(true);
        label.setWidth(getWidth());
        label.setAlignment(alignment);
        label.sizeToFit();
        addMenuItem(label, alignment);
        return label;
    }

    private static class ClickableSprite extends Sprite {
        /**
         * Never reset, so only the exact tenth touch prompts; every later touch passes the
         * equality test by and returns false.
         */
        private int touchCount;

        public ClickableSprite(String ctxName) {
            super(ctxName);
            setInteractionEnabled(true);
        }

        // the tenth touch on the logo offers to toggle the cheat console
        @Override
        public boolean touchDown(TouchEvent.Touch[] touches, TouchEvent event) {
            touchCount++;
            if (touchCount == 10) {
                int result = PromptView.prompt(Strings.getString("TurnOnCheatsPrompt"), 1);
                // A result of 0 enables the console and 1 disables it, each followed by a
                // confirmation prompt; any other result leaves the setting as it was.
                if (result == 0) {
                    CheatCodes.setCheatConsoleEnabled(true);
                    PromptView.prompt(Strings.getString("TurnedOnCheatsMessage"), 0);
                } else if (result == 1) {
                    CheatCodes.setCheatConsoleEnabled(false);
                    PromptView.prompt(Strings.getString("TurnedOffCheatsMessage"), 0);
                }
                // Reports the tenth touch as handled; all other touches return false.
                return true;
            } else {
                return false;
            }
        }
    }

    private static class URLButton extends Button {
        public String url;

        public URLButton(String title, String url) {
            // Created with an empty title, then given the real title, the RulesMenu body font and
            // blue text for two of its states.
            super("", false);
            this.url= url;
            setTitle(title);
            setFontForState(0, Layout.getDefaultProperties().getChildDictionary("RulesMenu",
                    true).getFont("bodyFont"));
            setTitleAlignmentForState(0, 2);
            setTitleAlignmentForState(1, 2);
            setFontColorForState(2, RGBAColor.getBlueColor());
            setFontColorForState(1, RGBAColor.getBlueColor());
        }

        @Override
        public boolean click() {
            // Opens the stored URL first, then lets Button.click supply the return value.
            BrickBreakerApplication.getBrickbreakerApplication().gotoURL(url);
            return super.click();
        }
    }

}
