/*
 * Shows one-time gameplay hints. displayMessage skips any hint whose preference flag is already
 * set or that is already queued. It then asks the current scene, if it can display tutorials, to
 * show the new-game hint full screen or to queue help views as messages. Queued hints set their
 * flag only when cleared, through one shared listener; the new-game hint sets its flag at once.
 * resetTutorial removes every flag so that all hints can show again.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.controllers.MessageQueue;
import com.welronix.brickbreaker_demobuynow.menu.help.Bricks;
import com.welronix.brickbreaker_demobuynow.menu.help.OtherPowerUps;
import com.welronix.brickbreaker_demobuynow.views.FullScreenTutorial;
import com.welronix.brickbreaker_demobuynow.views.TutorialView;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

import java.util.Vector;

public class Tutorial {

	/**
	 * These IDs index messageDisplayedKeys, so only 0 to 4 are valid.
	 */
	public static final int NEW_GAME = 0, SPIKE_BALL = 1, SWITCH_BRICK = 2, INDESTRUCTIBLE_BRICK = 3, TREASURE_BRICK = 4;

	private static final int TUTORIAL_MESSAGE_COUNT = 5;

	/**
	 * Implemented by scenes that can show tutorials; displayMessage checks for it on the current
	 * scene.
	 */
	public interface TutorialMessageDisplayer {
		public MessageQueue getMessageQueue();
		public void displayFullScreenTutorial(FullScreenTutorial tutorial);
		public Rect.Int getTutorialContentRect();
	}

	private static String messageDisplayedKeys[] = new String[TUTORIAL_MESSAGE_COUNT];

	private static final int TUTORIAL_MESSAGE_WIDTH;

	static
	{
		messageDisplayedKeys[NEW_GAME] = "Tutorial:newGameMessageDisplayed";
		messageDisplayedKeys[SPIKE_BALL] = "Tutorial:spikeBallMessageDisplayed";
		messageDisplayedKeys[SWITCH_BRICK] = "Tutorial:switchBrickMessageDisplayed";
		messageDisplayedKeys[INDESTRUCTIBLE_BRICK] = "Tutorial:indestructibleBrickMessageDisplayed";
		messageDisplayedKeys[TREASURE_BRICK] = "Tutorial:treasureBrickMessageDisplayed";

		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("MessageView");
		Insets textInsets = dict.getInsets("textInsets");
		Insets edgeInsets = dict.getInsets("edgeInsets");
		// Read once at class load: the screen width minus the MessageView text and edge insets on
		// both sides. For example, a width of 480 with text insets of 10+10 and edge insets of 5+5
		// gives 450.
		TUTORIAL_MESSAGE_WIDTH = Director.screenSize.width - (textInsets.getLeft() + textInsets.getRight() + edgeInsets.getLeft() + edgeInsets.getRight());
	}

	private Tutorial() { }

	public static void displayMessage(int messageID)
	{
		if (Preferences.getSharedPreferences().getBoolean(messageDisplayedKeys[messageID])) return;

		Scene scene = Director.getCurrentScene();
		if (scene instanceof TutorialMessageDisplayer)
		{
			TutorialMessageDisplayer messageDisplayer = (TutorialMessageDisplayer) scene;
			MessageQueue queue = messageDisplayer.getMessageQueue();

			//check for duplicate
			Vector messages = queue.getMessages();
			// A queued hint has not set its flag yet, because that happens only on clearing, so
			// this scan keeps it from being queued twice.
			int messageCount = messages.size();
			for (int i = 0; i < messageCount; i++)
			{
				Object message = messages.elementAt(i);
				if (message instanceof TutorialMessage)
				{
					if (((TutorialMessage) message).messageID == messageID) return;
				}
			}

			switch (messageID)
			{
			case NEW_GAME:{
				// In demo mode the ad manager is also told to close its ads, and the flag is set
				// at once instead of on clearing.
				messageDisplayer.displayFullScreenTutorial(new FullScreenTutorial(new TutorialView(true, !BrickBreakerApplication.shouldShowTrackballTutorials())));
				if(BrickBreakerApplication.getBrickbreakerApplication().demoMode){
					BrickBreakerApplication.getBrickbreakerApplication().adManager.setAdsOpen(false);
				}
				Preferences.getSharedPreferences().set(messageDisplayedKeys[NEW_GAME], true);
				return;
			}
			case SPIKE_BALL:{
				queue.queueMessage(new TutorialMessage(new OtherPowerUps(TUTORIAL_MESSAGE_WIDTH, 2), SPIKE_BALL));
				return;
			}
			case SWITCH_BRICK:{
				queue.queueMessage(new TutorialMessage(new Bricks(TUTORIAL_MESSAGE_WIDTH, 4), SWITCH_BRICK));
				return;
			}
			case INDESTRUCTIBLE_BRICK:{
				queue.queueMessage(new TutorialMessage(new Bricks(TUTORIAL_MESSAGE_WIDTH, 2), INDESTRUCTIBLE_BRICK));
				return;
			}
			case TREASURE_BRICK:{
				// Both messages carry TREASURE_BRICK, so the duplicate scan finds either one, and
				// clearing either sets the flag.
				TutorialMessage treasureMessage = new TutorialMessage(new Bricks(TUTORIAL_MESSAGE_WIDTH, 5), TREASURE_BRICK);
				treasureMessage.outAnimation = 0;
				TutorialMessage keyMessage = new TutorialMessage(new Bricks(TUTORIAL_MESSAGE_WIDTH, 6), TREASURE_BRICK);
				keyMessage.inAnimation = 0;
				queue.queueMessage(treasureMessage);
				queue.queueMessage(keyMessage);
				return;
			}
			default:
				Preferences.getSharedPreferences().set(messageDisplayedKeys[messageID], true);
				return;
			}
		}
		else
		{
			// No flag is set on this path, so the hint is tried again on the next call.
			System.out.println("Not displaying tutorial message " + messageID + " (" + messageDisplayedKeys[messageID] + ") because the top scene doesn't implement TutorialMessageDisplayer");
		}
	}

	public static void resetTutorial()
	{
		Preferences prefs = Preferences.getSharedPreferences();
		for (int i = 0; i < messageDisplayedKeys.length; i++)
		{
			prefs.remove(messageDisplayedKeys[i]);
		}
	}

	/**
	 * Each instance registers the shared listener, so clearing it from the queue marks its hint as
	 * displayed.
	 */
	private static class TutorialMessage extends MessageQueue.Message {
		public int messageID;
		public TutorialMessage(String message, int messageID)
		{
			super(message);
			this.messageID = messageID;
			addClearedListener(listener);
		}
		public TutorialMessage(View customView, int messageID)
		{
			super("", customView, 0.0F, 3, 3);
			this.messageID = messageID;
			addClearedListener(listener);
		}
	}

	/**
	 * A single stateless instance serves every TutorialMessage. It is set during class
	 * initialisation, before displayMessage can create any message.
	 */
	private static Listener listener = new Listener();

	private static class Listener implements MessageQueue.Message.MessageClearedListener
	{
		public void messageCleared(MessageQueue.Message theMessage)
		{
			// The cast holds because this listener is registered only by TutorialMessage
			// constructors.
			Preferences.getSharedPreferences().set(messageDisplayedKeys[((TutorialMessage)theMessage).messageID], true);
		}
	}
}
