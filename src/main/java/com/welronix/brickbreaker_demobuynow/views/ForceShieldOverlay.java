/*
 * Draws a screen-covering force-field image over the game area while it is registered as a
 * SafetyNetWall's listener. Each update reads the wall's age and makes the overlay blink once the
 * age passes 27. When the wall reports a hit, a flash object is added to the 3D room at the impact
 * point. When the wall reports destruction, the overlay unsubscribes and removes itself.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.SafetyNetWall;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.object3d.GameRoom3D;
import com.welronix.brickbreaker_demobuynow.object3d.SafetyNetFlash;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.node.ExpandingImageView;

public class ForceShieldOverlay extends View implements SafetyNetWall.Listener {

	private ExpandingImageView overlay = new ExpandingImageView();
	private SafetyNetWall safetyWall;
	private boolean fullOpacity;
	private GameScene scene;
	
	public ForceShieldOverlay(GameScene scene) {
		addChild(overlay);
		overlay.setImage(Image.getImage("force_field_9pt.ctx"));
		overlay.setFillMode(2);
		this.scene = scene;
		interactionEnabled = false;
		setupNode();
	}
	
	public void setSafetyNetWall(SafetyNetWall safetyNetWall) {
		// Only a different wall triggers a swap. The old wall loses this listener, a non-null new
		// wall gains it, and the blink restarts at full opacity.
		if (safetyWall != safetyNetWall) {
			if (safetyWall != null) {
				safetyWall.removeListener(this);
			}
			safetyWall = safetyNetWall;
			if (safetyNetWall != null) {
				safetyWall.addListener(this);
			}
			fullOpacity = true;
		}
	}
	
	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("game.ForceShieldOverlay", false);
		overlay.setStaticEdgeInsets(dict.getInsets("expandInsets"));
		
		// The height excludes the scene's status bar, which must therefore exist when this is
		// constructed.
		overlay.setSize(Director.screenSize.width, Director.screenSize.height - scene.getStatusBar().getHeight());

	}

	public boolean needsUpdates() {
		return true;
	}
	
	public void update(float dT) {
		// blink once the shield is about to expire
		if (safetyWall.getAge() > 27.0f) {
			// Flipping on every update alternates the opacity between 1 and .35 on each frame.
			fullOpacity = !fullOpacity;
		} else {
			fullOpacity = true;
		}
		setOpacity(fullOpacity ? 1.0f : .35f);
	}

	public void destroyed(SafetyNetWall wall) {
		// Clears the field and detaches from the wall before leaving the view tree.
		safetyWall = null;
		wall.removeListener(this);
		removeFromParent();
	}

	public void hit(SafetyNetWall wall, Ball ball, Vector3D position) {
		GameRoom3D room3D = scene.getRoomView().getRoom3D();
		// The flash uses only the x and y of the hit position.
		room3D.getBlendedThings().addChild(new SafetyNetFlash(position.x, position.y));
	}

}
