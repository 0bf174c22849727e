/*
 * Draws a game key as a textured model scaled to the key's radius, placed at the key's position at
 * construction time, and passes dt to rotateParentY on every update. It removes itself once the
 * key's time alive reaches its lifespan, or when the key reports it was collected, in which case
 * the room also shows a "+10" popup where the key was.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Key;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Model;

public class Key3D extends Object3D implements Key.CollectionListener
{
	private Room3D room;
	private Key key;
	private Model model;
	
	public Key3D(Key boundKey, Room3D room)
	{
		this.room = room;
		this.key = boundKey;
		key.addListener(this);
		
		model = Model.getModelNamed("key.cmdl");
		addChild(model);
		model.setScale(boundKey.getRadius());
		model.texture = (Texture2D)Image.getImage("key.ctx").getNativeObject();
		setPosition(key.currentState.position.x,key.currentState.position.y,key.currentState.position.z);
	}
	
	@Override
	public boolean needsUpdates()
	{
		return true;
	}
	
	@Override
	public void update(float dt)
	{
		rotateParentY(dt);
		if (key.getTimeAlive()>=key.getLifespan()) {
			removeFromParent();
		}
		else if (key.getTimeAlive()>key.getLifespan()*0.9f) {
			visible=!visible;
		}
		
	}
	public void collected(Key key) {
		removeFromParent();
		room.displayText("+10", key.currentState.position.x,key.currentState.position.y,key.currentState.position.z);
	}
	
	
}
