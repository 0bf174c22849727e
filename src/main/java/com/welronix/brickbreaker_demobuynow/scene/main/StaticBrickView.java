/*
 * Shows the front menu background image as an overlay sized to that image, with transparent insets
 * and a y position read from the MainScene layout dictionary.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.brickbreaker_demobuynow.views.OverlayDisplayer;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Texture2D;

public class StaticBrickView extends OverlayDisplayer {
	public StaticBrickView() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("MainScene", true);
		setTransparentInsets(dict.getInsets("blocksTransparentInsets"));

		texture = (Texture2D) Image.getImage("menu_background_front.ctx").getNativeObject();
		setSize(texture.getWidth(), texture.getHeight());

		// Uses titleBarHeight as the y position when staticBricksY is not configured.
		int yPos = dict.getInt("staticBricksY", dict.getInt("titleBarHeight"));
		setY(yPos);
	}
}
