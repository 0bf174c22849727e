/*
 * Runs a queue of on-screen messages that are shown one at a time in a MessageView, which is
 * created on first use and advanced by update calls from the scene. The head of the vector is the
 * current message. update takes it through showing, a timed or click-to-clear wait, an optional
 * out-animation and removal, then starts the next message in the same call. Touch and trackball
 * input only flag the head as canceled, and update turns that flag into an immediate timeout.
 */
package com.welronix.brickbreaker_demobuynow.controllers;

import com.welronix.brickbreaker_demobuynow.game.Tutorial;
import com.welronix.brickbreaker_demobuynow.views.MessageView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.scene.SceneDelegateAdapter;

import java.util.Vector;

public class MessageQueue extends SceneDelegateAdapter implements PLSavable {
	private MessageView messageDisplayer;
	/**
	 * Set by the first update that finds a message and cleared by the update that finds the queue
	 * empty, so each Listener callback fires once per run of messages.
	 */
	private boolean onScreen;
	private Vector messages = new Vector();
	private Vector listeners = new Vector();
	public static MessageQueue sharedQueue;
	public interface Listener{
		public void firstMessageShown();
		public void lastMessageHidden();
	}
	public static class Message implements PLSavable{
		public float inAnimationTime = 0.5f;
		public float outAnimationTime = 0.5f;
		/**
		 * When false, update hides the view at once before showing this message so its
		 * in-animation plays, and its out-animation plays even when more messages follow.
		 */
		public boolean animationOptional = true;
		public String message;
		public View customView;
		/**
		 * Seconds to stay up; zero means wait for a click or cancel, because update only times out
		 * a message when this is nonzero.
		 */
		public float timeOnScreen;
		public boolean clearableByClicking;
		public int inAnimation,outAnimation;
		private float timeDisplayed;
		private boolean displayed;
		private boolean undisplayed;
		private boolean canceled;
		private Vector clearedListeners;
		public interface MessageClearedListener{
			public void messageCleared(Message m);
		}
		public Message(){}
		public Message(String msgText,View cView, float tOnScreen,int inAnim, int outAnim){
			message = msgText;
			customView = cView;
			timeOnScreen = tOnScreen;
			// A message with no time limit can only leave through a click or removeMessage, so
			// clicking is enabled exactly when the time is zero.
			clearableByClicking = timeOnScreen == 0;
			inAnimation = inAnim;
			outAnimation = outAnim;
		}
		public Message(String msgText){
			this(msgText,0);
		}
		public Message(String msgText,float tOnScreen){
			this(msgText,null,tOnScreen,3,3);
		}
		public void addClearedListener(MessageClearedListener listener){
			if(clearedListeners == null) clearedListeners = new Vector();
			clearedListeners.addElement(listener);
		}
		public void removeClearedListener(MessageClearedListener listener){
			if(clearedListeners != null) clearedListeners.removeElement(listener);
		}
		private void cleared(){
			if(clearedListeners != null){
				for(int i=0;i<clearedListeners.size();i++){
					((MessageClearedListener)clearedListeners.elementAt(i)).messageCleared(this);
				}
			}
		}
		/**
		 * Turns false as soon as the message starts leaving, so it reads false during the
		 * out-animation while isCleared already reads true.
		 */
		public boolean isDisplayed(){
			return displayed && !undisplayed;
		}
		public boolean isCleared(){
			return undisplayed;
		}
		/**
		 * Only the settings are saved, not the custom view, listeners or progress fields, so a
		 * restored message starts again from its first showing.
		 */
		public void saveState(PLStateSaver stateSaver) {
			stateSaver.set("message",message);
			stateSaver.set("timeOnScreen",timeOnScreen);
			stateSaver.set("clearableByClicking",clearableByClicking);
			stateSaver.set("inAnimation",inAnimation);
			stateSaver.set("inAnimationTime",inAnimationTime);
			stateSaver.set("outAnimation",outAnimation);
			stateSaver.set("outAnimationTime",outAnimationTime);
			stateSaver.set("animationOptional",animationOptional);
		}
		public View getCustomView(){
			return customView;
		}
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			message = stateLoader.getString("message");
			timeOnScreen = stateLoader.getFloat("timeOnScreen");
			clearableByClicking = stateLoader.getBoolean("clearableByClicking");
			inAnimation = stateLoader.getInt("inAnimation");
			inAnimationTime = stateLoader.getFloat("inAnimationTime");
			outAnimation = stateLoader.getInt("outAnimation");
			outAnimationTime = stateLoader.getFloat("outAnimationTime");
			animationOptional = stateLoader.getBoolean("animationOptional");
		}
	}
	public void queueMessage(Message msg){
		messages.addElement(msg);
	}
	public void removeMessage(Message msg){
		// The head is only flagged, so update removes it through the normal exit with its
		// out-animation and cleared callbacks; any other message is dropped at once without
		// callbacks.
		if(msg == getCurrentMessage()){
			msg.canceled = true;
		}else{
			messages.removeElement(msg);
		}
	}
	public void addListener(Listener l){
		listeners.addElement(l);
	}
	public void removeListener(Listener l){
		listeners.removeElement(l);
	}
	public Vector getMessages() {
		return messages;
	}
	public void update(Scene scene,float timeElapsed){
		if(messages.size() > 0){
			if(messageDisplayer == null){
				// The scene must implement Tutorial.TutorialMessageDisplayer or this cast throws;
				// the view is built once and reused for later messages.
				messageDisplayer = new MessageView(((Tutorial.TutorialMessageDisplayer)scene).getTutorialContentRect());
				messageDisplayer.forwardEventsTo(this);
				scene.addChild(messageDisplayer);
			}
			
			if(!onScreen){
				onScreen = true;
				int count = listeners.size();
				for(int i=0;i<count;i++){
					((Listener)listeners.elementAt(i)).firstMessageShown();
				}
				scene.setFocusedView(messageDisplayer);
			}
			Message currentMsg = getCurrentMessage();
			if(!currentMsg.displayed){
				currentMsg.displayed = true;
				if(!currentMsg.animationOptional) messageDisplayer.setVisible(false,0,0);
				// A view that is still visible plays no in-animation, so only a hidden view
				// extends the time, e.g. 3 s with a 0.5 s in-animation becomes 3.5 s.
				if(currentMsg.timeOnScreen > 0&& currentMsg.inAnimation != 0 && 
						!messageDisplayer.isVisible()){
					currentMsg.timeOnScreen += currentMsg.inAnimationTime;
				}
				messageDisplayer.setMessage(currentMsg.message);
				messageDisplayer.setCustomView(currentMsg.getCustomView());
				messageDisplayer.setVisible(true,currentMsg.inAnimation,currentMsg.inAnimationTime);
			}else{
				currentMsg.timeDisplayed += timeElapsed;
				// Setting both times to 1 meets the expiry check below in this same call, and
				// turning clicking off stops a second cancel.
				if(currentMsg.canceled){
					currentMsg.clearableByClicking = false;
					currentMsg.canceled = false;
					currentMsg.timeOnScreen = currentMsg.timeDisplayed = 1;
				}
				if(currentMsg.timeOnScreen != 0 && currentMsg.timeDisplayed >= currentMsg.timeOnScreen){
					if(!currentMsg.undisplayed){
						currentMsg.undisplayed = true;
						// The message animates out only when required or when it is the last one;
						// its expiry is pushed back by outAnimationTime so a later pass through
						// the else branch removes it.
						if(currentMsg.outAnimation != 0 && 
								(!currentMsg.animationOptional || messages.size() == 1)){
							currentMsg.timeOnScreen = currentMsg.timeDisplayed + currentMsg.outAnimationTime;
							messageDisplayer.setVisible(false, currentMsg.outAnimation,currentMsg.outAnimationTime);
						}else{
							messages.removeElementAt(0);
							currentMsg.cleared();
							// Recursing shows the next message, or hides the view if the queue is
							// now empty, without waiting for another frame.
							update(scene,timeElapsed - (currentMsg.timeDisplayed - currentMsg.timeOnScreen));
						}
					}else{
						messages.removeElementAt(0);
						currentMsg.cleared();
						update(scene,timeElapsed - (currentMsg.timeDisplayed - currentMsg.timeOnScreen));
					}					
				}
			}
		}else if(onScreen){
			messageDisplayer.setVisible(false,0,0);
			onScreen = false;
			int count = listeners.size();
			for(int i=0;i<count;i++){
				((Listener)listeners.elementAt(i)).lastMessageHidden();
			}
		}
	}
	private Message getCurrentMessage(){
		return messages.size() > 0 ? (Message) messages.elementAt(0) : null;
	}
	public boolean touchEvent(TouchEvent.Touch[] currentTouches, TouchEvent event) {
		// While the head can be cleared by clicking, every touch is consumed, but only events of
		// type 1 cancel it.
		if(messages.size() > 0 && getCurrentMessage().clearableByClicking){
			if(event.getType() == 1) getCurrentMessage().canceled = true;
			return true;
		}
		return false;
	}
	public boolean trackballClick(TrackballEvent trackballEvent) {
		if(messages.size() > 0 && getCurrentMessage().clearableByClicking){
			getCurrentMessage().canceled = true;
			return true;
		}
		return false;
	}
	public MessageView getMessageDisplayer(){
		return messageDisplayer;
	}
	public void saveState(PLStateSaver stateSaver) {
		stateSaver.set("messages",messages);
	}
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		messages = stateLoader.getVector("messages");
	}
}
