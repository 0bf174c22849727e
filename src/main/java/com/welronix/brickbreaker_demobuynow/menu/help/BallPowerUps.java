/*
 * Builds the help page for ball power-ups: an overview paragraph, then one localized entry per
 * power-up, each with its own looping 3D preview. Each make…Animation method creates a preview
 * view, adds a BlendingSorter to it, and puts one or more balls in that view. NonUpdatingBall3D
 * wrappers are moved and scaled by actions, and their glow sprites follow them. The bomb, cannon,
 * gravity and crazy previews instead place a Ball3D built from a Ball model. Every preview builder
 * saves nextY before makePreviewView and restores it after, so building a preview leaves that
 * shared field as it was.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.object3d.Ball3D;
import com.welronix.brickbreaker_demobuynow.object3d.BallGlow;
import com.welronix.brickbreaker_demobuynow.object3d.BlendingSorter;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.brickbreaker_demobuynow.object3d.Sprite3D;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.Scale3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;

import javax.microedition.khronos.opengles.GL10;

public class BallPowerUps extends PowerUpContentView {
	/**
	 * Each row is an x, y, z position paired by index with SLOW_TIME_BALL_OPACITIES. The loop runs
	 * over the opacity array's length and indexes this one, so both arrays must keep the same
	 * length (five).
	 */
	private static final float[][] SLOW_TIME_BALL_POSITIONS = new float[][] {{-2, .5f, -10}, {2, .5f, -10}, {-1, .25f, -8}, {1, .25f, -8}, {0, -.5f, -6}};
	private static final float[] SLOW_TIME_BALL_OPACITIES = new float[] {.1f, 1f, .2f, .4f, .3f};
	
	public BallPowerUps(int width) {
		super(width);
		
		addTextArea(Strings.getString("HelpPowerUpsBallOverview"));
		
		// The animation argument is evaluated before addLocalizedPowerUp runs, so each preview is
		// built while nextY still holds the value this entry will use. That is why the builders
		// restore nextY. The number passed here is also the special type each ball gets.
		addLocalizedPowerUp("BallMulti", 10, makeMultiBallAnimation());
		addLocalizedPowerUp("BallSlowTime", 18, makeSlowTimeBallAnimation());
		addLocalizedPowerUp("BallSlow", 11, makeSlowBallAnimation());
		addLocalizedPowerUp("BallFast", 17, makeFastBallAnimation());
		addLocalizedPowerUp("BallBomb", 12, makeBombBallAnimation());
		addLocalizedPowerUp("BallCannon", 13, makeStandardBallAnimation(13));
		addLocalizedPowerUp("BallGravity", 14, makeStandardBallAnimation(14));
		addLocalizedPowerUp("BallGiant", 16, makeGiantBallAnimation());
		addLocalizedPowerUp("BallCrazy", 15, makeStandardBallAnimation(15));
		
		// Runs once, after every entry is added, so the page's size covers all of them.
		sizeToFit();
	}
		
	private View makeMultiBallAnimation() {
		// makePreviewView may move nextY, which the following addLocalizedPowerUp call reads, so
		// it is saved here and put back below.
		int savedY = nextY;
		final View3D previewView = makePreviewView();
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		final BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		
		// Only ball1 goes into the view now. ball2 and ball3 stay detached until the split, and
		// their strokes are taken back out of the sorter (makeNonUpdatingBall adds them) so no
		// glow shows before they appear.
		final NonUpdatingBall3D ball1 = makeNonUpdatingBall(sorter);
		ball1.setPosition(-7.5f, 0, -20);
		final NonUpdatingBall3D ball2 = makeNonUpdatingBall(sorter);
		final NonUpdatingBall3D ball3 = makeNonUpdatingBall(sorter);
		sorter.removeChild(ball2.stroke);
		sorter.removeChild(ball3.stroke);
		previewView.addChild(ball1);
		
		float angle = .5235987902f; // pi/6 radians = 30 degrees
		// With 30 degrees, dx is about 0.866 and dy is 0.5. ball2 therefore ends near x 6.5, y 0.4
		// + 3.75 = 4.15, and ball3 mirrors it below the axis.
		final float dx = (float) Math.cos(angle);
		final float dy = (float) Math.sin(angle);
		
		// Each Move3DAction takes per-axis start and end pairs for x, y and z. One cycle lasts 1
		// s: 0.5 s to the centre, the split, then 0.5 s fanning out. The first move puts ball1
		// back at -7.5 each time round.
		ball1.addAction(new RepeatForeverAction(new SequenceAction(
					// Move to center
					new Move3DAction(.5f, ball1, new float[][] {{-7.5f, 0}, {0, 0}, {-20, -20}}),
					// Then split into 3 balls
					new CallFunctionAction(new Runnable() {
						public void run() {
							previewView.addChild(ball2);
							previewView.addChild(ball3);
							sorter.addChild(ball2.stroke);
							sorter.addChild(ball3.stroke);
							// The strokes are placed at the split points right away. Otherwise
							// they would show for a frame at the previous cycle's end positions,
							// until update copies the balls' positions to them again.
							ball2.stroke.setPosition(0, .4f, -20);
							ball3.stroke.setPosition(0, -.4f, -20);
						}
					}),
					new CompositeAction(new Move3DAction[] {
						// Ball 1 moves right
						new Move3DAction(.5f, ball1, new float[][] {{0, 7.5f}, {0, 0}, {-20, -20}}),
						// Ball 2 up and to the right
						new Move3DAction(.5f, ball2, new float[][] {{0, 7.5f*dx}, {.4f, .4f + (7.5f*dy)}, {-20, -20}}),
						// Ball 3 down and to the right
						new Move3DAction(.5f, ball3, new float[][] {{0, (7.5f*dx)}, {-.4f, -.4f - (7.5f*dy)}, {-20, -20}})
					}),
					// Hide the extra balls once they hit the edge
					new CallFunctionAction(new Runnable() {
						public void run() {
							// Both the balls and their strokes are detached. The next cycle's
							// split can then add them again without duplicates.
							previewView.removeChild(ball2);
							previewView.removeChild(ball3);
							sorter.removeChild(ball2.stroke);
							sorter.removeChild(ball3.stroke);
						}
					}))));
		
		return previewView;
	}
	
	private View makeSlowTimeBallAnimation() {
		int savedY = nextY;
		View3D previewView = makePreviewView();
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		for (int i = 0; i < SLOW_TIME_BALL_OPACITIES.length; i++) {
			// Each ball gets special type 18, which is also what the constructor passes for this
			// entry, and a faded opacity from the table.
			NonUpdatingBall3D ball = makeNonUpdatingBall(sorter, 18, SLOW_TIME_BALL_OPACITIES[i]);
			previewView.addChild(ball);
			float[] where = SLOW_TIME_BALL_POSITIONS[i];
			ball.setPosition(where[0], where[1], where[2]);
			// These balls have no actions, so the stroke is placed directly. Update then keeps
			// copying the same position to it.
			ball.stroke.setPosition(where[0], where[1], where[2]);
		}
		return previewView;
	}
	
	private View makeSlowBallAnimation() {
		int savedY = nextY;
		View3D previewView = makePreviewView();
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		NonUpdatingBall3D ball = makeNonUpdatingBall(sorter);
		ball.setPosition(-7.5f, 0, -20);
		previewView.addChild(ball);
		ball.addAction(new RepeatForeverAction(new SequenceAction(
				new Move3DAction(2, ball, new float[][] {{-7.5f, 7.5f}, {0, 0}, {-20, -20}}),
				new Move3DAction(2, ball, new float[][] {{7.5f, -7.5f}, {0, 0}, {-20, -20}}))));
		return previewView;
	}
	
	private View makeFastBallAnimation() {
		int savedY = nextY;
		View3D previewView = makePreviewView();
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		NonUpdatingBall3D ball = makeNonUpdatingBall(sorter);
		ball.setPosition(-7.5f, 0, -20);
		previewView.addChild(ball);
		ball.addAction(new RepeatForeverAction(new SequenceAction(
				new Move3DAction(.5f, ball, new float[][] {{-7.5f, 7.5f}, {0, 0}, {-20, -20}}),
				new Move3DAction(.5f, ball, new float[][] {{7.5f, -7.5f}, {0, 0}, {-20, -20}}))));
		return previewView;
	}
	
	private View makeBombBallAnimation() {
		int savedY = nextY;
		View3D previewView = makePreviewView(false, true);
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		// Unlike the NonUpdatingBall3D previews, this one hands a Ball model with a set position
		// and velocity straight to Ball3D, and no action is attached.
		Ball b = new Ball();
		b.setSpecialType(12);
		b.currentState.position.z = -6;
		b.currentState.velocity.z = 11;
		Ball3D ball3d = new Ball3D(b, null, null, "ball_construction.ctx", sorter, null);
		previewView.addChild(ball3d);
		return previewView;
	}
	
	private View makeStandardBallAnimation(int powerup) {
		int savedY = nextY;
		View3D previewView = makePreviewView();
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		Ball b = new Ball();
		b.setSpecialType(powerup);
		
		Sprite3D stroke = new Sprite3D();
		float size = BallGlow.getStrokeSize(b);
		stroke.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
		stroke.setImageName("strokecircle.png");
		stroke.setSize(size, size);
		sorter.addChild(stroke);
		stroke.setPosition(0, 0, -6);
		
		b.currentState.velocity.z = 11;
		float[] colors = BallGlow.getBallColors(b);
		// The colour is multiplied by alpha before it is set. For example, colours (1, 0.5, 0,
		// 0.8) give red 204, green 102, blue 0 and alpha 204. Values above 127 become negative
		// bytes but keep the same low eight bits.
		byte red = (byte) (colors[0] * colors[3] * 255);
		byte green = (byte) (colors[1] * colors[3] * 255);
		byte blue = (byte) (colors[2] * colors[3] * 255);
		byte alpha = (byte) (colors[3] * 255);
		stroke.setColor(red, green, blue, alpha);
		b.currentState.position.z = -6;
		Ball3D ball3d = new Ball3D(b, null, null, "ball_construction.ctx", sorter, null);
		previewView.addChild(ball3d);
		return previewView;
	}
	
	private View makeGiantBallAnimation() {
		int savedY = nextY;
		View3D previewView = makePreviewView();
		previewView.removeStateChangeNamed(3);
		nextY = savedY;
		BlendingSorter sorter = new BlendingSorter();
		previewView.addChild(sorter);
		NonUpdatingBall3D ball = makeNonUpdatingBall(sorter);
		ball.setZ(-20);
		previewView.addChild(ball);
		// One cycle lasts 3 s: a zero-length scale step, a 0.5 s wait, a 1 s scale between 1 and
		// 4, then a 1.5 s hold. The scale set from the radius in makeNonUpdatingBall is replaced
		// once this runs.
		ball.addAction(new RepeatForeverAction(new SequenceAction(
				new Scale3DAction(0, ball, 4, 1),
				new WaitAction(.5f),
				new Scale3DAction(1, ball, 1, 4),
				new WaitAction(1.5f))));
		return previewView;
	}
	
	private NonUpdatingBall3D makeNonUpdatingBall(BlendingSorter sorter) {
		// Defaults to special type 0 at full opacity.
		return makeNonUpdatingBall(sorter, 0, 1);
	}
	
	private NonUpdatingBall3D makeNonUpdatingBall(BlendingSorter sorter, int powerup, float opacity) {
		Ball b = new Ball();
		b.setSpecialType(powerup);
		// The stroke is a glow sprite that lives in the sorter, not under the ball. Its size comes
		// from BallGlow for this ball's type.
		Sprite3D stroke = new Sprite3D();
		float size = BallGlow.getStrokeSize(b);
		stroke.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
		stroke.setImageName("strokecircle.png");
		stroke.setSize(size, size);
		sorter.addChild(stroke);
		stroke.setPosition(0, 0, -6);
		float[] colors = BallGlow.getBallColors(b);
		// The opacity scales all four channels. With opacity 0.1 and ball alpha 1, alpha is (byte)
		// 25.5, which is 25.
		byte red = (byte) (colors[0] * colors[3] * opacity * 255);
		byte green = (byte) (colors[1] * colors[3] * opacity * 255);
		byte blue = (byte) (colors[2] * colors[3] * opacity * 255);
		byte alpha = (byte) (colors[3] * opacity * 255);
		stroke.setColor(red, green, blue, alpha);
		// The stroke is handed in so the wrapper can keep it at its own position and scale on
		// every update.
		NonUpdatingBall3D ball = new NonUpdatingBall3D(b, null, null, "ball_construction.ctx", sorter, null, stroke);
		ball.setOpacity(opacity);
		// The wrapper's scale starts at the ball radius, and update multiplies strokeSize by that
		// scale so the glow grows with the ball.
		ball.setScale(b.getRadius());
		ball.setPosition(0, 0, -6);
		return ball;
	}
	
	/**
	 * A wrapper whose own position and scale are what actions change. It draws an inner Ball3D
	 * through doRender, and this class never calls that Ball3D's update.
	 */
	private static class NonUpdatingBall3D extends Object3D {
		Ball3D ball;
		private Sprite3D stroke;
		private float strokeSize;
		
		public NonUpdatingBall3D(Ball b, GameRoom room, Room3D room3d, String atlasName, BlendingSorter sorter, Object3D blendedThings, Sprite3D stroke) {
			ball = new Ball3D(b, room, room3d, atlasName, sorter, blendedThings);
			this.stroke = stroke;
			// The base glow size, captured once. Update multiplies it by the current scale rather
			// than reading the sprite's size, which would compound.
			strokeSize = BallGlow.getStrokeSize(b);
		}
		
		@Override
		public boolean needsUpdates() {
			return true;
		}
		
		@Override
		public void update(float dt) {
			super.update(dt);
			// The stroke is a child of the sorter, not of this object. It gets none of this
			// object's transform, so position and size are copied here each frame.
			stroke.setPosition(getX(), getY(), getZ());
			stroke.setSize(strokeSize * getScaleX(), strokeSize * getScaleY());
		}
		
		@Override
		public void doRender(GL10 gl) {
			ball.render(gl);
		}
	}
}
