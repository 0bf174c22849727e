/*
 * Submits the player's overall and per-zone total scores to online leaderboards, keeping all state
 * in static fields. The static initializer sizes the per-zone counters to the level-set count and
 * restores the last successfully submitted scores from the stored hsdata record. It also registers
 * a hook that writes those scores back before the app pauses. initialize must run before
 * submitScores; until then the name is null and submitScores only flags a name error. submitScores
 * sends each total that beats the last one sent, and the result callback records successes and
 * shows leaderboard or error notifications.
 */
package com.welronix.brickbreaker_demobuynow.highscores;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.views.NotificationView;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ScoreResultListener;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Random;

import java.util.Arrays;

public class HighScoresManager {
    /**
     * Overall and zone tables share one category value, so the subcategory tells them apart. It is
     * 0 for the overall table and level-set index + 1 for each zone; for example, the zone at
     * index 2 uses subcategory 3.
     */
    public static final int OVERALL_CATEGORY = 250;
    public static final int OVERALL_SUB_CATEGORY = 0;
    public static final int ZONE_CATEGORY = 250;
    public static final int ZONE_SUB_CATEGORY_OFFSET = 1;
    
    private static final float SCORE_NOTIFICATION_DURATION = 5f;
    
    private static final String[] NAMES = Strings.getStringArray("LeaderboardsDefaultNames");
    /**
     * Picked at random from the string array once, when the class loads, and used whenever no
     * saved name exists.
     */
    private static final String DEFAULT_NAME = NAMES[Random.sharedRandom.nextInt(NAMES.length)];
    
    /**
     * Name to use for high scores.
     */
    private static String name;
    
    /**
     * Whether we have encountered an error regarding the name.
     */
    private static boolean nameError;
    
    /**
     * Highest score that we've submitted. We do this so that we don't re-submit
     * any scores while a higher one is being tried.
     */
    private static int lastSubmittedOverallScore;
    /**
     * Indexed by level-set index; raised as soon as a submission is scheduled, before its result
     * is known.
     */
    private static int[] lastSubmittedZoneScore;
    
    /**
     * Last score that we've successfully submitted. This is stored to disk so that we don't
     * re-submit scores that we know are lower from a previous run.
     */
    private static int successfullySubmittedOverallScore;
    /**
     * Updated only from an error-free result callback; these and the overall value are the only
     * counters written to storage.
     */
    private static int[] successfullySubmittedZoneScore;

    /**
     * Each error notification is shown at most once while the class stays loaded.
     */
    private static boolean notifiedSystemTimeWrong;
    private static boolean notifiedGeneralError;

    /**
     * Whether high scores are currently enabled.
     */
    private static boolean onlineHighScoresEnabled;
    
    /**
     * Whether the player has already been prompted for whether they want high scores enabled.
     */
    private static boolean onlineHighScoresPrompted;

    static {
    	// Allocated before decoding because the saver's restore loop walks these arrays' lengths.
    	lastSubmittedZoneScore = new int[LevelSet.getLevelSetCount()];
    	successfullySubmittedZoneScore = new int[LevelSet.getLevelSetCount()];
        byte[] data = Store.readData("hsdata");
        // With no stored record every counter stays at zero. A decoding error is logged and not
        // rethrown, so class loading continues.
        if (data != null) {
            try {
                PLStateLoader.decodeObjectWithData(data, 0, data.length, new HighScoresManagerSaver());
            } catch (StateSaverException e) {
                System.out.println("Error restoring high scores data: " + e);
                e.printStackTrace();
            }
        }
        // Only successfully submitted scores are written, so a score still pending at pause is
        // sent again after a restart if it is still the higher one.
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
            @Override
            public void run() {
                Store.writeData("hsdata", PLStateSaver.encodedDataWithRootObject(new HighScoresManagerSaver()));
            }
        });
    }
    
    public static void initialize() {
        HighScores.initialize(6, "HIGHSCORES_SECRET_PLACEHOLDER");
        
        // The enabled flag is stored inverted, under the disabled key.
        onlineHighScoresEnabled = !Preferences.getSharedPreferences().getBoolean("onlineHighScoresDisabled");
        onlineHighScoresPrompted = Preferences.getSharedPreferences().getBoolean("onlineHighScoresPrompted");
        name = Preferences.getSharedPreferences().getString("nameForHighscores");
        if (name == null) {
            name = DEFAULT_NAME;
            if (onlineHighScoresEnabled) {
                HighScores.getInstance().fetchNameFromServer(new HighScores.NameResultListener() {
                    public void nameReturned(String nameFromServer, int err) {
                        // Reference comparison: the server's name is used only while the name is
                        // still the random default, so a name the player sets before the reply
                        // arrives is kept.
                        if (nameFromServer != null && name == DEFAULT_NAME)
                            setName(nameFromServer);
                    }
                });
            }
        }
    }
    
    /**
     * Resets the submission history.
     */
    public static void resetSubmissionHistory() {
        // Only the pending counters are cleared, so the next submitScores resends every positive
        // total while the saved successful scores stay unchanged.
        lastSubmittedOverallScore = 0;
        Arrays.fill(lastSubmittedZoneScore, 0);
    }
    
    public static void submitScores() {
        if (name == null) {
            nameError = true;
            return;
        }
        
        Profile profile = Profile.getProfile();
        boolean cheated = false;
        // A cheated profile skips only the overall table; zones are checked one by one below, so
        // clean zones are still submitted.
        if (!profile.getCheated()) {
            int totalScore = profile.getTotalScore();
            // Only totals above the last one sent go out. For example, with 1000 already sent, a
            // total of 1200 is scheduled and recorded, while 900 is ignored.
            if (lastSubmittedOverallScore < totalScore) {
                lastSubmittedOverallScore = totalScore;
                scheduleSubmission(OVERALL_CATEGORY, OVERALL_SUB_CATEGORY, totalScore);
            }
        } else
            cheated = true;
        
        int levelSetCount = LevelSet.getLevelSetCount();
        for (int i = 0; i < levelSetCount; i++) {
            LevelSet levelSet = LevelSet.getLevelSetAtIndex(i);
            String identifier = levelSet.getIdentifier();
            Profile.ZoneData zoneData = profile.getZoneData(identifier);
            if (!zoneData.getCheated()) {
                int totalScore = zoneData.getTotalScore();
                if (lastSubmittedZoneScore[i] < totalScore) {
                    lastSubmittedZoneScore[i] = totalScore;
                    scheduleSubmission(ZONE_CATEGORY, i + ZONE_SUB_CATEGORY_OFFSET, totalScore);
                }
            } else
                cheated = true;
        }
        
        // Shown on each call in which the profile or any zone is marked cheated.
        if (cheated) {
            NotificationView cheatedNotification = new NotificationView(Strings.getString("LeaderboardsDisabledCheatedTitle"),
                    Strings.getString("LeaderboardsDisabledCheatedDescription"), SCORE_NOTIFICATION_DURATION, true);
            NotificationView.displayNotification(cheatedNotification);
        }
    }
    
    private static void scheduleSubmission(final int category, final int subcategory, final long score) {
        ScoreTables table = HighScores.getInstance().get(category, subcategory);
        // The name is read when the submission is scheduled, so a later rename does not affect it.
        Score scoreObj = new Score(name, score);
        table.putScoreOnline(scoreObj, 60.0, new ScoreResultListener() {
            public void resultsReturned(String listName, int place, int error) {
                // Only an error-free result counts as a success. The zone slot is found by undoing
                // the +1 offset, and the long score is narrowed back to int.
                if (error == 0) {
                    if (category == OVERALL_CATEGORY && subcategory == OVERALL_SUB_CATEGORY) {
                        successfullySubmittedOverallScore = (int)score;
                    } else {
                        successfullySubmittedZoneScore[subcategory - ZONE_SUB_CATEGORY_OFFSET] = (int)score;
                    }                   
                }
                
                // A list name means a placement came back; placements on the personal list bring
                // no notification.
                if (listName != null) {
                    // We have some results.
                    if (!listName.equals("personal")) {
                        NotificationView notification = new NotificationView(getScoreNotificationHeading(category, subcategory),
                                getScoreNotificationDetail(score, listName, place), SCORE_NOTIFICATION_DURATION, false);
                        NotificationView.displayNotification(notification);
                    }
                } else { 
                    // Some sort of error.
                    if (error != 0) {
                        // Errors are handled only when no list name came back. Code 1 sets the
                        // flag read by hasNameError, code 4 shows the clock message once, and any
                        // other nonzero code shows the generic message once.
                        if (error == 1) {
                            // We gave an invalid name.
                            nameError = true;
                        } else if (error == 4) {
                            if (!notifiedSystemTimeWrong) {
                                notifiedSystemTimeWrong = true;
                                NotificationView notification = new NotificationView(Strings.getString("LeaderboardsErrorTimeWrongTitle"),
                                        Strings.getString("LeaderboardsErrorTimeWrongDescription"), 10f, true);
                                NotificationView.displayNotification(notification);
                            }
                        } else {
                            if (!notifiedGeneralError) {
                                notifiedGeneralError = true;
                                NotificationView notification = new NotificationView(Strings.getString("LeaderboardsErrorGenericTitle"),
                                        Strings.getString("LeaderboardsErrorGenericDescription"), 10f, true);
                                NotificationView.displayNotification(notification);
                            }
                        }
                    }
                }
            }
        });
    }
    
    private static String getScoreNotificationHeading(int category, int subcategory) {
        String heading;
        // Zone headings look up the level set at subcategory minus the offset and format its name
        // into the title.
        if (category == OVERALL_CATEGORY && subcategory == OVERALL_SUB_CATEGORY) {
            heading = Strings.getString("LeaderboardsNewTotalHighScoreTitle");
        } else {
            int zoneIndex = subcategory - ZONE_SUB_CATEGORY_OFFSET;
            LevelSet zone = LevelSet.getLevelSetAtIndex(zoneIndex);
            String zoneName = zone.getName();
            heading = Strings.getFormattedString("LeaderboardsNewZoneHighScoreTitle", zoneName);
        }
        return heading;
    }

    private static String getScoreNotificationDetail(long score, String listName, int place) {
        String[] ordinalStrings = Strings.getStringArray("LeaderboardsPlaceOrdinalStrings");
        // place is used directly as an index into the ordinal strings, so it must lie within that
        // array.
        String placeString = ordinalStrings[place];
        String scoreString = String.valueOf(score);
        String message;
        // Any list name other than overall or weekly gets the daily wording.
        if (listName.equals("overall")) {
            message = Strings.getFormattedString("LeaderboardsAllTimeDescription", scoreString, placeString);
        } else if (listName.equals("weekly")) {
            message = Strings.getFormattedString("LeaderboardsWeeklyDescription", scoreString, placeString);
        } else {
            message = Strings.getFormattedString("LeaderboardsDailyDescription", scoreString, placeString);
        }
        return message;
    }
    
    /**
     * Bridges the static counters to the property-list saver and loader, which work on objects.
     */
    private static class HighScoresManagerSaver implements PLSavable, PLStateLoader.Delegate {

        public void saveState(PLStateSaver saver) {
            // Keys are lastOverall, and lastZone followed by the level-set index.
            saver.set("lastOverall", successfullySubmittedOverallScore);
            for (int i = 0; i < successfullySubmittedZoneScore.length; i++) {
                saver.set("lastZone" + i, successfullySubmittedZoneScore[i]);
            }
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
            // Both the pending and successful counters start from the saved value, so after a
            // restart no score at or below it is resent.
            lastSubmittedOverallScore = loader.getInt("lastOverall");
            successfullySubmittedOverallScore = lastSubmittedOverallScore;
            
            for (int i = 0; i < lastSubmittedZoneScore.length; i++) {
                lastSubmittedZoneScore[i] = loader.getInt("lastZone" + i);
                successfullySubmittedZoneScore[i] = lastSubmittedZoneScore[i];
            }
        }

        /**
         * Returns this saver as the object to fill, so decoded values reach the static fields.
         */
        public PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException {
            return this;
        }
        
        public Class cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException {
            return null;
        }
        
        public PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException {
            return null;
        }
        
        public void didFinishDecoding(PLStateLoader loader) throws StateSaverException {
        }
        
        public void willReplaceObject(PLStateLoader loader, PLSavable oldObject, PLSavable newObject) throws StateSaverException {
        }
        
        public void willFinishDecoding(PLStateLoader loader) throws StateSaverException {
        }
    }
    
    public static boolean getPromptedForOnlineHighScores() {
        return onlineHighScoresPrompted;
    }
    
    /**
     * Sets whether the player was prompted for whether they want high scores enabled.
     * @param promptedForHighScoresEnabled <code>true</code> if the player has seen the high score prompt and gotten
     * a response.
     */
    public static void setPromptedForHighScoresEnabled(boolean promptedForHighScoresEnabled) {
        // Kept both in memory and in shared preferences, so it survives restarts.
        onlineHighScoresPrompted = promptedForHighScoresEnabled;
        Preferences.getSharedPreferences().set("onlineHighScoresPrompted", promptedForHighScoresEnabled);
    }
    
    public static boolean getOnlineHighScoresEnabled() {
        return onlineHighScoresEnabled;
    }
    
    /**
     * Sets whether online high scores are enabled.
     * @param onlineHighScoresEnabled <code>true</code> if high scores should be enabled.
     */
    public static void setOnlineHighScoresEnabled(boolean onlineHighScoresEnabled) {
        HighScoresManager.onlineHighScoresEnabled = onlineHighScoresEnabled;
        Preferences.getSharedPreferences().set("onlineHighScoresDisabled", !onlineHighScoresEnabled);
    }

    public static boolean hasNameError() {
        // Also true when no name is set, which holds until initialize runs and again after
        // setName(null).
        return nameError || name == null;
    }

    public static String getName() {
        return name;
    }

    /**
     * Sets the name used for high scores.
     * @param newName new name to use
     */
    public static void setName(String newName) {
        // A new name clears any earlier name error. Null removes the stored preference, so the
        // next initialize falls back to the random default.
        name = newName;
        nameError = false;
        if (name != null)
            Preferences.getSharedPreferences().set("nameForHighscores", name);
        else
            Preferences.getSharedPreferences().remove("nameForHighscores");
    }
    
}
