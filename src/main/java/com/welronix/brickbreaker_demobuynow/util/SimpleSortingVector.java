package com.welronix.brickbreaker_demobuynow.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A simple sorting Vector. Elements are sorted with a specified Comparator.
 * Optionally, can be made to re-sort as new elements are added, or only sort
 * when reSort is called.
 *
 */
public class SimpleSortingVector<E> extends Vector<E> {
	private static final long serialVersionUID = 5724606437675508143L;

	// Our comparator
	private Comparator<E> comparator = null;

	// Switch for sorting on, or only manually using reSort()
	private boolean sort = false;

	/**
	 * Add the specified object to the vector. The object is added to the end of
	 * the vector, and the vector is re-sorted if sorting is enabled.
	 *
	 * @param object the object to add.
	 */
	@Override
	public synchronized void addElement(E object) {
		// Each add re-sorts the whole vector. Only addElement is overridden, so add(),
		// insertElementAt() and addAll() never re-sort.
		super.addElement(object);
		if (sort)
			reSort();
	}

	/**
	 * Re-sorts the Vector using the stored comparator.
	 */
	public void reSort() {
		if (comparator == null)
			throw new IllegalStateException("Comparator is null");

		Collections.sort(this, comparator);
	}

	/**
	 * Sets this vector to use sorting
	 * via its comparator, or not.
	 * @param toSort whether to re-sort whenever an element is added
	 */
	public void setSort(boolean toSort) {
		// A comparator must be set first, even to turn sorting off.
		if (comparator == null)
			throw new IllegalStateException("Comparator is null");

		sort = toSort;
	}

	/**
	 * Sets the vector to use the specified comparator to sort by
	 *
	 * @param newComparator - may be null, but then reSort will not
	 * 	succeed until a non-null comparator is set.
	 *
	 */
	public void setSortComparator(Comparator<E> newComparator) {
		comparator = newComparator;
		// If sorting is on and the new comparator is null, Collections.sort uses natural ordering,
		// which needs Comparable elements.
		if (sort)
			Collections.sort(this, comparator);
	}
}
