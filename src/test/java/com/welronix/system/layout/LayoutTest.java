/*
 * Builds a small layout tree from nested Hashtables, installs it as the default layout before each
 * test and unsets it afterwards. It then checks LayoutDictionary's typed getters and the
 * ResourceLoader. The tree maps version.txt to build.txt under resources.data.filemap. It also
 * holds a properties.game.Dialog dictionary whose offset, insets and width are comma-separated
 * strings that the getters parse.
 */
package com.welronix.system.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Insets;
import com.welronix.util.Point;

import java.io.InputStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	@Before
	public void selectTestLayout() {
		Robolectric.buildActivity(ConcreteApplication.class).create();
		Hashtable dataMap = new Hashtable(), resources = new Hashtable(), dialog = new Hashtable(),
				game = new Hashtable(), properties = new Hashtable(), root = new Hashtable();
		dataMap.put("version.txt", "build.txt");
		resources.put("data.filemap", dataMap);
		dialog.put("offset", "3, 4.5");
		dialog.put("insets", "1, 2, 3, 4");
		dialog.put("width", "12");
		game.put("Dialog", dialog);
		properties.put("game", game);
		root.put("resources", resources);
		root.put("properties", properties);
		// The root has resources and properties as its two top-level keys; getDefaultProperties
		// reads below properties, and the resource loader uses the file map below resources.
		Layout.getDefaultLayout().setLayout(root);
	}

	@After
	public void unloadTestLayout() {
		// Unsetting the layout keeps this test tree from affecting other tests.
		Layout.getDefaultLayout().setLayout(null);
	}

	@Test
	public void typedGettersReadDottedPathsAndDefaults() {
		// The dotted path game.Dialog is resolved one key at a time below properties.
		LayoutDictionary dialog = Layout.getDefaultProperties().getChildDictionary("game.Dialog", true);
		assertEquals(12, dialog.getInt("width"));
		Point offset = dialog.getPoint("offset");
		assertEquals(3, offset.getX());
		// The offset string "3, 4.5" reads back with y equal to 4.
		assertEquals(4, offset.getY());
		offset.set(9, 9);
		Point again = dialog.getPoint("offset");
		// Each getPoint call returns a new Point, so setting the first one to 9,9 leaves the
		// stored offset at 3.
		assertNotSame(offset, again);
		assertEquals(3, again.getX());
		// The insets string "1, 2, 3, 4" converts to ints with left 1 and bottom 4.
		Insets.Int insets = Insets.toInt(dialog.getInsets("insets"));
		assertEquals(1, insets.left);
		assertEquals(4, insets.bottom);

		// Missing keys give null from the object getters and 0 from getInt; the overloads with
		// defaults return the supplied values, such as x 5 and int 7.
		assertNull(dialog.getPoint("missing"));
		assertEquals(0, dialog.getInt("missing"));
		assertNull(dialog.getString("missing"));
		assertEquals(5, dialog.getPoint("missing", 5, 6).getX());
		assertEquals(7, dialog.getInt("missing", 7));
		assertEquals(0, Layout.getDefaultProperties().getChildDictionary("game.Nothing", false).size());
	}

	@Test
	public void resourceLoaderFindsRawFilesThroughFileMapAndByName() throws Exception {
		ResourceLoader loader = ResourceLoader.getInstance();
		InputStream mapped = loader.loadResource("version.txt");
		// version.txt is found through the file map as build.txt, and build is found directly by
		// name; both read back as demobuynow once trimmed.
		assertEquals("demobuynow", new String(mapped.readAllBytes(), "UTF-8").trim());
		assertEquals("demobuynow", new String(loader.loadResource("build").readAllBytes(), "UTF-8").trim());
		assertNull(loader.loadResource("missing.txt"));
		// A name that is missing and a null name both give null rather than an exception.
		assertNull(loader.loadResource(null));
		// With the build file present, getBuildName gives its contents rather than the passed
		// full.
		assertEquals("demobuynow", Layout.getBuildName("full"));
	}
}
