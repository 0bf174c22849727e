/*
 * Shows lifetime play statistics as rows of a label with its value on the same line, grouped into
 * sections with extra vertical space between them, followed by a reset button and a spacer. Values
 * are read from the static fields of Statistics when the menu is built and again after a reset.
 * The reset button asks for confirmation and, on a response of 0, clears the statistics, the
 * profile, the high-score submission history, the cached game, cheats and tutorial progress. The
 * "broken by cheating" row is added only when that count is above zero at construction.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.game.Statistics;
import com.welronix.brickbreaker_demobuynow.game.Tutorial;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.util.StringUtils;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;

public class StatisticsMenu extends BrickBreakerMenu {
    private ConcreteFont labelFont;
    /**
     * Width of each label; if the layout gives none, it falls back to a fixed fraction of the
     * screen width.
     */
    private float labelWidth;

    /**
     * Extra gap added above the first label of each new section.
     */
    private int sectionSpacing;

    private Label totalPlayTime;

    private Label misses;

    private Label gameOvers;

    private Label gem1Collected;

    private Label gem2Collected;

    private Label gem3Collected;

    private Label specialsCollected;

    private Label bricksBroken;

    private Label strongBricksBroken;

    private Label explodingBricksBroken;

    private Label chestsOpened;

    private Label brokenWithBall;

    private Label brokenWithShotgun;

    private Label brokenWithMissile;

    private Label brokenWithLaser;

    private Label brokenInExplosion;

    /**
     * Stays null unless the cheating row was created, and resetDisplayValues checks for that.
     */
    private Label brokenByCheating;

    public StatisticsMenu(MenuView menuView) {
        super(menuView);

        // Must run before any addLabel, which reads labelFont and labelWidth.
        loadLayoutInfo();

        addLabel(Strings.getString("StatsTotalPlayTime"));
        // Each addValue must directly follow its addLabel, because it takes its row position from
        // the last item added.
        totalPlayTime = addValue();

        addLabel(Strings.getString("StatsMisses"));
        misses = addValue();

        addLabel(Strings.getString("StatsTryAgains"));
        gameOvers = addValue();

        // advanceSection moves only the label, but the value then copies the label's adjusted y in
        // addValue, so the whole row shifts down.
        advanceSection(addLabel(Strings.getString("StatsGem1")));
        gem1Collected = addValue();

        addLabel(Strings.getString("StatsGem2"));
        gem2Collected = addValue();

        addLabel(Strings.getString("StatsGem3"));
        gem3Collected = addValue();

        addLabel(Strings.getString("StatsSpecials"));
        specialsCollected = addValue();

        advanceSection(addLabel(Strings.getString("StatsTotalBricks")));
        bricksBroken = addValue();

        addLabel(Strings.getString("StatsStrongBricks"));
        strongBricksBroken = addValue();

        addLabel(Strings.getString("StatsExplodingBricks"));
        explodingBricksBroken = addValue();

        addLabel(Strings.getString("StatsChests"));
        chestsOpened = addValue();

        advanceSection(addLabel(Strings.getString("StatsBrokenWithBall")));
        brokenWithBall = addValue();

        addLabel(Strings.getString("StatsBrokenWithShotgun"));
        brokenWithShotgun = addValue();

        addLabel(Strings.getString("StatsBrokenWithMissile"));
        brokenWithMissile = addValue();

        addLabel(Strings.getString("StatsBrokenWithLaser"));
        brokenWithLaser = addValue();

        addLabel(Strings.getString("StatsBrokenInExplosion"));
        brokenInExplosion = addValue();

        // Decided once at construction, so a later reset does not remove this row.
        if (Statistics.brokenByCheating > 0) {
            addLabel(Strings.getString("StatsBrokenByCheating"));
            brokenByCheating = addValue();
        }
        
        Button resetButton = new Button("Reset Game", "StatisticsMenu.resetButton");
        resetButton.addListener(new Button.Listener() {
            public void buttonClicked(Button button) {
                // Ask "are you sure?" before resetting
                int response = PromptView.prompt(Strings.getString("SettingsResetGamePrompt"), 1);
                // Only a response of 0 triggers the reset; any other response leaves everything as
                // it was.
                if (response == 0) {
                    Statistics.resetStatistics();
                    // Refreshes the labels at once, since the statistics were just cleared.
                    resetDisplayValues();
                    Profile profile = Profile.getProfile();
                    // With no profile, only the other state is cleared.
                    if (profile != null) {
                        profile.reset();
                    }
                    HighScoresManager.resetSubmissionHistory();
                    // Make sure the cached game data is deleted
                    BrickBreakerApplication.getBrickbreakerApplication().setCurrentGame(null);
                    BrickBreakerApplication.getBrickbreakerApplication().setCurrentGameScene(null);
                    CheatCodes.disableAllCheats();
                    CheatCodes.resetCheated();
                    Tutorial.resetTutorial();
                }
            }
        });
        addMenuItem(resetButton);
        View spacer = new View();
        // Adds a spacer one fifth of the reset button's height below it; for example, a 50-px
        // button gives a 10-px gap.
        spacer.setSize(resetButton.getWidth(), resetButton.getHeight() / 5);
        addMenuItem(spacer);

        // Fills every value label from the current statistics, since until now each one shows "0".
        resetDisplayValues();
    }

    private void advanceSection(Label label) {
        label.setY(label.getY() + sectionSpacing);
    }

    private void loadLayoutInfo() {
        LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("StatisticsMenu", true);
        labelWidth = dict.getFloat("labelWidth", 0.4909091f * Director.screenSize.width);
        // Layout values override the screen-based fallbacks; for example, a screen height of 800
        // gives a default sectionSpacing of 20.
        sectionSpacing = dict.getInt("sectionSpacing", Director.screenSize.height / 40);
        labelFont = dict.getFont("labelFont");
    }

    /**
     * Called at construction and again after a reset, and skips the cheating row when it was not
     * created.
     */
    private void resetDisplayValues() {
        resetValue(totalPlayTime, StringUtils.formatTime(Statistics.totalPlayTime));
        resetValue(bricksBroken, String.valueOf(Statistics.bricksBroken));
        resetValue(strongBricksBroken, String.valueOf(Statistics.strongBricksBroken));
        resetValue(explodingBricksBroken, String.valueOf(Statistics.explodingBricksBroken));
        resetValue(chestsOpened, String.valueOf(Statistics.chestsOpened));

        resetValue(brokenWithBall, String.valueOf(Statistics.brokenWithBall));
        resetValue(brokenWithShotgun, String.valueOf(Statistics.brokenWithShotgun));
        resetValue(brokenWithMissile, String.valueOf(Statistics.brokenWithMissile));
        resetValue(brokenWithLaser, String.valueOf(Statistics.brokenWithLaser));
        resetValue(brokenInExplosion, String.valueOf(Statistics.brokenInExplosion));
        if (brokenByCheating != null) {
            resetValue(brokenByCheating, String.valueOf(Statistics.brokenByCheating));
        }

        // The gem rows read the first three entries of itemsCollected, in order.
        resetValue(gem1Collected, String.valueOf(Statistics.itemsCollected[0]));
        resetValue(gem2Collected, String.valueOf(Statistics.itemsCollected[1]));
        resetValue(gem3Collected, String.valueOf(Statistics.itemsCollected[2]));
        resetValue(specialsCollected, String.valueOf(Statistics.specialsCollected));

        resetValue(misses, String.valueOf(Statistics.misses));
        resetValue(gameOvers, String.valueOf(Statistics.gameOvers));
    }

    public Label addLabel(String title) {
        Label l;

        l = new Label(title);
        l.setDisplayMode(5);
        l.setFont(labelFont);
        l.setSize(labelWidth, l.getFont().getHeight());
        l.setHorizontalAlignment(0);

        addMenuItem(l, 0);

        return l;
    }

    private Label addValue() {
        Label l;

        l = new Label("0");
        l.setDisplayMode(5);
        l.sizeToFit();
        l.setFont(labelFont);
        l.setWidth(parent.getWidth());
        l.setHorizontalAlignment(1);

        // Place the value on the same row as the label just added
        View lastItem = getItem(getItemCount() - 1);
        addMenuItem(l, 1);
        // The value takes the label's y after being added, replacing whatever y addMenuItem gave
        // it, so both sit on one row.
        l.setY(lastItem.getY());

        return l;
    }

    private void resetValue(Label valueLabel, String newValue) {
        valueLabel.setText(newValue);
    }
}
