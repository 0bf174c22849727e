/*
 * Shows a game's room in 3D and reacts to its events. The constructor makes this view the paddle's
 * targeting view, builds a GameRoom3D with the level theme's brick atlas and a CameraController,
 * and registers as a Game listener. Each frame, the camera advances after the view itself. A
 * resize makes the camera recompute its extremes, and bonus and level-complete events are passed
 * on to the 3D room.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Bonus;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.object3d.GameRoom3D;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.ui.View3D;

public class RoomView extends View3D implements Game.Listener
{
	private GameRoom3D room3D;
	private Game game;
	private CameraController cameraController;

	public RoomView(Game game,GameScene scene)
	{
		game.getRoom().getPaddle().setTargetingView(this);
		setFieldOfViewAngle(60);
		this.game=game;
		room3D=new GameRoom3D(game.getRoom());
		room3D.setBrickAtlas(game.getLevel().getTheme().getBrickAtlas());
		addChild(room3D);
		setLightLocation(1,1,1,true);
		cameraController=new CameraController(this,game,scene.getActionRunner());
		game.addListener(this);
	}

	@Override
	public void update(float dt)
	{
		super.update(dt);
		cameraController.update(dt);
	}

	public void ballPassedPaddle(Ball b, boolean lastBall) {
	}

	public void bonusEarned(Bonus bonus,float x,float y,float z) {
		// Shows the bonus name, with "+value" on a second line, at the given 3D point.
		room3D.displayText(bonus.getName()+"\n+"+bonus.getValue(), x, y, z);
	}

	public void gameOver() {
	}

	public GameRoom3D getRoom3D()
	{
		return room3D;
	}

	public void levelCompleted() {
		// Unregisters once the level ends, so no later game events reach this view.
		room3D.addSafetyWall();
		game.removeListener(this);
	}

	@Override
	public void setSize(int width,int height)
	{
		super.setSize(width, height);
		cameraController.recomputeExtremes();
	}

	public CameraController getCameraController()
	{
		return cameraController;
	}

	public void updatePreferences()
	{
		room3D.updatePreferences();
	}

}
