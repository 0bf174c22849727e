/*
 * Checks that a Label set to wrap keeps the width it is given and, after sizeToFit, grows taller
 * to hold its lines.
 */
package com.welronix.ui.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.system.ConcreteApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {
	@Test
	public void aWrappingLabelKeepsItsWidthAndGrowsToItsLines() {
		Robolectric.buildActivity(ConcreteApplication.class).create();
		Label label = new Label("one two three four five six seven eight nine ten");
		int lineHeight = label.getFont().getHeight();
		assertEquals(lineHeight, label.getHeight());
		// A third of the one-line width makes the ten words wrap onto at least three lines, which
		// the height check at the end needs.
		int width = label.getWidth() / 3;
		label.setWraps(true);
		label.setWidth(width);
		label.sizeToFit();
		assertEquals(width, label.getWidth());
		assertTrue(label.getHeight() >= 3 * lineHeight);
		assertTrue(label.getTextWidth() <= width);
	}
}
