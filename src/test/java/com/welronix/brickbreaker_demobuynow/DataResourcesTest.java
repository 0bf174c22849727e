/*
 * Starts the application under Robolectric, then collects file names from the default layout
 * properties and resources, a fixed font name, nine broken-brick models and every quoted file name
 * in the main Java sources, and opens each one through ResourceLoader. Property lists are walked
 * recursively, atlases name further files line by line, and level identifiers become file names
 * through data.filemap. Names that fail to open are gathered in missing, and the test fails if any
 * were gathered or if no more than 200 distinct names were checked.
 */
package com.welronix.brickbreaker_demobuynow;

import static org.junit.Assert.assertTrue;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.PropertyList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every file that the layout, the level sets, levels and themes they lead to, particles.atlas and
 * the code's own string literals name opens through ResourceLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class DataResourcesTest {
	/**
	 * The quotes are part of the pattern, so it finds string literals in source; walk adds quotes
	 * around a value to reuse it.
	 */
	private static final Pattern FILE = Pattern.compile("\"([A-Za-z0-9_.-]+\\.(ctx|png|jpg|cmdl|ogg|wav|m4v|txt|atlas|plist))\"");
	/** Names that only dead code or comments use. */
	private static final List DEAD = Arrays.asList("brick_water_good.png bounce.ogg laser_get.ogg level_end.ogg".split(" "));
	/**
	 * Each name is opened at most once, which also stops property lists that lead back to one
	 * another from recursing forever.
	 */
	private final HashSet checked = new HashSet();
	private final List missing = new ArrayList();

	@Test
	public void everyNamedFileResolves() throws IOException {
		Robolectric.buildActivity(ConcreteApplication.class).create();
		walk(Layout.getDefaultProperties());
		walk(Layout.getDefaultResources());
		check("berlin_sans_fb_demi_redgrad");
		// Checks broken_brick_0.cmdl through broken_brick_8.cmdl.
		for (int i = 0; i < 9; i++)
			check("broken_brick_" + i + ".cmdl");
		try (Stream<Path> sources = Files.walk(Paths.get("src/main/java"))) {
			for (Object path : sources.toArray()) {
				// Paths that are not Java files, directories included, are matched against an
				// empty string and yield nothing.
				Matcher m = FILE.matcher(path.toString().endsWith(".java") ? new String(Files.readAllBytes((Path) path), "UTF-8") : "");
				while (m.find())
					if (!DEAD.contains(m.group(1)))
						check(m.group(1));
			}
		}
		assertTrue("missing: " + missing, missing.isEmpty());
		// Guards against a walk that silently reached almost nothing, which would leave missing
		// empty too.
		assertTrue(checked.size() > 200);
	}

	/** Opens the file; a property list is walked and an atlas's images are checked too. */
	private void check(String name) throws IOException {
		// A null name comes from an absent filemap entry, already recorded in missing by walk.
		if (name == null || !checked.add(name))
			return;
		InputStream in = ResourceLoader.getInstance().loadResource(name);
		if (in == null) {
			missing.add(name);
		} else if (name.endsWith(".plist")) {
			walk(new PropertyList(in).getRootObject());
		} else if (name.endsWith(".atlas")) {
			for (String line : new String(in.readAllBytes(), "UTF-8").split("\n"))
				if (line.trim().length() > 0)
					check(line.trim());
		}
	}

	/** Checks the file names in a layout, level set, level or theme; a level is found through data.filemap. */
	private void walk(Object value) throws IOException {
		if (value instanceof String) {
			// Only whole file names pass, e.g. "ball.png"; a string with a space or an unlisted
			// extension is ignored.
			if (FILE.matcher("\"" + value + "\"").matches())
				check((String) value);
		} else if (value instanceof Vector) {
			for (Object o : (Vector) value)
				walk(o);
		} else if (value instanceof Hashtable) {
			Hashtable dict = (Hashtable) value;
			// A dictionary with a size entry has its name checked as a file, as with the font name
			// above.
			if (dict.get("size") != null)
				check((String) dict.get("name"));
			// A copy, so appending bonusLevel leaves the dictionary's own levels vector untouched.
			Vector levels = dict.get("levels") instanceof Vector ? new Vector((Vector) dict.get("levels")) : new Vector();
			if (dict.get("bonusLevel") != null)
				levels.addElement(dict.get("bonusLevel"));
			for (Object level : levels) {
				// A level identifier such as 3 is looked up under the key 3.plist.
				String file = Layout.getDefaultResources().getChildDictionary("data.filemap", false).getString(level + ".plist");
				if (file == null)
					missing.add("data.filemap entry " + level + ".plist");
				check(file);
			}
			// Every value is walked afterwards, so dictionaries nested at any depth are covered.
			for (Enumeration e = dict.elements(); e.hasMoreElements();)
				walk(e.nextElement());
		}
	}
}
