/*
 * Shows the remaining uses of a special as a centered row of dots. Each dot shows the "on" atlas
 * image when its index is below the remaining count and the "off" image otherwise. Both counts are
 * rounded to whole numbers. setRemaining retextures only the dots whose state changed. setMax
 * grows or shrinks the dot array, keeps the existing dots, and re-centers the whole row.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.AtlasRectangle;

public class DotSpecialRemainingDisplayer extends Object3D implements Paddle3D.SpecialRemainingDisplayer
{
	private float dotY, dotSpacing;
	private String off, on;

	private AtlasObjectGroup group;
	private int remaining, max = 0;
	private AtlasRectangle[] dots;

	public DotSpecialRemainingDisplayer(TextureAtlas atlas, String on, String off, float dotY, float dotSpacing)
	{
		this.dotY = dotY;
		this.dotSpacing = dotSpacing;
		group = new AtlasObjectGroup(atlas, 8193);
		addChild(group);
		this.on = on;
		this.off = off;
	}

	@Override
	public void setRemaining(float r)
	{
		// Adding 0.5 before truncating rounds to the nearest whole number: 2.5 becomes 3 and 2.4
		// becomes 2.
		int newRemaining = (int) (r + 0.5f);
		if (remaining != newRemaining)
		{
			if (dots != null)
			{
				// Only the indices between the old and new counts change. For example, going from
				// 5 to 2 sets dots 2 to 4 to off. The upper bound is capped at the array length,
				// because remaining can exceed max.
				int start = Math.min(newRemaining, remaining);
				int end = Math.min(Math.max(newRemaining, remaining), dots.length);
				for (int i = start; i < end; i++)
					dots[i].setTexture(i < newRemaining ? on : off);
			}

			remaining = newRemaining;
		}
	}

	@Override
	public void setMax(float m)
	{
		int newMax = (int) (m + 0.5f);
		if (newMax != max)
		{
			AtlasRectangle[] newDots = new AtlasRectangle[newMax];

			// Existing dots are carried over. When shrinking, the dots past the new count are
			// removed from the scene.
			int min = Math.min(newMax, max);
			if (min > 0)
				System.arraycopy(dots, 0, newDots, 0, min);
			for (int i = newMax; i < max; i++)
				dots[i].removeFromParent();
			for (int i = max; i < newMax; i++)
			{
				// New dots take their state from the current remaining count.
				newDots[i] = new AtlasRectangle(group, i < remaining ? on : off, 1, 1);
				newDots[i].setScale(DOT_SCALE);
			}
			dots = newDots;

			max = newMax;

			// The row is centered on x = 0. With 5 dots and spacing 1, the dots sit at -2, -1, 0,
			// 1 and 2.
			float x = (max - 1) * dotSpacing * -0.5f;
			for (int i = 0; i < max; i++)
			{
				dots[i].setPosition(x, dotY, DOT_Z);
				x += dotSpacing;
			}
		}
	}

	private static final float DOT_Z = 0.506f, DOT_SCALE = 0.268f;
}
