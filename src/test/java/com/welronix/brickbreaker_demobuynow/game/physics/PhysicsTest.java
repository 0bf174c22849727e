/*
 * Builds a simulator with gravity along +z at 4 units per second squared, a fixed 2x2x2 box and a
 * sphere of radius 0.5, then checks that a dropped ball rebounds and that a simulator encoded and
 * decoded through the property-list saver keeps the ball's state and then moves identically.
 * Gravity lives in static fields, so setUp assigns it again before each test.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {
	private PhysicsSimulator simulator;
	private Sphere ball;

	/** A 2x2x2 fixed box at the origin and a ball of radius 0.5 at rest 3 units before it. */
	@Before
	public void setUp() {
		// These statics are shared by every simulator, so each test sets them afresh.
		PhysicsSimulator.gravityDirection = new Vector3D(0, 0, 1);
		PhysicsSimulator.accelerationDueToGravity = 4;
		simulator = new PhysicsSimulator();
		FixedBox box = new FixedBox(2, 2, 2);
		box.moved();
		simulator.addObject(box);
		ball = new Sphere(0.5f);
		// The box's face is at z = -1 and the ball's surface at -2.5, a gap of 1.5; at 4 units/s²
		// it closes in about 0.87 s, some 52 steps.
		ball.currentState.position.set(0, 0, -3);
		simulator.addObject(ball);
	}

	@Test
	public void droppedBallBouncesOffFixedBox() {
		float deepest = -3;
		int steps = 0;
		// Falls along +z onto the face at z = -1, so the centre should stop near -1.5.
		while (ball.currentState.velocity.z >= 0 && steps++ < 300) {
			simulator.update(1 / 60f);
			// Max, because +z points down into the box.
			deepest = Math.max(deepest, ball.currentState.position.z);
		}
		assertTrue("the ball never turned", ball.currentState.velocity.z < 0);
		assertEquals(-1.5f, deepest, 0.1f);
		// An elastic bounce climbs back to about where it fell from.
		float highest = 0;
		// Runs while the ball climbs back along -z, so min tracks its highest point.
		for (int i = 0; i < 300 && ball.currentState.velocity.z < 0; i++) {
			simulator.update(1 / 60f);
			highest = Math.min(highest, ball.currentState.position.z);
		}
		assertEquals(-3, highest, 0.15f);
	}

	@Test
	public void savedSimulatorRestoresBall() throws Exception {
		// Non-zero velocity, spin and rotation make each saved field differ from its default.
		ball.currentState.velocity.set(0.5f, -1, 2);
		ball.currentState.angularMomentum.set(0, 0.1f, 0);
		ball.rotate(0.7f, 0, 1, 0);
		// One step before saving, so the state is taken mid-motion.
		simulator.update(0.1f);

		PhysicsSimulator loaded = (PhysicsSimulator) PLStateLoader.decodeObjectWithData(
				PLStateSaver.encodedDataWithRootObject(simulator));
		Vector objects = loaded.getObjects();
		// Objects keep insertion order: the box at 0, the sphere at 1.
		assertEquals(2, objects.size());
		Sphere restored = (Sphere) objects.elementAt(1);
		assertEquals(0.5f, restored.getRadius(), 0);
		assertVector(ball.currentState.position, restored.currentState.position);
		assertVector(ball.currentState.velocity, restored.currentState.velocity);
		assertVector(ball.currentState.angularMomentum, restored.currentState.angularMomentum);
		// Zero tolerance: decoding must reproduce the orientation floats exactly.
		assertArrayEquals(ball.currentState.orientation.m, restored.currentState.orientation.m, 0);

		// Both go on the same way, falling onto the restored box.
		for (int i = 0; i < 60; i++) {
			// Both simulators step in lockstep for 60 steps, one simulated second.
			simulator.update(1 / 60f);
			loaded.update(1 / 60f);
		}
		assertVector(ball.currentState.position, restored.currentState.position);
		// After stepping, a small tolerance allows for float differences.
		assertArrayEquals(ball.currentState.orientation.m, restored.currentState.orientation.m, 1e-5f);
	}

	private static void assertVector(Vector3D expected, Vector3D actual) {
		assertEquals(expected.x, actual.x, 1e-5f);
		assertEquals(expected.y, actual.y, 1e-5f);
		assertEquals(expected.z, actual.z, 1e-5f);
	}
}
