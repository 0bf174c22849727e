/*
 * Builds one button per level set, each tagged with its index; a click pushes a fresh LevelMenu
 * onto the same MenuView, whose buttons hand the chosen level to the scene.
 */
package com.welronix.brickbreaker_demobuynow.editor.menu;

import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.scene.LevelEditorScene;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;

/**
 * Lists the zones; picking one lists its levels, and picking a level loads it for editing into
 * the editor scene and closes the menu.
 */
public class LoadZoneSelectMenu extends Menu
{
	public LoadZoneSelectMenu(final MenuView parent, final LevelEditorScene scene)
	{
		super(parent);
		// One listener serves every zone button and finds its level set by the button's tag, so
		// each tag must equal the index used to label it.
		Button.Listener zoneListener = new Button.Listener() {
			public void buttonClicked(Button b) {
				parent.pushMenu(new LevelMenu(parent, scene, LevelSet.getLevelSetAtIndex(b.tag)), true);
			}
		};
		int count = LevelSet.getLevelSetCount();
		for (int i = 0; i < count; i++)
		{
			Button zone = addButton(LevelSet.getLevelSetAtIndex(i).getName());
			zone.tag = i;
			zone.addListener(zoneListener);
		}
	}

	private static class LevelMenu extends Menu
	{
		public LevelMenu(final MenuView parent, final LevelEditorScene scene, final LevelSet zone)
		{
			super(parent);
			Button.Listener levelListener = new Button.Listener() {
				public void buttonClicked(Button b) {
					scene.setLevel(zone.getLevel(b.tag, true));
					// Hides the whole menu view, not just this level list.
					parent.visible = false;
				}
			};
			int count = zone.getLevelCount();
			for (int i = 0; i < count; i++)
			{
				// Labels count from 1 while tags keep the zero-based index: "Level 1" carries tag
				// 0.
				Button level = addButton("Level " + (i + 1));
				level.tag = i;
				level.addListener(levelListener);
			}
		}
	}
}
