/*
 * Under Robolectric, resolves resources by name and checks that the ids equal the generated R
 * constants for the main layout and three view ids, then reads the raw build resource and expects
 * demobuynow.
 */
package com.welronix.brickbreaker_demobuynow;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources packaged by aapt keep R.java's ids, so the first commit's R class stays valid. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void layoutAndIdsResolveWithRJavaValues() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = "com.welronix.brickbreaker_demobuynow";
		assertEquals(R.layout.main, res.getIdentifier("main", "layout", pkg));
		assertEquals(R.id.relative_layout, res.getIdentifier("relative_layout", "id", pkg));
		assertEquals(R.id.glview, res.getIdentifier("glview", "id", pkg));
		assertEquals(R.id.adwhirl_layout, res.getIdentifier("adwhirl_layout", "id", pkg));
		// getIdentifier returns 0 for an unknown name, and opening resource 0 throws, so a missing
		// build file fails here.
		InputStream in = res.openRawResource(res.getIdentifier("build", "raw", pkg));
		// Trimming drops a trailing newline or spaces from the file.
		assertEquals("demobuynow", new String(in.readAllBytes(), "UTF-8").trim());
	}
}
