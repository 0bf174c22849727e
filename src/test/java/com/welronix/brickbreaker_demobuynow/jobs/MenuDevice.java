package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.SoundPromptView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.device.Device;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** The menu screens' tests: views found in the node tree by what they are, tapped at their screen rect. */
abstract class MenuDevice extends Device {
	/** The cheats are statics that outlive a test: none is left for the next one, as in a new process. */
	@After
	public void resetCheats() {
		CheatCodes.disableAllCheats();
		if (app != null)
			CheatCodes.setCheatConsoleEnabled(false);
	}

	/** Starts the phone and waits for the main menu; answers the first start's sound prompt with Off. */
	protected void startAtMainMenu() throws Exception {
		start(PHONE);
		assertTrue(waitFor(() -> shown(MainMenuView.class) != null, 60));
		if (shown(SoundPromptView.class) != null) {
			tap(control(SoundPromptView.class, 0));
			assertTrue(waitFor(() -> shown(SoundPromptView.class) == null, 10));
		}
	}

	/** The first visible view under the current scene and the overlay, depth first, that the test accepts; null if none. */
	protected View shown(final Predicate<View> test) {
		try {
			return onMain(() -> {
				View v = find(Director.getCurrentScene(), test);
				return v != null ? v : find(overlay(), test);
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected View shown(Class c) {
		return shown(c::isInstance);
	}

	/** A button with that tag inside a view of the class in. */
	protected View control(Class in, int tag) {
		return shown(tagged(in, tag));
	}

	protected static Predicate<View> tagged(final Class in, final int tag) {
		return v -> v instanceof Button && ((Button) v).tag == tag && inside(v, in);
	}

	/** A button with that title. */
	protected View button(final String title) {
		return shown(v -> v instanceof Button && v.getChildrenNodes().size() > 1 && v.getChildAt(1) instanceof Label && title.equals(((Label) v.getChildAt(1)).getText()));
	}

	/** A button of the layout style at that dot path (the engine keeps a button's style private). */
	protected static Predicate<View> styled(final String path) {
		final Object style = Layout.getDefaultProperties().getChildDictionary(path, true);
		return v -> {
			try {
				Field f = Button.class.getDeclaredField("style");
				f.setAccessible(true);
				return v instanceof Button && f.get(v) == style;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		};
	}

	protected static boolean inside(View v, Class in) {
		for (View s = v.getSuperView(); s != null; s = s.getSuperView())
			if (in.isInstance(s))
				return true;
		return false;
	}

	/** Every visible view of the class under the view (the current scene for null), depth first. */
	protected List<View> shownAll(final View in, final Class c) throws Exception {
		final List<View> all = new ArrayList<View>();
		onMain(() -> find(in != null ? in : Director.getCurrentScene(), v -> c.isInstance(v) && !all.add(v)));
		return all;
	}

	/** The first visible view under v, depth first, that the test accepts (main thread). */
	protected static View find(View v, Predicate<View> test) {
		if (v == null || !v.isVisible())
			return null;
		if (test.test(v))
			return v;
		List children = v.getChildrenNodes();
		for (int i = 0; i < children.size(); i++) {
			Node n = (Node) children.get(i);
			View found = n instanceof View ? find((View) n, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of the labels under the node, in tree order (main thread). */
	protected static List<String> labels(Node n) {
		List<String> texts = new ArrayList<String>();
		if (n instanceof Label)
			texts.add(((Label) n).getText());
		for (Object child : n.getChildrenNodes())
			texts.addAll(labels((Node) child));
		return texts;
	}

	/** The texts of the labels under the view, in tree order. */
	protected List<String> texts(final View v) {
		try {
			return onMain(() -> labels(v));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether a node of the class is in the tree under the node (main thread). */
	protected static boolean contains(Node node, Class c) {
		if (c.isInstance(node))
			return true;
		List children = node.getChildrenNodes();
		for (int i = 0; i < children.size(); i++)
			if (contains((Node) children.get(i), c))
				return true;
		return false;
	}

	/** The view's rect on the screen. */
	protected Rect screenRect(final View v) throws Exception {
		return onMain(() -> View.convertRect(v.getSuperView(), null, v.getRect(), new Rect.Float(0, 0, 0, 0)));
	}

	/** Taps the middle of the view's screen rect. */
	protected void tap(View v) throws Exception {
		assertNotNull(v);
		Rect r = screenRect(v);
		tap(r.getXf() + r.getWidthf() / 2, r.getYf() + r.getHeightf() / 2);
	}

	/** Drags the scroll view holding v until v is wholly inside it; returns v. */
	protected View scrollTo(final View v) throws Exception {
		View s = onMain(() -> {
			View p = v.getSuperView();
			while (!(p instanceof ScrollView))
				p = p.getSuperView();
			return p;
		});
		Rect area = screenRect(s);
		for (int i = 0; i < 20; i++) {
			Rect r = screenRect(v);
			if (r.getYf() >= area.getYf() && r.getYf() + r.getHeightf() <= area.getYf() + area.getHeightf())
				return v;
			float x = area.getXf() + area.getWidthf() / 2, y = area.getYf() + area.getHeightf() / 2, d = area.getHeightf() / 3;
			if (r.getYf() < area.getYf())
				d = -d;
			drag(x, y + d / 2, x, y - d / 2);
			pass(0.1);
		}
		throw new AssertionError("could not scroll to " + v);
	}

	/** Waits until a view the test accepts is shown, on the screen and at rest, in a scene taking input, and returns it. */
	protected View waitShown(final Predicate<View> test) throws Exception {
		final View[] v = new View[1];
		final Rect[] last = new Rect[1];
		assertTrue(waitFor(() -> {
			Rect was = last[0];
			if ((v[0] = shown(test)) == null)
				return false;
			Rect r = last[0] = onScreen(v[0]);
			return r != null && was != null && was.getXf() == r.getXf() && was.getYf() == r.getYf();
		}, 20));
		return v[0];
	}

	/** The view's screen rect when it is in a scene taking input and reaches into the screen; else null. */
	private Rect onScreen(View v) {
		try {
			Rect r = screenRect(v);
			return v.getScene() != null && v.getScene().isInteractionEnabled() && r.doesIntersect(0, 0, Director.screenSize.width, Director.screenSize.height) ? r : null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected View waitShown(Class c) throws Exception {
		return waitShown(c::isInstance);
	}

	/** Before the start: a preference as the game stores it. */
	protected static void preset(String key, int value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putInt(key, value).commit();
	}

	protected static void preset(String key, boolean value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putBoolean(key, value).commit();
	}

	protected static void preset(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString(key, value).commit();
	}

	/** Starts the level in a new game, as its level button does (main thread); returns the game's scene. */
	protected GameScene startLevel(LevelSet set, int level) {
		Game game = new Game(set);
		game.gotoLevel(level);
		app.setCurrentGame(game);
		app.setCurrentGameScene(new GameScene(game));
		app.gotoGameScene(Point.makePoint(240, 160));
		return app.getCurrentGameScene();
	}

	protected static Preferences prefs() {
		return Preferences.getSharedPreferences();
	}
}
