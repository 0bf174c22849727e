/*
 * Draws a falling power-up as a tinted disk showing its type's icon inside a ring model, following
 * the bound Special's position, radius and rotation on each update until it expires or is
 * collected. Every instance adds itself to a static list in accumulate, and the single render call
 * draws that whole list twice. The first pass draws the tinted disk and icon with face culling
 * off; the second draws the rings with blending off and depth writes on. The static renderInsides
 * flag steers doRender and renderChildren in each pass, and collection plays a shrink-and-fade
 * action before removing the node.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.OpenGLStateStack;
import com.welronix.ui.Texture2D;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.Scale3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.objects.Disk;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.RGBAColor;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Special3D extends Disk implements Special.Listener, BlendingSorter.BlendedObject
{
	private static final int specialUID = Object3D.getUID();

	// all indexed by special type
	public static final String[] textureNames;
	public static final String[] ringTextureNames;
	public static final RGBAColor[] colors;
	static {
		// Slots are filled by type number, and index 0 stays null in all three tables.
		textureNames = new String[19];
		textureNames[12] = "powerup_bomb.ctx";
		textureNames[13] = "powerup_cannon.ctx";
		textureNames[5] = "powerup_catch.ctx";
		textureNames[15] = "powerup_crazyball.ctx";
		textureNames[7] = "powerup_extralife.ctx";
		textureNames[8] = "powerup_forcefield.ctx";
		textureNames[9] = "powerup_spikeball.ctx";
		textureNames[17] = "powerup_fastball.ctx";
		textureNames[16] = "powerup_ballgrow.ctx";
		textureNames[14] = "powerup_gravityball.ctx";
		textureNames[1] = "powerup_paddlegrow.ctx";
		textureNames[2] = "powerup_laser.ctx";
		textureNames[4] = "powerup_missile.ctx";
		textureNames[10] = "powerup_multiball.ctx";
		textureNames[6] = "powerup_reverse.ctx";
		textureNames[3] = "powerup_shotgun.ctx";
		textureNames[11] = "powerup_slowball.ctx";
		textureNames[18] = "powerup_timeslow.ctx";

		// These colors sort the types into four tints, all at alpha 0.5; the constructor
		// premultiplies them by alpha.
		RGBAColor ballSpecialColor = new RGBAColor(0.5f, 0.5f, 1f, 0.5f);
		RGBAColor paddleSpecialColor = new RGBAColor(0.5f, 1f, 0.5f, 0.5f);
		RGBAColor extraSpecialColor = new RGBAColor(0.5f, 0.5f, 0.5f, 0.5f);
		RGBAColor evilSpecialColor = new RGBAColor(0f, 0f, 0f, 0.5f);
		colors = new RGBAColor[19];
		colors[12] = ballSpecialColor;
		colors[13] = ballSpecialColor;
		colors[5] = paddleSpecialColor;
		colors[15] = evilSpecialColor;
		colors[7] = extraSpecialColor;
		colors[8] = extraSpecialColor;
		colors[9] = evilSpecialColor;
		colors[17] = ballSpecialColor;
		colors[16] = ballSpecialColor;
		colors[14] = ballSpecialColor;
		colors[1] = paddleSpecialColor;
		colors[2] = paddleSpecialColor;
		colors[4] = paddleSpecialColor;
		colors[10] = ballSpecialColor;
		colors[6] = evilSpecialColor;
		colors[3] = paddleSpecialColor;
		colors[11] = ballSpecialColor;
		colors[18] = ballSpecialColor;
	}

	/**
	 * Read once from the layout's game.specials section, then multiplied by the icon texture's
	 * pixel size to set the icon's size.
	 */
	private static final float ringTextureScale = Layout.getDefaultProperties().getChildDictionary("game.specials", true).getFloat("ringTextureScale"); 

	static {
		ringTextureNames = new String[19];
		ringTextureNames[12] = "ring.ctx";
		ringTextureNames[13] = "ring.ctx";
		ringTextureNames[5] = "ring.ctx";
		ringTextureNames[15] = "powerup_ring_bad.ctx";
		ringTextureNames[7] = "ring.ctx";
		ringTextureNames[8] = "ring.ctx";
		ringTextureNames[9] = "powerup_ring_bad.ctx";
		ringTextureNames[17] = "ring.ctx";
		ringTextureNames[16] = "ring.ctx";
		ringTextureNames[14] = "ring.ctx";
		ringTextureNames[1] = "ring.ctx";
		ringTextureNames[2] = "ring.ctx";
		ringTextureNames[4] = "ring.ctx";
		ringTextureNames[10] = "ring.ctx";
		ringTextureNames[6] = "powerup_ring_bad.ctx";
		ringTextureNames[3] = "ring.ctx";
		ringTextureNames[11] = "ring.ctx";
		ringTextureNames[18] = "ring.ctx";
	}

	private Special special;

	private Model ringModel;
	private Rectangle specialDisplay;
	private boolean collected;
	private float distance;

	/**
	 * The first-pass state turns face culling off for the disk and icon; the second-pass state
	 * turns blending off and depth writes on for the rings.
	 */
	private static final OpenGLState innerState = new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.CullFacesChanger(false) });
	private static final OpenGLState outterState = new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.BlendingChanger(false), new OpenGLState.DepthMaskChanger(true)});

	/**
	 * The tint is premultiplied by alpha: ballSpecialColor (0.5, 0.5, 1, 0.5) gives r = g = 0.25,
	 * b = 0.5, a = 0.5.
	 */
	private float myA, myR, myG, myB;

	public Special3D(Special boundSpecial)
	{
		super(10);
		special = boundSpecial;
		int type = special.getType();

		setPosition(special.currentState.position.x, special.currentState.position.y, special.currentState.position.z);
		boundSpecial.addListener(this);

		myA = colors[type].getAlpha();
		myR = myA * colors[type].getRed();
		myG = myA * colors[type].getGreen();
		myB = myA * colors[type].getBlue();

		ringModel = Model.getModelNamed("ring.cmdl");
		Texture2D ringTexture = (Texture2D)Image.getImage(ringTextureNames[type]).getNativeObject();
		ringModel.texture = ringTexture;

		Texture2D specialTexture = (Texture2D)Image.getImage(textureNames[type]).getNativeObject();
		specialDisplay = new Rectangle(1.0f, 1.0f);
		// The negative y scale flips the icon vertically; a 64-pixel-wide texture with
		// ringTextureScale 0.01 gives a width of 0.64.
		specialDisplay.setScale(ringTextureScale * specialTexture.getWidth(), -ringTextureScale * specialTexture.getHeight(), 1.0f);
		specialDisplay.texture = specialTexture;

		// Only the ring is a real child; the icon is drawn directly by renderChildren in the inner
		// pass.
		addChild(ringModel);

	}

	@Override
	public boolean needsUpdates() 
	{
		return true;
	}

	@Override
	public void update(float dt) 
	{
		if (!collected) {
			// Rotation around the x axis shows the special
			resetRotation();
			// Resetting first means the flip and the special's rotation are applied fresh each
			// frame rather than accumulating.
			rotateX((float)Math.PI);
			rotateParentY(special.getRotation());

			// The disk is scaled to the special's diameter.
			setScale(special.getRadius() * 2.0f);
			Vector3D position = special.currentState.position;
			setPosition(position.x, position.y ,position.z);

			// remove expired specials, blinking during the last tenth of their lifespan
			if (special.getTimeAlive() > special.getLifespan()) {
				removeFromParent();
			} else if (special.getTimeAlive() > special.getLifespan() * 0.9f) {
				// Toggling on every update makes the special flicker at frame rate; with a
				// 10-second lifespan the flicker starts after 9 seconds.
				visible = !visible;
			}
		} else {
			// Once collected, position and rotation are no longer copied from the special, which
			// leaves the node to the base update and the collect animation.
			super.update(dt);
		}
	}


	@Override
	public void collected(Special special, Ball ball)
	{
		// Animate the scaling of the special being collected
		visible = true;
		collected = true;
		// Restores visibility and full opacity in case the special was mid-blink. It then shrinks
		// over 0.5 while fading to half opacity, and removes itself when both finish.
		setOpacity(1);
		addAction(new SequenceAction(
				new CompositeAction(
						new Scale3DAction(0.5f, this, getScaleX(), 0, getScaleX() * -0.5f, 0),
						new FadeToAction(0.5f, this, 0.5f)),
						new CallFunctionAction(new Runnable() {
							public void run()
							{
								removeFromParent();
							}})
				));
	}

	private static boolean renderInsides;
	private static Vector accumulatedObjects = new Vector();

	@Override
	public Object accumulate(Object state)
	{
		// Nothing is drawn here; the instance waits in the shared list until render draws the
		// whole batch.
		accumulatedObjects.addElement(this);
		return null;
	}

	public int getBatchID()
	{
		return specialUID;
	}

	public float getDistance()
	{
		return distance;
	}

	public void recomputeDistance(float cameraX, float cameraY, float cameraZ, boolean cameraMoved)
	{
		distance = -getZ();
	}

	public void render(GL10 gl, Object s)
	{
		OpenGLStateStack stateStack = Director.getStateStack();
		stateStack.push(gl, innerState);
		int count = accumulatedObjects.size();
		Object3D obj;
		renderInsides = true;
		for (int i = 0; i < count; i++) {
			obj = (Object3D)accumulatedObjects.elementAt(i);
			obj.render(gl);
		}
		stateStack.popState(gl);
		stateStack.push(gl, outterState);
		renderInsides = false;
		for (int i = 0; i < count; i++) {
			obj = (Object3D)accumulatedObjects.elementAt(i);
			obj.render(gl);
		}
		// Clearing the list after both passes makes the next frame's batch start empty.
		accumulatedObjects.removeAllElements();
		stateStack.popState(gl);
	}


	@Override
	protected void doRender(GL10 gl) {
		// Only the inner pass draws the disk, tinted and then reset to white so later drawing is
		// untinted.
		if (renderInsides) {
			gl.glColor4f(myR, myG, myB, myA);
			super.doRender(gl);
			gl.glColor4f(1f, 1f, 1f, 1f);
		}
	}

	@Override
	protected void renderChildren(GL10 gl) 
	{
		if (!renderInsides) {
			ringModel.render(gl);
		} else {
			specialDisplay.render(gl);
		}

	}

}
