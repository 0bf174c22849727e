/*
 * Builds the help page for the three remaining power-up sections. It can show all of them with the
 * normal bottom margin, or only one section laid out tight at the top. Each section goes through
 * addLocalizedPowerUp with a key suffix, a number and an optional preview view. Only the spike
 * ball section gets a preview: a looping 3D scene in which the ball shatters a force field.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.object3d.ForceField;
import com.welronix.brickbreaker_demobuynow.object3d.ShardMaker;
import com.welronix.system.Image;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.objects.Group3D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.Rectangle;

import java.util.Vector;

public class OtherPowerUps extends PowerUpContentView
{
	public static final int SECTION_EXTRA_LIFE = 0;
	public static final int SECTION_FORCE_SHIELD = 1;
	public static final int SECTION_SPIKE_BALL = 2;
	private static final int SECTION_COUNT = 3;

	public OtherPowerUps(int width)
	{
		super(width);

		for (int i = 0; i < SECTION_COUNT; i++)
			addSection(i);

		sizeToFit();
	}

	public OtherPowerUps(int width, int section)
	{
		super(width);

		addSection(section);
		// Moves the first child to y 0 so the lone section starts at the top rather than below
		// topMargin. sizeToFitTight then leaves out bottomMargin.
		getChildAt(0).setY(0);
		sizeToFitTight();
	}

	private void addSection(int section)
	{
		// Section numbers other than the three constants add nothing.
		switch (section)
		{
			case SECTION_EXTRA_LIFE:
				addLocalizedPowerUp("OtherExtraLife", 7, null);
				break;
			case SECTION_FORCE_SHIELD:
				addLocalizedPowerUp("OtherForceShield", 8, null);
				break;
			case SECTION_SPIKE_BALL:
				addLocalizedPowerUp("OtherSpikeBall", 9, makeSpikeBallAnimation());
				break;
		}
	}

	private View makeSpikeBallAnimation()
	{
		int savedY = nextY;
		View3D previewView = makePreviewView(false, true);
		// makePreviewView advances nextY, so restoring it keeps the preview from shifting the
		// section layout.
		nextY = savedY;

		Model spikeBall = Model.getModelNamed("spikeball.cmdl");
		spikeBall.texture = (Texture2D)Image.getImage("ball_spike.ctx").getNativeObject();

		Model paddle = Model.getModelNamed("paddle.cmdl");
		paddle.texture = (Texture2D)Image.getImage("paddle_plain.ctx").getNativeObject();

		// The ball starts 10 units behind the paddle and flies toward it.
		paddle.setZ(-5.5f);
		spikeBall.setZ(-15.5f);

		final Rectangle forceField = new Rectangle(1, 1);
		forceField.setOpacity(0.25f);
		forceField.texture = (Texture2D)Image.getImage("staticforcefield.ctx").getNativeObject();
		forceField.setScale(ForceField.FORCE_FIELD_WIDTH, ForceField.FORCE_FIELD_HEIGHT, 1);

		// The translucent field is drawn with blending on and the depth test off. The ball's own
		// group enables blending so that its later fade to 0 opacity blends with what is behind
		// it.
		final Group3D blendedThings = new Group3D(
			new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.BlendingChanger(true), new OpenGLState.DepthTestChanger(false) }));
		final Group3D blendedSpikeBall = new Group3D(new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.BlendingChanger(true) }));

		// Puts the field at the paddle's depth, so the ball hits it when it reaches z -5.5.
		blendedThings.setZ(-5.5f);

		blendedSpikeBall.addChild(spikeBall);
		blendedThings.addChild(forceField);

		previewView.addChild(paddle);
		previewView.addChild(blendedSpikeBall);
		previewView.addChild(blendedThings);

		// Each cycle moves the ball from z -15.5 to -5.5 over 2, then swaps the field for shards.
		// The ball then moves on to -0.5 over 1 while fading out over 0.5. Finally the ball is
		// removed, a wait of 2 follows, and the scene is rebuilt.
		previewView.addAction(new RepeatForeverAction(new SequenceAction(new Action[] {
			new Move3DAction(2, spikeBall, new float[][] { { 0, 0 }, { 0, 0 }, { -15.5f, -5.5f } }),
			new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					forceField.removeFromParent();
					ShardMaker maker = new ShardMaker();
					maker.setSize(ForceField.FORCE_FIELD_WIDTH, ForceField.FORCE_FIELD_HEIGHT);
					maker.setMinCrackSpacing(0.4f);
					maker.setMaxCrackSpacing(0.8f);
					maker.setSpeed(3f);
					maker.setTumbleSpeed(3f);
					float x = ForceField.FORCE_FIELD_WIDTH * 0.5f;
					float y = ForceField.FORCE_FIELD_HEIGHT * 0.5f;
					maker.setCenter(x, y);

					Vector shards = maker.shatter();

					ShardMaker.ShardDisplayer shardDisplayer = new ShardMaker.ShardDisplayer(shards);
					shardDisplayer.texture = (Texture2D)Image.getImage("staticforcefield.ctx").getNativeObject();
					// Offsets the shards by half the field size, which matches the center given to
					// setCenter.
					shardDisplayer.setPosition(-ForceField.FORCE_FIELD_WIDTH * 0.5f, -ForceField.FORCE_FIELD_HEIGHT * 0.5f, 0);
					blendedThings.addChild(shardDisplayer);
					// Each shard set removes itself after 2, so leftovers do not pile up across
					// cycles.
					shardDisplayer.addAction(new SequenceAction(new WaitAction(2), new CommonAction.RemoveFromParentAction(shardDisplayer)));
				}
			}),
			new CompositeAction(new Move3DAction(1, spikeBall, new float[][] { { 0, 0 }, { 0, 0 }, { -5.5f, -0.5f } }), new FadeToAction(0.5f,
				spikeBall, 0)),
			new CommonAction.RemoveFromParentAction(spikeBall),
			new WaitAction(2),
			new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					// Undoes the cycle's changes: the ball was removed and faded to 0, and the
					// field was detached, so all three must be restored before the loop repeats.
					blendedSpikeBall.addChild(spikeBall);
					spikeBall.setOpacity(1);
					blendedThings.addChild(forceField);
				}
			}) })));

		return previewView;
	}
}
