/*
 * Draws translucent children from back to front and merges neighbouring children into batches.
 * Children must implement BlendedObject. Each child is mirrored into sortedChildren, a list
 * ordered from the farthest child to the nearest. Before each render, every child recomputes its
 * distance from the camera and the list is sorted again. Runs of consecutive children that share a
 * batch ID pass a state object along through accumulate, and the last child in each run renders
 * the whole run.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.util.SimpleSortingVector;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.View3D;

import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

public class BlendingSorter extends Object3D
{
	/**
	 * Contract for children. getDistance must reflect the last recomputeDistance call, because
	 * sorting relies on it. accumulate takes the state built so far in a batch (null for the first
	 * member) and returns the updated state, which render then receives.
	 */
	public interface BlendedObject
	{
		public int getBatchID();
		public float getDistance();
		public void recomputeDistance(float x, float y, float z, boolean cameraMovedAtAll);

		public Object accumulate(Object previousState);
		public void render(GL10 gl, Object state);
	}
	
	/**
	 * Holds the same nodes as children, but sorted by descending distance. Every add and remove
	 * override updates both lists.
	 */
	SimpleSortingVector sortedChildren;
	
	/**
	 * These values are compared against the camera position to build the cameraMovedAtAll flag
	 * passed to children.
	 */
	private float lastX, lastY, lastZ;
	
	public BlendingSorter()
	{
		sortedChildren = new SimpleSortingVector();
		Comparator sortComparator = new Comparator() {
			@Override public int compare(Object arg0, Object arg1)
			{
				// Sorted in the opposite direction so the furthest objects come first.
				BlendedObject one = (BlendedObject) arg0;
				BlendedObject two = (BlendedObject) arg1;
				float d1 = one.getDistance();
				float d2 = two.getDistance();
				if (d1 > d2)
					return -1;
				if (d1 < d2)
					return 1;
				return 0;
			}};
		sortedChildren.setSortComparator(sortComparator);
		sortedChildren.setSort(false);
	}
	
	private void resort()
	{
		// TODO: Add caching.  We don't need to resort the children every time.  We can check if our location or the camera location changed
		// since the last time we rendered and resort then.  We probably also want some sort of trigger for this.
		int count = children.size();
		if (count > 1)
		{
			View3D view = getView();
			float cx = view.getCameraLocationX();
			float cy = view.getCameraLocationY();
			float cz = view.getCameraLocationZ();

			// Children receive this flag so that, if they choose, they can skip work when the
			// camera has not moved.
			boolean cameraMovedAtAll = (cx != lastX || cy != lastY || cz != lastZ);
			
			for (int i = 0; i < count; i++) 
			{
				BlendedObject child = (BlendedObject) children.elementAt(i);
				child.recomputeDistance(cx, cy, cz, cameraMovedAtAll);
			}
			// Sorting only happens when there are at least two children, because a single child is
			// already in order.
			sortedChildren.reSort();
		}		
	}
	
	@Override
	protected void addChildNode(Node child)
	{
		super.addChildNode(child);
		sortedChildren.addElement(child);
	}
	
	@Override
	protected void insertChildNode(Node child, int idx)
	{
		// The idx argument is not used. The child is appended, and its draw position comes from
		// the distance sort in any case.
		super.addChildNode(child);
		sortedChildren.addElement(child);
	}
	
	@Override
	public boolean removeChild(Node child)
	{
		boolean ret = false;
		if (super.removeChild(child))
		{
			sortedChildren.removeElement(child);
			ret = true;
		}
		return ret;
	}
	
	@Override
	public void removeAllChildren()
	{
		super.removeAllChildren();
		sortedChildren.removeAllElements();
	}
	
	@Override
	public void removeChildAt(int index)
	{
		// The node is fetched before it is removed, so the same node can also be taken out of
		// sortedChildren.
		Node child = getChildAt(index);
		super.removeChildAt(index);
		sortedChildren.removeElement(child);
	}
	
	@Override
	public void renderChildren(GL10 gl)
	{
		if (children != null)
		{
			resort();

			int count = children.size();
			BlendedObject lastObject = null;
			// Batch ID 0 acts as "no batch yet". If the first child has ID 0, it simply starts the
			// first run without flushing anything.
			int lastUID = 0;
			Object state = null;
			
			for (int i = 0; i < count; i++) 
			{
				BlendedObject object = (BlendedObject) sortedChildren.elementAt(i);
				// When the batch ID changes, the run that just ended is rendered by its last
				// member, and the state is reset for the new run. For example, IDs 3, 3, 5 make
				// child B render the state of A+B, and then C starts a new state.
				if (lastUID != object.getBatchID())
				{
					if (lastObject != null)
					{
						lastObject.render(gl, state);
						state = null;
						lastUID = object.getBatchID();
					}
					else
						lastUID = object.getBatchID();
				}
								
				state = object.accumulate(state);
				lastObject = object;
			}
			
			// The final run is never followed by an ID change, so it has to be flushed here.
			if (lastObject != null)
			{
				lastObject.render(gl, state);
			}
		}
	}
}
