package com.welronix.brickbreaker_demobuynow;

import com.welronix.util.IterableVector;

/**
 * A Notifier is an object that sends event notifications to a set of registered listeners. Each notification has an event ID, which must
 * be a power of 2. Listeners can then choose to observe the events they want to see.
 */
public class Notifier {
	public static interface Listener {
		public void eventOccurred(Object sender, int eventID, Object infoObject);
	}
	
	/**
	 * One slot per bit of an int event ID, indexed by bit position. A slot is created only when
	 * its first listener is added.
	 */
	IterableVector[] listeners = new IterableVector[32];
	
	/**
	 * Posts an event ID and corresponding data to all listeners
	 * 
	 * @param sender the object sending the event
	 * @param eventID the ID for the event, must have only one set bit and can not be 0
	 * @param infoObject The object associated with the event, can be null
	 */
	public void post(Object sender, int eventID, Object infoObject) {
		assertSingleID(eventID);
		int eventBitIndex = idToIndex(eventID);
		IterableVector eventListeners = listeners[eventBitIndex];
		
		if(eventListeners != null) {
			IterableVector.Enumerator listenerEnum = eventListeners.objectEnumerator();
			while(listenerEnum.hasMoreElements()) {
				Listener l = (Listener)listenerEnum.nextElement();
				l.eventOccurred(sender, eventID, infoObject);
			}
			listenerEnum.finishEnumeration();
		}
	}

	/**
	 * Adds a listener for a specific event ID. The mask can be any combination of event IDs you want to observe. If you want to remove
	 * the listener from some IDs and add it to others, you must first call {@link #removeListener(Listener)}
	 * before adding the listener again.
	 */
	public void addListener(int eventMask, Listener listener) {
		// get the indexes of each bit and add listener for that event
		for(int i = 0; i < listeners.length; i++) {
			// For example, mask 0b101 adds the listener to slots 0 and 2. A listener already in a
			// slot is not added twice.
			if(((eventMask >>> i) & 0x01) == 1) {
				IterableVector eventListeners = listeners[i];
				if(eventListeners == null) {
					eventListeners = new IterableVector();
					listeners[i] = eventListeners;
				}
				if(!eventListeners.contains(listener))
					eventListeners.addElement(listener);
			}
		}
	}
	
	/**
	 * Removes a listener.
	 */
	public void removeListener(Listener listener) {
		for(int i = 0; i < listeners.length; i++) {
			if(listeners[i] != null){
				listeners[i].removeElement(listener);
			}
		}
	}

	public void removeListener(Listener l, int events) {
		for(int i = 0; i < listeners.length; i++) {
			// Only slots whose bit is set in events are touched. Other slots keep the listener.
			if(((events >>> i) & 0x01) == 1 && listeners[i] != null){
				listeners[i].removeElement(l);
			}
		}
	}

	/**
	 * Returns the position of the single set bit: 8 >>> 3 == 1 gives 3, and 0x80000000 gives 31.
	 * Callers check for a single bit first.
	 */
	private final int idToIndex(int id) {
		for(int i = 0; i < listeners.length; i++)
			if(id >>> i == 1)
				return i;
		throw new IllegalArgumentException("eventID must not be 0");
	}
	
	/**
	 * Asserts that eventID has only 1 set bit. Throws an exception if it has none
	 * or more than 1.
	 */
	private void assertSingleID(int eventID) {
		int shiftedID = eventID;
		if(shiftedID == 0)
			throw new IllegalArgumentException("Invalid event ID. Must be a power of 2, but was 0.");
		
		// check that it's a power of 2 by checking for only 1 set bit
		while(shiftedID != 0) {
			if((shiftedID & 0x01) == 1) {
				// bit is set, make sure there aren't any other bits set and break
				if((shiftedID & 0xfffffffe) == 0)
					break;
				else
					throw new IllegalArgumentException("Invalid event ID. Must contain only one set bit, but contained more than 1: " + eventID);
			} else {
				shiftedID >>>= 1;
			}
		}
	}
}
