/*
 * Draws a horizontal bar that shows how much of a special is left, using an "on" textured
 * rectangle for the remaining share and an "off" one for the used share. The two parts sit at
 * opposite ends of a bar of the given width, so their widths together always cover it. Callers set
 * the total with setMax and then report the amount left with setRemaining; setMax only stores the
 * value, so nothing is redrawn until the next setRemaining call.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Rectangle;

public class BarSpecialRemainingDisplayer extends Object3D implements Paddle3D.SpecialRemainingDisplayer
{
	private Rectangle fullPart, emptyPart;
	private float width;
	private float HEIGHT = 0.3f;
	private float max = 60, remaining;

	public BarSpecialRemainingDisplayer(float width, Texture2D onTexture, Texture2D offTexture)
	{
		this.width = width;

		fullPart = new Rectangle(1, 1);
		fullPart.texture = onTexture;
		// Opposite anchor points, with positions at -width/2 and +width/2, keep each part pinned
		// to its own end while its x scale changes.
		fullPart.setAnchorPoint(-0.5f, 0.5f, 0);
		fullPart.setPosition(-0.5f * width, BAR_Y, BAR_Z);
		fullPart.setScale(width, HEIGHT, 1);

		emptyPart = new Rectangle(1, 1);
		emptyPart.texture = offTexture;
		emptyPart.setAnchorPoint(0.5f, 0.5f, 0);
		emptyPart.setPosition(0.5f * width, BAR_Y, BAR_Z);
		emptyPart.setScale(0, HEIGHT, 1);

		addChild(fullPart);
		addChild(emptyPart);
	}

	@Override
	public void setRemaining(float r)
	{
		remaining = r;
		// The default max of 60 applies until setMax is called. With max 60 and r = 45, percent is
		// 0.75, so the on part is 0.75 * width wide and the off part is 0.25 * width.
		float percent = remaining / max;

		fullPart.setScale(width * percent, HEIGHT, 1);
		emptyPart.setScale(width * (1 - percent), HEIGHT, 1);
	}

	@Override
	public void setMax(float m)
	{
		max = m;
	}

	private static final float BAR_Y = 1.275f, BAR_Z = 0.5052034f;
}
