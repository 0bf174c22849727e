package com.welronix.ui;

import com.welronix.ui.action.Action;
import com.welronix.util.IterableVector;

import java.util.Vector;

/**
 * The base of every tree object, 2-D and 3-D: children in draw order (index 0 at the back), a
 * parent, attached actions, and update scheduling.
 * <p>
 * Updates reach only the nodes that ask for them: a node is registered with its parent while
 * its needsUpdates() is true (actions count) or while one of its children is registered, and
 * update(dt) passes on only to registered children. A node calls setNeedsUpdates(true) when its
 * answer turns true; a false answer is noticed after its next update.
 */
public abstract class Node {
	/** The children, or null while there are none. */
	protected IterableVector children;
	private Node parentNode;
	private Vector actions;
	/** Children registered for updates. */
	private Vector updating;
	private boolean registered;

	// ---- tree

	public void addChild(Node child) {
		addChildNode(child);
	}

	public void insertChild(Node child, int index) {
		insertChildNode(child, index);
	}

	/** Appends the child on top, taking it from its old parent first. */
	protected void addChildNode(Node child) {
		attach(child, Integer.MAX_VALUE);
	}

	protected void insertChildNode(Node child, int index) {
		attach(child, index);
	}

	private void attach(Node child, int index) {
		if (child.parentNode != null)
			child.parentNode.removeChild(child);
		if (children == null)
			children = new IterableVector();
		if (index > children.size())
			index = children.size();
		children.insertElementAt(child, index);
		child.parentNode = this;
		if (child.wantsUpdates())
			child.register();
	}

	public boolean removeChild(Node child) {
		if (children == null || child.parentNode != this)
			return false;
		children.removeElement(child);
		detach(child);
		return true;
	}

	public void removeChildAt(int index) {
		Node child = (Node) children.elementAt(index);
		children.removeElementAt(index);
		detach(child);
	}

	public void removeAllChildren() {
		while (children != null && children.size() > 0)
			removeChildAt(children.size() - 1);
	}

	private void detach(Node child) {
		child.unregister();
		child.parentNode = null;
	}

	public void removeFromParent() {
		if (parentNode != null)
			parentNode.removeChild(this);
	}

	public Node getParentNode() {
		return parentNode;
	}

	/** True when ancestor is this node or one of its ancestors. */
	public boolean isDescendentOf(Node ancestor) {
		for (Node n = this; n != null; n = n.parentNode)
			if (n == ancestor)
				return true;
		return false;
	}

	public Node getChildAt(int i) {
		return (Node) children.elementAt(i);
	}

	/** The live child list, never null. */
	public IterableVector getChildrenNodes() {
		if (children == null)
			children = new IterableVector();
		return children;
	}

	/** Moves the child to the end of the list, drawn on top. */
	public void bringChildToFront(Node child) {
		if (children != null && children.removeElement(child))
			children.addElement(child);
	}

	public void sendChildToBack(Node child) {
		if (children != null && children.removeElement(child))
			children.insertElementAt(child, 0);
	}

	/** A copy of the children, safe to walk while the list changes. */
	protected Object[] childArray() {
		return children == null ? new Object[0] : children.toArray();
	}

	// ---- actions

	public void addAction(Action action) {
		if (actions == null)
			actions = new Vector();
		actions.addElement(action);
		setNeedsUpdates(true);
	}

	/** Drops the action without finishing it. */
	public void removeAction(Action action) {
		if (actions != null)
			actions.removeElement(action);
	}

	public void removeAllActions() {
		if (actions != null)
			actions.removeAllElements();
	}

	/** Jumps every action to its end, running its end side effects. */
	public void finishAllActions() {
		if (actions == null)
			return;
		Object[] list = actions.toArray();
		actions.removeAllElements();
		for (int i = 0; i < list.length; i++)
			((Action) list[i]).finish();
	}

	// ---- updates

	/** True while the node has running actions; subclasses add their own reasons. */
	protected boolean needsUpdates() {
		return actions != null && actions.size() > 0;
	}

	/** Tells the update system that needsUpdates() changed to now. */
	public void setNeedsUpdates(boolean now) {
		if (now)
			register();
		else if (!wantsUpdates())
			unregister();
	}

	private boolean wantsUpdates() {
		return needsUpdates() || (actions != null && actions.size() > 0) || (updating != null && updating.size() > 0);
	}

	private void register() {
		if (registered || parentNode == null)
			return;
		if (parentNode.updating == null)
			parentNode.updating = new Vector();
		parentNode.updating.addElement(this);
		registered = true;
		parentNode.register();
	}

	private void unregister() {
		if (!registered)
			return;
		registered = false;
		Node p = parentNode;
		p.updating.removeElement(this);
		if (!p.wantsUpdates())
			p.unregister();
	}

	/**
	 * Ticks the actions, then updates the children that asked for updates. Nodes may remove
	 * themselves or others, add actions or change scenes while this runs.
	 */
	public void update(float dt) {
		if (actions != null && actions.size() > 0) {
			Object[] list = actions.toArray();
			for (int i = 0; i < list.length; i++) {
				Action a = (Action) list[i];
				if (!actions.contains(a))
					continue;
				a.update(dt);
				if (a.isDone())
					actions.removeElement(a);
			}
		}
		if (updating != null && updating.size() > 0) {
			Object[] list = updating.toArray();
			for (int i = 0; i < list.length; i++) {
				Node child = (Node) list[i];
				if (child.parentNode != this || !child.registered)
					continue;
				child.update(dt);
				if (child.parentNode == this && !child.wantsUpdates())
					child.unregister();
			}
		}
	}
}
