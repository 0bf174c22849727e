package com.welronix.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector whose {@link Enumerator}s survive changes made while they run. Each enumerator walks
 * the live vector: an element removed before it is reached is skipped, an element added is visited,
 * and no element is visited twice. Removals must go through removeElement, removeElementAt or
 * removeAllElements, and insertions through addElement or insertElementAt.
 */
public class IterableVector extends Vector {
	/** Enumerators still running. An enumerator leaves when finished or exhausted. */
	private final Vector enumerators = new Vector(2);
	
	public IterableVector() {
	}
	
	public IterableVector(Vector v) {
		super(v);
	}
	
	public synchronized Enumerator objectEnumerator() {
		Enumerator e = new Enumerator();
		enumerators.addElement(e);
		return e;
	}
	
	public synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
		for (int i = enumerators.size() - 1; i >= 0; i--) {
			Enumerator e = (Enumerator) enumerators.elementAt(i);
			if (index < e.next) {
				e.next--;
			}
		}
	}
	
	public synchronized void insertElementAt(Object o, int index) {
		super.insertElementAt(o, index);
		for (int i = enumerators.size() - 1; i >= 0; i--) {
			Enumerator e = (Enumerator) enumerators.elementAt(i);
			if (index < e.next) {
				e.next++;
			}
		}
	}
	
	public synchronized void removeAllElements() {
		super.removeAllElements();
		for (int i = enumerators.size() - 1; i >= 0; i--) {
			((Enumerator) enumerators.elementAt(i)).next = 0;
		}
	}
	
	public class Enumerator implements Enumeration {
		/** Index of the next element to return. */
		int next;
		
		public boolean hasMoreElements() {
			synchronized (IterableVector.this) {
				if (next < size()) {
					return true;
				}
				finishEnumeration();
				return false;
			}
		}
		
		public Object nextElement() {
			synchronized (IterableVector.this) {
				return elementAt(next++);
			}
		}
		
		/** Stops tracking changes for this enumerator. Optional: exhausting it does the same. */
		public void finishEnumeration() {
			synchronized (IterableVector.this) {
				enumerators.removeElement(this);
			}
		}
	}
}
