/*
 * Wraps a text label as a 3D node for blended drawing: the label is sized to its text width,
 * anchored at its centre and scaled by a factor read from the layout properties. Labels are queued
 * in one static list when accumulate() is called, and the next render() call draws them all
 * together and then empties the list.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Object3D;
import com.welronix.ui.node.Label;
import com.welronix.ui.objects.ViewWrapper;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Label3D extends ViewWrapper implements BlendingSorter.BlendedObject
{
	private static final int LABEL_BATCH_ID = AbstractRenderableNode.getUID();
	/**
	 * Shared by every Label3D instance; accumulate() adds to it and render() clears it, so one
	 * render call draws every label queued since the previous call, not just this one.
	 */
	private static Vector accumulatedObjects = new Vector();
	
	public Label3D(String text)
	{
		super(new Label(text));
		Label label = (Label)getWrappedView();
		ConcreteFont font = ConcreteFont.getFont("berlin_sans_fb_demi_redgrad");
		label.setFont(font);
		label.setWraps(true);
		label.setHorizontalAlignment(2);
		
		label.sizeToFit();
		label.setWidth(label.getTextWidth());
		label.setAnchorPoint(0.5f, 0.5f);
		label.setPosition(0,0);
		setupNode();
	}
	private void setupNode() {
		// Falls back to the literal scale when the layout has no "scale" entry under this key.
		this.setScale(Layout.getDefaultProperties().getChildDictionary("game.Label3D", false).getFloat("scale", .0399305555555555555f));
	}
	
	@Override
	public Object accumulate(Object state)
	{
		accumulatedObjects.addElement(this);
		return null;
	}

	@Override
	public int getBatchID()
	{
		return LABEL_BATCH_ID;
	}

	@Override
	public float getDistance()
	{
		return -getZ();
	}

	@Override
	public void recomputeDistance(float posX, float posY, float posZ, boolean doAbsolute)
	{
	}

	@Override
	public void render(GL10 gl, Object state)
	{
		int count = accumulatedObjects.size();
		for (int i = 0; i < count; i++)
		{
			((Object3D)accumulatedObjects.elementAt(i)).render(gl);
		}
		accumulatedObjects.removeAllElements();
	}
}
