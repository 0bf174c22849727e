package com.welronix.util;

import java.util.LinkedList;

/** A synchronized FIFO queue whose {@link #get()} does not block. */
public class Queue {
	private final LinkedList list = new LinkedList();
	
	public synchronized void put(Object o) {
		list.addLast(o);
	}
	
	/** Removes and returns the oldest element, or null when the queue is empty. */
	public synchronized Object get() {
		return list.isEmpty() ? null : list.removeFirst();
	}
}
