/*
 * Scene transition that shatters a screenshot of the outgoing scene into 3D shards, which fly off
 * over the incoming scene. The constructor points a perspective view's camera at the screen and
 * fills the view with shards from ShardMaker. setOutScene must run before the first render,
 * because the shards are drawn with the screenshot it takes. Each frame draws the live in scene
 * and then the shards. Only the in scene is updated, so the outgoing image stays frozen.
 */
package com.welronix.brickbreaker_demobuynow.scene;

import com.welronix.brickbreaker_demobuynow.object3d.ShardMaker;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.transition.Transition;
import com.welronix.util.Point;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ShatterTransition extends Transition
{
	private static final float MAX_CRACK_SPACING = 70;
	private static final float MIN_CRACK_SPACING = MAX_CRACK_SPACING / 2;
	
	private CrackDisplayingView crackDisplayingView;
	private Texture2D outSceneTexture;
	private Scene renderOverrideScene;
	
	public ShatterTransition(float duration, float shatterCenterX, float shatterCenterY)
	{
		super(duration);
		
		crackDisplayingView = new CrackDisplayingView();
		
		float shardSize = MAX_CRACK_SPACING;
		// Camera distance at which the screen maps 1:1 onto the view
		float z = (0.5f * Director.screenSize.height) / (float) Math.tan(crackDisplayingView.getFieldOfViewAngle() * (float)Math.PI / 360);
		
		// Shard speed grows with screen width and falls with duration; e.g. a 480-wide screen and
		// a duration of 1 give 384. Tumble speed is 3 / duration.
		float speed = 0.8f * Director.screenSize.width / duration;
		float tumbleSpeed = 3 / duration;
		
		// The far plane sits one shard size beyond the camera distance, and the near plane sits at
		// 2% of the far plane.
		crackDisplayingView.setFarClippingPlane(z + shardSize);
		crackDisplayingView.setNearClippingPlane(crackDisplayingView.getFarClippingPlane() * 0.02f);
		crackDisplayingView.setCameraLocation(Director.screenSize.width / 2, Director.screenSize.height / 2, z);
		crackDisplayingView.setCameraTarget(0, 0, -100, true);
		
		crackDisplayingView.removeStateChangeNamed(9);
		crackDisplayingView.removeStateChangeNamed(3);
		crackDisplayingView.removeStateChangeNamed(5);

		
		ShardMaker shardMaker = new ShardMaker();
		// The y coordinate is flipped, so callers measure the centre from the top edge; e.g. y 160
		// on a 320-high screen becomes 159.
		shardMaker.setCenter(shatterCenterX, Director.screenSize.height - shatterCenterY - 1);
		shardMaker.setMinCrackSpacing(MIN_CRACK_SPACING);
		shardMaker.setMaxCrackSpacing(MAX_CRACK_SPACING);
		shardMaker.setSpeed(speed);
		shardMaker.setTumbleSpeed(tumbleSpeed);
		
		Vector shards = shardMaker.shatter();
		int count = shards.size();
		for(int i = 0; i < count; i++)
			crackDisplayingView.addChild((Object3D)shards.elementAt(i));
	}
	
	public ShatterTransition(float duration, Point center)
	{
		this(duration, center.getX(), center.getY());
	}
	
	@Override
	public void update(float timeSinceLastUpdate)
	{
		super.update(timeSinceLastUpdate);
	
		crackDisplayingView.update(timeSinceLastUpdate);
	}
	
	@Override
	public boolean shouldUpdateOutScene()
	{
		return(false);
	}
	
	@Override
	public boolean shouldUpdateInScene()
	{
		return(true);
	}
	
	@Override
	public void render(GL10 gl)
	{
		// While renderOverrideScene is set, only that scene is drawn, which lets setOutScene
		// screenshot the outgoing scene alone.
		if(renderOverrideScene != null)
			renderOverrideScene.render(gl);
		else
		{
			inScene.render(gl);
			crackDisplayingView.render(gl);
		}
	}
	
	@Override
	public void setOutScene(Scene scene)
	{
		outScene = scene;
		
		// Capture the outgoing scene as a texture for the shards
		renderOverrideScene = outScene;
		outSceneTexture = Director.createTextureFromScreenshot();
		renderOverrideScene = null;
	}
	
	@Override
	public void setInScene(Scene scene)
	{
		inScene = scene;
	}
	
	@Override
	public boolean isDone()
	{
		return(done);
	}
	
	private class CrackDisplayingView extends View3D
	{
		@Override
		public void render(GL10 gl)
		{
			// Clearing depth first keeps the in scene's depth values from hiding the shards, and
			// binding the screenshot around super.render makes every shard sample it.
			gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			outSceneTexture.bind();
			super.render(gl);
			outSceneTexture.unbind();
		}
		
		@Override
		public Scene getScene()
		{
			// Reporting the in scene as both scene and superview ties this view to the in scene's
			// hierarchy, even though it is never added as a child.
			return(inScene);
		}
		
		@Override
		public View getSuperView()
		{
			return(inScene);
		}
		
		@Override
		public void update(float timeSinceLastUpdate)
		{
			super.update(timeSinceLastUpdate);
		}
	}
}
