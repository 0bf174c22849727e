/*
 * Builds the game's main menu: a play button, instruction, settings, score and sound buttons, exit
 * and link buttons, and either a buy-now button or an ad banner. The constructor creates every
 * control, tags it with one of the BUTTON_ constants and adds it as a child, then setupNode places
 * them from the "MainMenu" layout dictionary. Clicks all come back to buttonClicked, which
 * dispatches on the tag to push a submenu through the inherited manager, open a link or change the
 * sound setting. Buttons that are created only in some setups stay null otherwise, and setupNode
 * checks them before use.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelZoneSelectView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.ZoneSelectView;
import com.welronix.brickbreaker_demobuynow.scene.main.BrickBreakerMenuView;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.marketing.AdDelegate;
import com.welronix.marketing.AdView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.control.Button;

public class MainMenuView extends BrickBreakerMenuView implements Button.Listener, AdDelegate
{
	/**
	 * Tag values that buttonClicked switches on; each button created below gets one of these in
	 * its tag field.
	 */
	private static final int BUTTON_PLAY = 0;
	private static final int BUTTON_INSTRUCTIONS = 1;
	private static final int BUTTON_HIGH_SCORES_AND_STATISTICS = 2;
	private static final int BUTTON_SETTINGS = 3;
	private static final int BUTTON_FEEDBACK_AND_MORE = 4;
	private static final int BUTTON_MCG = 5;
	private static final int BUTTON_BUY_NOW = 6;
	private static final int BUTTON_EXIT = 7;
	private static final int BUTTON_FACEBOOK = 8;
	private static final int BUTTON_TWITTER = 9;
	private static final int BUTTON_CONCRETE = 10;
	private static final int BUTTON_SOUND = 11;
	
	private Button playButton = new Button("MainMenu.playButton", true);
	private Button infoButton;
	private Button settingsButton;
	private Button buyNowButton;
	private Button moreGamesButton;
	private Button exitButton;
	private Button concreteButton;
	private Button facebookButton;
	private Button twitterButton;
	private Button scoresButton;
	private Button soundButton;
	private AdView adView;
	
	/**
	 * Runs once when the class loads, so the marketing service is set up with the app's version
	 * before the constructor can create an AdView.
	 */
	static
	{
		AdView.InitializeMarketingService("brickbreaker", BrickBreakerApplication.getBrickbreakerApplication().getVersionName());
	}
	
	public MainMenuView(MenuManager manager)
	{
		super(manager);
		playButton.addListener(this);
		playButton.tag = BUTTON_PLAY;
		addChild(playButton);
		
		infoButton = new Button("MainMenu.infoButton", true);
		infoButton.addListener(this);
		infoButton.tag = BUTTON_INSTRUCTIONS;
		addChild(infoButton);
		
		settingsButton = new Button("MainMenu.settingsButton", true);
		settingsButton.addListener(this);
		settingsButton.tag = BUTTON_SETTINGS;
		addChild(settingsButton);

		// A buy-now URL selects the purchase layout: a buy-now button, plus a more-games button
		// when the mcg flag is set. With no URL, an ad view is shown instead, so exactly one of
		// buyNowButton and adView is non-null.
		if(BrickBreakerApplication.getBrickbreakerApplication().buyNowURL != null)
		{
			buyNowButton = new Button("MainMenu.buyNowButton", true);
			buyNowButton.addListener(this);
			buyNowButton.tag = BUTTON_BUY_NOW;
			addChild(buyNowButton);
			
			if(BrickBreakerApplication.getBrickbreakerApplication().mcg)
			{
				moreGamesButton = new Button("MainMenu.moreGamesButton", true);
				moreGamesButton.addListener(this);
				moreGamesButton.tag = BUTTON_MCG;
				addChild(moreGamesButton);
			}
		}
		else
		{
			// This view is passed as the AdDelegate, so the ad view calls back into shouldOpenAd,
			// receivedAd and failedToReceiveAd below.
			adView = new AdView(this, "mainmenu");
			adView.requestAd();
			addChild(adView);
		}
		
		exitButton = new Button("MainMenu.exitButton", true);
		exitButton.addListener(this);
		exitButton.tag = BUTTON_EXIT;
		addChild(exitButton);
		
		concreteButton = new Button("MainMenu.concreteButton", false);
		concreteButton.addListener(this);
		concreteButton.tag = BUTTON_CONCRETE;
		addChild(concreteButton);
		
		facebookButton = new Button("MainMenu.facebookButton", false);
		facebookButton.addListener(this);
		facebookButton.tag = BUTTON_FACEBOOK;
		addChild(facebookButton);
		
		twitterButton = new Button("MainMenu.twitterButton", false);
		twitterButton.addListener(this);
		twitterButton.tag = BUTTON_TWITTER;
		addChild(twitterButton);
		
		scoresButton = new Button("MainMenu.scoresButton", true);
		scoresButton.addListener(this);
		scoresButton.tag = BUTTON_HIGH_SCORES_AND_STATISTICS;
		addChild(scoresButton);
		
		soundButton = new Button("MainMenu.soundButton", true);
		soundButton.addListener(this);
		soundButton.tag = BUTTON_SOUND;
		soundButton.setBehavior(1);
		addChild(soundButton);
		// The button's selected state starts from the stored sound setting; buttonClicked reads
		// that state back to decide whether sound is on.
		soundButton.setSelected(Sound.getSoundsEnabled());
		
		setupNode();
	}
	
	private void setupNode()
	{
		// All positions and the ad rectangle come from the "MainMenu" child of the default layout
		// properties.
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("MainMenu", true);
		
		playButton.setPosition(dict.getPoint("playButtonPos"));
		infoButton.setPosition(dict.getPoint("infoButtonPos"));
		settingsButton.setPosition(dict.getPoint("settingsButtonPos"));

		// These two buttons exist only in the buy-now layout, so they are positioned only when the
		// constructor made them.
		if(buyNowButton != null)
			buyNowButton.setPosition(dict.getPoint("buyNowButtonPos"));
		
		if(moreGamesButton != null)
			moreGamesButton.setPosition(dict.getPoint("moreGamesButtonPos"));
		
		exitButton.setPosition(dict.getPoint("exitButtonPos"));
		soundButton.setPosition(dict.getPoint("soundButtonPos"));
		concreteButton.setPosition(dict.getPoint("concreteButtonPos"));
		facebookButton.setPosition(dict.getPoint("facebookButtonPos"));
		twitterButton.setPosition(dict.getPoint("twitterButtonPos"));
		scoresButton.setPosition(dict.getPoint("scoresButtonPos"));
		
		
		// Normalize the heights and widths of the buttons
		int maxWidth = Math.max(Math.max(soundButton.getWidth(), infoButton.getWidth()), Math.max(scoresButton.getWidth(), settingsButton.getWidth()));
		int maxHeight = Math.max(Math.max(soundButton.getHeight(), infoButton.getHeight()), Math.max(scoresButton.getHeight(), settingsButton.getHeight()));
		// All four get the largest width and height among them. Example: widths 80, 100, 90 and 95
		// with heights 40, 44, 40 and 42 make each button 100 by 44.
		soundButton.setSize(maxWidth, maxHeight);
		infoButton.setSize(maxWidth, maxHeight);
		scoresButton.setSize(maxWidth, maxHeight);
		settingsButton.setSize(maxWidth, maxHeight);
		
		// Non-null only when there is no buy-now URL.
		if(adView != null)
			adView.setRect(dict.getRect("adRect"));
	}

	public void buttonClicked(Button button)
	{
		switch(button.tag) {
			case BUTTON_PLAY:
				playClicked();
				break;
			case BUTTON_INSTRUCTIONS:
				helpClicked();
				break;
			case BUTTON_HIGH_SCORES_AND_STATISTICS:
				leaderboardsClicked();
				break;
			case BUTTON_SETTINGS:
				settingsClicked();
				break;
			case BUTTON_FEEDBACK_AND_MORE:
				feedbackAndMoreClicked();
				break;
			case BUTTON_MCG:
				BrickBreakerApplication.getBrickbreakerApplication().gotoMCG();
				break;
			case BUTTON_BUY_NOW:
				BrickBreakerApplication.getBrickbreakerApplication().gotoBuyNow();
				break;
			case BUTTON_EXIT:
				exitClicked();
				break;
			case BUTTON_FACEBOOK:
				BrickBreakerApplication.getBrickbreakerApplication().gotoURL("http://www.publisher.example/redir/app_android_fb.html");
				break;
			case BUTTON_TWITTER:
				BrickBreakerApplication.getBrickbreakerApplication().gotoURL("http://www.publisher.example/redir/app_android_twitter.html");
				break;
			case BUTTON_CONCRETE:
				BrickBreakerApplication.getBrickbreakerApplication().gotoURL("http://www.publisher.example/redir/app_android_c.html");
				break;
			case BUTTON_SOUND:
				// The button's selected state is the new setting: it is stored through Sound, and
				// music is started or stopped to match right away.
				boolean enabled = soundButton.isSelected();
				Sound.setSoundsEnabled(enabled);
				if(enabled)
					SoundManager.playMusic();
				else
					SoundManager.stopMusic();
				break;
			// No button created above uses any other tag, so this branch only logs the value.
			default:
				System.out.println("MainMenuView: Unknown button tag: "+button.tag);
				break;		
		}
	}

	public void menuWillAppear(boolean animated)
	{
		// Clears keyboard or trackball focus when the menu comes back into view; the scene can be
		// null before the view is attached.
		if(getScene() != null)
			getScene().setFocusedView(null);
	}
	
	public void sceneWillAppear(boolean animated)
	{		
		if(getScene() != null)
			getScene().setFocusedView(null);
		// The sound prompt may have changed the setting since the button was made
		soundButton.setSelected(Sound.getSoundsEnabled());
	}

	private void playClicked()
	{
		// Tablets go straight to the combined level and zone selector, while other devices first
		// pick a zone.
		if(BrickBreakerApplication.isTablet())
			manager.pushMenu(new LevelZoneSelectView(manager));
		else
			manager.pushMenu(new ZoneSelectView(manager));
	}
	
	private void helpClicked()
	{
		manager.pushMenu(new InformationView(manager));
	}

	private void settingsClicked()
	{
		manager.pushMenu(new SettingsView(manager), true, true, true);
	}

	private void feedbackAndMoreClicked()
	{
		System.out.println("feedbackAndMoreClicked()");
	}	

	private void leaderboardsClicked()
	{
		// If online high scores are off, the player is asked first. The prompt is marked as shown
		// whatever the answer. A result of 0 turns online scores on and opens the scores view, and
		// any other result returns with no change.
		if(!HighScoresManager.getOnlineHighScoresEnabled())
		{
			int result = PromptView.prompt(Strings.getString("TurnOnLeaderboardsPrompt"), 1);
			HighScoresManager.setPromptedForHighScoresEnabled(true);
			if(result != 0)
				return;
			HighScoresManager.setOnlineHighScoresEnabled(true);
		}
		manager.pushMenu(new HighScoresView(manager));
	}	

	private void exitClicked()
	{
		// Ends the whole application, not just this menu.
		ConcreteApplication.getConcreteApplication().terminate();
	}
	
	@Override
	public String getTitleImage()
	{
		return "title_bar_title.ctx";
	}

	@Override
	public void setInitialFocus()
	{
		// playButton is built in its field initializer, so it exists here even before the
		// constructor body runs.
		getScene().setFocusedView(playButton);
	}

	public boolean shouldOpenAd(AdView view)
	{
		// Always lets the ad view open its ad; the two callbacks after this one take no action.
		return true;
	}
	
	public void failedToReceiveAd(AdView view)
	{
	}
	
	public void receivedAd(AdView view)
	{
	}
}
