/*
 * Builds the help page describing the brick types. Each section adds a preview with a title and
 * description, then fills the preview with a textured box made of three rectangles or with a
 * spinning key model. One constructor adds all seven sections in constant order. The other adds a
 * single section, moves the first child to the top and sizes the page tightly.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.system.Image;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View3D;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.RotationAxis3DAction;
import com.welronix.ui.objects.Group3D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.Rectangle;

public class Bricks extends HelpContentView {
	/**
	 * These values are both section ids and the order of the full page. SECTION_COUNT must stay
	 * one more than the highest of them.
	 */
	public static final int NORMAL = 0;
	public static final int STRONG = 1;
	public static final int INDESTRUCTIBLE = 2;
	public static final int EXPLODING = 3;
	public static final int SWITCH = 4;
	public static final int TREASURE = 5;
	public static final int KEY = 6;
	private static final int SECTION_COUNT = 7;

	public Bricks(int width) {
		super(width);
		for (int i = 0; i < SECTION_COUNT; i++) {
			addSection(i);
		}
		sizeToFit();
	}

	/**
	 * Builds a page with one section. The first child added is moved to y 0 so no space is left
	 * above it.
	 */
	public Bricks(int width, int section) {
		super(width);
		addSection(section);
		getChildAt(0).setY(0);
		sizeToFitTight();
	}

	private void addSection(int brickType) {
		// A value outside 0 to 6 matches no case and adds nothing.
		switch (brickType) {
		case NORMAL:
			addBrickGroup("brick_construct_normal2.png", "brick_construct_normal.png", "brick_construct_normal.png", Strings.getString("HelpBricksNormalTitle"), Strings.getString("HelpBricksNormalDescription"));
			break;
		case STRONG:
			addBrickGroup("brick_construct_strong.png", "brick_construct_strong.png", "brick_construct_strong.png", Strings.getString("HelpBricksStrongTitle"), Strings.getString("HelpBricksStrongDescription"));
			break;
		case INDESTRUCTIBLE:
			addBrickGroup("brick_extra_indestructible.png", "brick_extra_indestructible.png", "brick_extra_indestructible.png", Strings.getString("HelpBricksIndestructibleTitle"), Strings.getString("HelpBricksIndestructibleDescription"));
			break;
		case EXPLODING:
			addBrickGroup("brick_extra_tnt.png", "brick_extra_tnt_sides.png", "brick_extra_tnt_sides.png", Strings.getString("HelpBricksExplodingTitle"), Strings.getString("HelpBricksExplodingDescription"));
			break;
		case SWITCH:
			addBrickGroup("brick_construct_switch_red.png", "brick_construct_normal.png", "brick_construct_normal.png", Strings.getString("HelpBricksSwitchTitle"), Strings.getString("HelpBricksSwitchDescription"));
			break;
		case TREASURE:
			addBrickGroup("brick_extra_treasure.png", "brick_extra_treasure_sides.png", "brick_extra_treasure_sides.png", Strings.getString("HelpBricksTreasureTitle"), Strings.getString("HelpBricksTreasureDescription"));
			break;
		case KEY:
			View3D view = addPreviewWithText(Strings.getString("HelpBricksKeyTitle"), Strings.getString("HelpBricksKeyDescription"));
			addKey(view);
			break;
		}
	}

	private void addBrickGroup(String frontImage, String sideImage, String topImage, String title, String description) {
		View3D view = addPreviewWithText(title, description);
		addBrick(view, frontImage, sideImage, topImage);
	}

	private void addBrick(View3D view, String frontImage, String sideImage, String topImage) {
		// Only the top, left side and front are built. They are sized and placed for a brick two
		// units wide and one unit tall and deep, showing the faces the tilted view sees.
		Rectangle top = new Rectangle(1, 1, true);
		top.setScaleX(2);
		top.texture = (Texture2D) Image.getImage(topImage).getNativeObject();
		top.setY(.5f);
		top.rotateParentX((float) Math.PI/2);

		Rectangle side = new Rectangle(1, 1, true);
		side.texture = (Texture2D) Image.getImage(sideImage).getNativeObject();
		side.rotateParentY((float) Math.PI/2);
		side.setX(-1);

		Rectangle front = new Rectangle(1, 1);
		front.texture = (Texture2D) Image.getImage(frontImage).getNativeObject();
		front.setScaleX(2);
		front.setZ(.5f);
		
		Group3D group = new Group3D();
		group.addChild(top);
		group.addChild(side);
		group.addChild(front);
		// The group is moved 3 units back, then turned 45 degrees about Y and 30 degrees about X,
		// so top, left side and front are all visible.
		group.setPosition(.1f, .2f, -3);
		group.rotateParentY((float)(Math.PI/4));
		group.rotateParentX((float)(Math.PI/6));
		view.addChild(group);
	}

	private void addKey(View3D view) {
		Model key = Model.getModelNamed("key.cmdl");
		key.setPosition(0, 0, -3);
		key.texture = (Texture2D) Image.getImage("key.ctx").getNativeObject();
		// A full turn of 2π every 2 s, repeated forever.
		key.addAction(new RepeatForeverAction(new RotationAxis3DAction(2, key, (float) Math.PI*2, 1, false)));
		view.addChild(key);
	}
}
