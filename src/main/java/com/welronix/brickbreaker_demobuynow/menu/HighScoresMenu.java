/*
 * Shows up to ten rows of name, score and date from the ScoreList picked by mode, difficulty and
 * levels, under a translucent overlay while data is fetched. On appearing, a list that is not
 * stale is drawn at once; a stale one calls tables.refresh(), and the listener's callbacks, posted
 * to the main thread, either put an error message on the overlay or fade it out and fill the rows.
 * The listener is registered in menuWillAppear and dropped in menuWillDisappear, and dataDisplayed
 * stops later appearances from fetching again.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ScoreList;
import com.welronix.highscores.ScoreListListener;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.RGBAColor;

import java.text.DateFormat;

public class HighScoresMenu extends BrickBreakerMenu {
    /**
     * Fixed row count; all three label arrays and both setup loops use it.
     */
    private static final int SCORE_COUNT = 10;

    private Label names[] = new Label[SCORE_COUNT];
    private Label scores[] = new Label[SCORE_COUNT];
    private Label dates[] = new Label[SCORE_COUNT];

    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private ScoreTables tables;
    private ScoreList list;
    private ScoreListListener listener;
    private boolean dataDisplayed;

    private View statusView;
    private Label statusLabel;
    private boolean statusViewRemoved;

    public HighScoresMenu(MenuView parent, int mode, int difficulty, String levels) {
        super(parent);
        setMargins(Layout.getDefaultProperties().getChildDictionary("HighScoresView.HighScoresMenu", true).getInsets("margins", getMargins()));
        for(int i=0; i<SCORE_COUNT; i++) {
            // Placeholder text stays until data arrives; rows are numbered from 1, so index 0
            // shows "1. --".
            names[i] = new Label((i+1) + ". --");
            scores[i] = new Label("--");
            dates[i] = new Label("--");
            names[i].setDisplayMode(5);
            scores[i].setDisplayMode(5);
            dates[i].setDisplayMode(5);
            dates[i].setHorizontalAlignment(1);
            scores[i].setHorizontalAlignment(1);
            addMenuItem(names[i]);
            addMenuItem(scores[i]);
            addMenuItem(dates[i]);
        }

        HighScores highScores = HighScores.getInstance();
        tables = highScores.get(mode, difficulty);
        list = tables.getScoreList(levels);
        // Both callbacks hand their UI work to Director.runOnMainThread, so labels and the overlay
        // are only touched on the main thread.
        listener = new ScoreListListener() {
            @Override
            public void refreshFailed(ScoreList list) {
                Director.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        statusLabel.setText(Strings.getString("LeaderboardsFetchError"));
                    }
                });
            }

            @Override
            public void dataRefreshed(ScoreList list) {
                Director.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        removeStatusView(true);
                        updateScores();
                    }
                });
            }
        };
        list.addListener(listener);

        // translucent overlay shown while the scores are being fetched
        statusView = new View();
        // Half-transparent black overlay sized to the whole parent, with the status label centred
        // over the same area.
        statusView.setBackgroundColor(new RGBAColor(0f,0f,0f,0.5f));
        statusView.setSize(parent.getWidth(), parent.getHeight());
        addMenuItem(statusView, null, false, true, 0);
        statusLabel = new Label(Strings.getString("LeaderboardsFetchingPleaseWait"));
        statusLabel.setAlignment(34);
        statusLabel.setSize(parent.getWidth(), parent.getHeight());
        statusView.addChild(statusLabel);

        setupLayout();
    }

    private void setupLayout() {
        LayoutDictionary hsView = Layout.getDefaultProperties().getDictionary("HighScoresView");
        int nameX = hsView.getInt("nameColumnX");
        int scoreX = hsView.getInt("scoreColumnX");
        int dateX = hsView.getInt("dateColumnX");
        LayoutDictionary scoreMenu = hsView.getDictionary("HighScoresMenu", false);
        int rowHeight = scoreMenu.getInt("rowHeight");
        ConcreteFont font = scoreMenu.getFont("font");

        // Rows start at the y the menu gave the first name label and step by rowHeight, e.g. top
        // 40 and rowHeight 30 put row 3 at y 130.
        int top = names[0].getY();
        int height = font.getHeight();
        // Each column is as wide as the gap to the next column's x; the last runs to the parent's
        // right margin, e.g. nameX 10, scoreX 150, dateX 250, width 320, margin 10 gives 140, 100
        // and 60.
        int width1 = scoreX - nameX;
        int width2 = dateX - scoreX;
        int width3 = parent.getWidth() - dateX - getMargins().getRight();
        for(int i=0; i<SCORE_COUNT; i++) {
            int y = top + rowHeight*i;
            names[i].setFont(font);
            scores[i].setFont(font);
            dates[i].setFont(font);
            names[i].setRect(nameX, y, width1, height);
            scores[i].setRect(scoreX, y, width2, height);
            dates[i].setRect(dateX, y, width3, height);
        }
    }

    @Override
    public void menuWillAppear(boolean animated) {
        list.addListener(listener);
        // Once the rows have been filled, later appearances skip both the redraw and the refresh.
        if (!dataDisplayed) {
            if (!list.isStale()) {
                updateScores();
                removeStatusView(false);
            } else {
                // Restores full visibility and opacity, since an earlier fade may have left the
                // overlay at opacity 0 and hidden.
                statusView.setVisible(true);
                statusView.setOpacity(1f);
                statusViewRemoved = false;
                tables.refresh();
            }
        }
    }

    @Override
    public void menuWillDisappear(boolean animated) {
        if (listener != null)
            list.removeListener(listener);
    }

    private void removeStatusView(boolean animated) {
        // statusViewRemoved makes a second call a no-op, so a repeated dataRefreshed does not
        // start another fade.
        if (statusView != null && !statusViewRemoved) {
            statusViewRemoved = true;
            if (animated) {
                // Fades to zero over 0.3 seconds and only then clears visible, so the fade is seen
                // before the view is hidden.
                statusView.addAction(new SequenceAction(new FadeToAction(0.3f, statusView, 0f), new CallFunctionAction(new Runnable() {
                    @Override
                    public void run() {
                        statusView.visible = false;
                    }

                })));
            } else {
                statusView.visible = false;
            }
        }
    }

    private void updateScores() {
        dataDisplayed = true;
        // Only the first count rows change; any rows past count keep their placeholder or earlier
        // text.
        int count = list.getScoreCount();
        for(int i=0; i<count; i++) {
            Score score = list.getScoreAt(i);
            names[i].setText((i+1) + ". " + score.getName());
            scores[i].setText(String.valueOf(score.getScore()));
            dates[i].setText(dateFormat.format(score.getDate()));
        }
    }
}
