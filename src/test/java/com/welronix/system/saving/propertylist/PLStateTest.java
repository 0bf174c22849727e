/*
 * Round-trips object graphs through the property-list state saver.
 * PLStateSaver.encodedDataWithRootObject turns a root PLSavable into bytes through each object's
 * saveState. PLStateLoader.decodeObjectWithData rebuilds the objects through initWithStateLoader.
 * One test uses a graph with a back-reference and one object reachable from three places. The
 * other checks that a missing required key and data cut short both raise StateSaverException.
 */
package com.welronix.system.saving.propertylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.welronix.system.saving.StateSaverException;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class PLStateTest {
	/** A game-like object: it refers to its owner, to a shared object and to children. */
	public static class Thing implements PLSavable {
		String name;
		int lives;
		byte status;
		float speed;
		double time;
		boolean flag;
		Thing owner, shared;
		Vector children = new Vector();
		Object[] slots;

		public void saveState(PLStateSaver saver) {
			saver.set("name", name);
			saver.set("lives", lives);
			saver.set("status", status);
			saver.set("speed", speed);
			saver.set("time", time);
			saver.set("flag", flag);
			saver.set("owner", owner);
			saver.set("shared", shared);
			saver.set("children", children);
			if (slots != null)
				saver.set("slots", slots);
		}

		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			name = loader.getString("name", true);
			lives = loader.getInt("lives");
			// Status is read back as an int and narrowed to byte, so -2 survives the round trip.
			status = (byte) loader.getInt("status");
			speed = loader.getFloat("speed");
			time = loader.getDouble("time");
			flag = loader.getBoolean("flag");
			owner = (Thing) loader.getObject("owner", true);
			shared = (Thing) loader.getObject("shared");
			children = loader.getVector("children", true);
			slots = loader.getArray("slots", false);
		}
	}

	private static Thing thing(String name) {
		Thing thing = new Thing();
		thing.name = name;
		return thing;
	}

	@Test
	public void graphWithCycleAndSharedObjectRoundTrips() throws Exception {
		Thing game = thing("game"), room = thing("room"), ball = thing("ball");
		game.lives = 3;
		game.status = -2;
		game.speed = 1.25f;
		game.time = 12.000001;
		game.flag = true;
		game.shared = ball;
		game.children.addElement(room);
		room.owner = game;
		room.shared = ball;
		// The slots array mixes a null, the shared ball and a string, so all three kinds are
		// checked inside an array.
		room.slots = new Object[] { null, ball, "x" };

		// Encodes game as the root and decodes the bytes straight back.
		Thing loaded = (Thing) PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(game));

		assertEquals("game", loaded.name);
		assertEquals(3, loaded.lives);
		assertEquals(-2, loaded.status);
		assertEquals(1.25f, loaded.speed, 0);
		assertEquals(12.000001, loaded.time, 0);
		assertEquals(true, loaded.flag);
		// game never had an owner, and the null decodes as null.
		assertNull(loaded.owner);
		Thing loadedRoom = (Thing) loaded.children.elementAt(0);
		assertEquals("room", loadedRoom.name);
		// The room's owner is the decoded game object itself, so the cycle is rebuilt as a cycle
		// and not as a second copy.
		assertSame(loaded, loadedRoom.owner);
		assertEquals("ball", loaded.shared.name);
		// The ball, reachable from game.shared, room.shared and room.slots[1], decodes as a single
		// shared object.
		assertSame(loaded.shared, loadedRoom.shared);
		assertEquals(3, loadedRoom.slots.length);
		assertNull(loadedRoom.slots[0]);
		assertSame(loaded.shared, loadedRoom.slots[1]);
		assertEquals("x", loadedRoom.slots[2]);
	}

	/** Saves nothing, but requires a key when loading. */
	public static class Partial implements PLSavable {
		public void saveState(PLStateSaver saver) {
		}

		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			// Reads lives with true although saveState wrote nothing, so decoding a Partial has to
			// fail.
			loader.getInt("lives", true);
		}
	}

	@Test
	public void missingRequiredKeyAndTruncatedDataFail() {
		byte[] game = PLStateSaver.encodedDataWithRootObject(thing("game"));
		// Two bad inputs: a Partial root that lacks its required key, and a valid encoding of game
		// with its last byte dropped.
		byte[][] bad = { PLStateSaver.encodedDataWithRootObject(new Partial()), Arrays.copyOf(game, game.length - 1) };
		for (int i = 0; i < bad.length; i++) {
			try {
				PLStateLoader.decodeObjectWithData(bad[i]);
				// Reached only if decoding succeeded; the index in the message shows which input
				// got through.
				fail("decoded bad data " + i);
			} catch (StateSaverException expected) {
			}
		}
	}
}
