/*
 * Presents a zoomed help screen with a fixed background texture, an existing menu view, a shadow
 * strip at the top edge and a flipped copy at the bottom edge, plus a button that pops the scene.
 * When the scene is about to disappear, it hands the menu view back to the non-zoomed information
 * view and animates it from its current rect to the rect given to the constructor.
 */
package com.welronix.brickbreaker_demobuynow.scene;

import com.welronix.brickbreaker_demobuynow.menu.HelpMenuViewResizeAction;
import com.welronix.brickbreaker_demobuynow.menu.InformationView;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.util.Point;

public class HelpScene extends Scene
{
	private InformationView originalView;
	private MenuView menuView;
	private int restoreX;
	private int restoreY;
	private int restoreW;
	private int restoreH;
	private View topShadowView, bottomShadowView;
	private Button zoomOutButton;
	
	public HelpScene(MenuView view, int menuZoomOutX, int menuZoomOutY, int menuZoomOutW, int menuZoomOutH, InformationView nonZoomedView)
	{
		Image helpImage = Image.getImage("info_screen_zoom.png");
		texture = (Texture2D) helpImage.getNativeObject();
		// The background comes from the texture, so clearBits 0 asks for no buffer clear first.
		clearBits = 0;
		originalView = nonZoomedView;
		menuView = view;
		this.restoreX = menuZoomOutX;
		this.restoreY = menuZoomOutY;
		this.restoreW = menuZoomOutW;
		this.restoreH = menuZoomOutH;

		addChild(view);
		
		Texture2D shadow = (Texture2D) Image.getImage("info_screen_zoomshadow.ctx").getNativeObject();
        
		topShadowView = new View();
		int shadowHeight = shadow.getHeight();
		topShadowView.setSize(Director.screenSize.width, shadowHeight);
		topShadowView.texture = shadow;
		addChild(topShadowView);
		topShadowView.setInteractionEnabled(false);
        
		bottomShadowView = new View();
		bottomShadowView.setSize(Director.screenSize.width, shadowHeight);
		bottomShadowView.setPosition(0, Director.screenSize.height - shadowHeight);
		bottomShadowView.setAnchorPoint(0.5f, 0.5f);
		// Rotating by pi about the centred anchor flips the same shadow texture for the bottom
		// edge.
		bottomShadowView.setRotation((float) Math.PI);
		bottomShadowView.texture = shadow;
		addChild(bottomShadowView);
		bottomShadowView.setInteractionEnabled(false);
		
		zoomOutButton = new Button("InformationView.zoomOutButton", false);
		addChild(zoomOutButton);
		Point zoomOutOffset = Layout.getDefaultProperties().getDictionary("InformationView").getPoint("zoomOutButtonOffset");
		// The button is right-aligned to the screen edge, then shifted by the layout's
		// zoomOutButtonOffset.
		zoomOutButton.setPosition(Director.screenSize.width - zoomOutButton.getWidth() + zoomOutOffset.getX(), zoomOutOffset.getY());
		zoomOutButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked (Button button)
			{
				zoomOutClicked();
			}
		});
	}

	private void zoomOutClicked ()
	{
		Director.popScene();
	}

	@Override
	public void sceneWillAppear(boolean animated)
	{
	}

	@Override
	public void sceneWillDisappear(boolean animated)
	{
		// restoreMenuView runs first; the two subtractions then turn the menu view's position into
		// one relative to its superview's origin.
		originalView.restoreMenuView();
		
		int newX = menuView.getX() - menuView.getSuperView().getX();
		int newY = menuView.getY() - menuView.getSuperView().getY();
		menuView.setPosition(newX, newY);
		
		int newWidth = menuView.getWidth();
		int newHeight = menuView.getHeight();

		// Each row pairs a start value with its target, in the order x, y, width, height, animated
		// over a duration of 0.5.
		menuView.addAction(new HelpMenuViewResizeAction (0.5f, menuView, new float[][]{
				{newX, restoreX},
				{newY, restoreY},
				{newWidth, restoreW},
				{newHeight, restoreH},
		}));
	}

}
