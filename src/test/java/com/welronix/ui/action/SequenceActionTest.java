/*
 * Checks that a SequenceAction added to a view runs its steps one after another as updates reach
 * it through the node tree. It also checks that finishAllActions completes every remaining step at
 * once, callbacks included.
 */
package com.welronix.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.ui.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequenceActionTest {
	private int calls;
	private final Runnable count = new Runnable() {
		public void run() {
			calls++;
		}
	};

	@Test
	public void runsItsActionsInTurnThroughTheNodesUpdates() {
		View parent = new View(), view = new View();
		parent.addChild(view);
		view.addAction(new SequenceAction(new MoveAction(0.5f, view, new float[][] {{0, 100}, {0, 50}}, false, false),
				new WaitAction(0.25f), new CallFunctionAction(count)));
		// Six 0.1-second updates through the parent outlast the 0.5-second move but not the move
		// plus the 0.25-second wait, so the callback has not run yet; four more updates get past
		// the wait.
		for (int i = 0; i < 6; i++)
			parent.update(0.1f);
		assertEquals(100, view.getXf(), 0.001f);
		assertEquals(50, view.getYf(), 0.001f);
		assertEquals(0, calls);
		for (int i = 0; i < 4; i++)
			parent.update(0.1f);
		assertEquals(1, calls);
	}

	@Test
	public void finishRunsEveryRemainingCallback() {
		View view = new View();
		SequenceAction sequence = new SequenceAction(new WaitAction(1), new CallFunctionAction(count),
				new WaitAction(1), new CallFunctionAction(count));
		view.addAction(sequence);
		view.update(0.5f);
		// At 0.5 seconds into the first one-second wait, finishing runs both callbacks without
		// waiting out the remaining time and marks the sequence done.
		view.finishAllActions();
		assertEquals(2, calls);
		assertTrue(sequence.isDone());
	}
}
