/*
 * Builds the help page for paddle power-ups: an intro paragraph followed by six sections, each
 * with a 3D paddle preview. Every preview builder saves and restores nextY around makePreviewView,
 * so creating a preview does not move the layout cursor. The large-paddle and laser previews loop
 * through action sequences, while the others show a static paddle of the given type. FakePaddle
 * lets a Paddle3D be placed and animated as an ordinary scene object.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.LaserBeam;
import com.welronix.brickbreaker_demobuynow.game.LaserBeamGroup;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.object3d.BrickDebris3D;
import com.welronix.brickbreaker_demobuynow.object3d.LaserBeam3D;
import com.welronix.brickbreaker_demobuynow.object3d.Paddle3D;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.Scale3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Rectangle;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class PaddlePowerUps extends PowerUpContentView
{
	public PaddlePowerUps(int width)
	{
		super(width);
		
		addTextArea(Strings.getString("HelpPowerUpsPaddleOverview"));
		
		addLocalizedPowerUp("PaddleLarge", 1, makeLargePaddleAnimation());
		addLocalizedPowerUp("PaddleLaser", 2, makeLaserPaddleAnimation());
		addLocalizedPowerUp("PaddleShotgun", 3, makeGenericPaddlePreview(3));
		addLocalizedPowerUp("PaddleMissile", 4, makeMissilePreview());
		// The catch description is chosen at runtime from the trackball check, so this section
		// passes explicit strings to addPowerUp instead of a localized key.
		addPowerUp(Strings.getString("HelpPaddleCatchTitle"),
				Strings.getString(BrickBreakerApplication.shouldShowTrackballTutorials() 
										 ? "HelpPaddleCatchTrackballDescription" : "HelpPaddleCatchTouchscreenDescription"),
				5, makeGenericPaddlePreview(5));
		addLocalizedPowerUp("PaddleReverse", 6, makeGenericPaddlePreview(6));
		sizeToFit();
	}

	private View makeLargePaddleAnimation()
	{
		int savedY = nextY;
		View3D previewView = makePreviewView();
		nextY = savedY;

		final FakePaddle paddle = new FakePaddle();
		paddle.setPosition(0, 0, -8.5f);
		// Waits 0.5, scales the paddle from 1 to 1.5, holds for 2, then scales back to 1 with a
		// zero-duration action, so the shrink is instant.
		paddle.addAction(new RepeatForeverAction(new SequenceAction(new Action[]{
				new WaitAction(0.5f),
				new Scale3DAction(1, paddle, 1, 1.5f),
				new WaitAction(2),
				new Scale3DAction(0, paddle, 1.5f, 1)
		})));
		previewView.addChild(paddle);

		return previewView;
	}
	
	private View makeLaserPaddleAnimation()
	{
		int savedY = nextY;
		final View3D previewView = makePreviewView(false, true);
		previewView.removeStateChangeNamed(3);
		nextY = savedY;

		final Rectangle brickFace = new Rectangle(1, 1);
		brickFace.setScale(8, 4, 1);
		brickFace.setPosition(0, 0, -20);
		brickFace.texture = (Texture2D) Image.getImage("brick_construct_normal.png").getNativeObject();
		previewView.addChild(brickFace);

		// The beam group and paddle are created with null arguments only to feed LaserBeam3D. Each
		// beam's emitter is shifted by -5.5 in z to match the paddle's depth, and its hit point is
		// on the brick face at z -20, facing +z.
		final LaserBeamGroup dummyLaser = new LaserBeamGroup(null, null);
		Paddle dummyPaddle = new Paddle(null);
		dummyPaddle.currentState.position.z = 0;
		LaserBeam[] beams = dummyLaser.beams;
		for (int i = 0; i < beams.length; i++)
		{
			beams[i].setEmitterPoint(Paddle.laserPositions[i].x, Paddle.laserPositions[i].y, Paddle.laserPositions[i].z - 5.5f);
			beams[i].setHitPoint(0, 0, -20);
			beams[i].setHitNormal(0, 0, 1);
		}

		final LaserBeam3D laser3D = new LaserBeam3D(dummyLaser, dummyPaddle);

		final FakePaddle paddle = new FakePaddle();
		paddle.rendered.changePaddleType(2);
		paddle.setPosition(0, 0, -5.5f);
		previewView.addChild(paddle);
		
		Vector fileNames = new Vector();
		fileNames.addElement("brick_construct_broken.png");
		final TextureAtlas brickAtlas = new TextureAtlas(fileNames, 4);
		final AtlasObjectGroup brickFragmentsGroup = new AtlasObjectGroup(brickAtlas, 8961);

		// Each step is 0.75 apart: the laser appears, the brick shows its broken texture, the
		// laser and brick give way to debris at z -22, and then the intact brick returns.
		previewView.addAction(new RepeatForeverAction(new SequenceAction(new Action[] {
			new WaitAction(.75f),
			new CallFunctionAction(new Runnable() {
				public void run() {
					previewView.addChild(laser3D);
					// Moves the paddle after the newly added laser in the child order, so the
					// paddle is drawn last.
					previewView.bringChildToFront(paddle);
				}
			}),
			new WaitAction(.75f),
			new CallFunctionAction(new Runnable() {
				public void run() {
					brickFace.texture = (Texture2D) Image.getImage("brick_construct_broken.png").getNativeObject();
				}
			}),
			new WaitAction(.75f),
			new CallFunctionAction(new Runnable() {
				public void run() {
					laser3D.removeFromParent();
					brickFace.removeFromParent();
					previewView.addChild(brickFragmentsGroup);
					
					for (int i=0; i<BrickDebris3D.DEBRIS_TYPES; i++) {
						// Creates one debris piece for each debris type inside the shared fragment
						// group.
						new BrickDebris3D(i, brickFragmentsGroup, "brick_construct_broken.png", 0, 0, -22, 8, 4, 4);
					}
				}
			}),
			new WaitAction(.75f),
			new CallFunctionAction(new Runnable() {
				public void run() {
					previewView.addChild(brickFace);
					brickFace.texture = (Texture2D) Image.getImage("brick_construct_normal.png").getNativeObject();
					// Re-adding the brick puts it after the paddle, so the paddle is brought
					// forward again.
					previewView.bringChildToFront(paddle);
				}
			})
	})));

		return previewView;
	}

	private View makeGenericPaddlePreview(int type)
	{
		return makeGenericPaddlePreview(type, -5.5f);
	}

	private View makeGenericPaddlePreview(int type, float distance)
	{
		int savedY = nextY;
		View3D previewView = makePreviewView(false, true);
		nextY = savedY;

		FakePaddle paddle = new FakePaddle();
		paddle.rendered.changePaddleType(type);
		paddle.setPosition(0, 0, distance);
		previewView.addChild(paddle);

		return previewView;
	}
	
	private View makeMissilePreview() {
		View view = makeGenericPaddlePreview(4);
		// Widens the preview by a factor of 8.5/5.5; for example, 100 becomes about 154.5.
		view.setWidth(view.getWidth()*8.5f/5.5f);
		
		return view;
	}


	/**
	 * Adapts a Paddle3D to Object3D. The wrapper's position, scale and actions then apply to the
	 * paddle, which is drawn by delegating doRender.
	 */
	private static class FakePaddle extends Object3D
	{
		Paddle3D rendered = new Paddle3D(null, null);

		public void doRender(GL10 gl)
		{
			rendered.render(gl);
		}
	}
}
