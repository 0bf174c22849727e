/*
 * Shows a full-screen background with a "Loading" label whose trailing dots grow as the owner
 * reports progress, then runs a completion callback once. The owner calls increaseProgress after
 * each loading step and finish when loading is done. Each update maps curStep to a dot count, and
 * the first update after finish runs onComplete and then drops it.
 */
package com.welronix.brickbreaker_demobuynow.scene;

import com.welronix.system.Image;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

public class GameSplashScene extends Scene
{
	private boolean finished;
	private Runnable onComplete;
	private int numSteps;
	private int curStep;
	
	private Label loadingLabel;

	public GameSplashScene(Runnable onComplete, int numSteps)
	{
		super("app.GameSplashScene");
		
		Image bgImage = Image.getImage("final_frame.jpg");

		// An image of exactly the screen's size becomes the scene's own texture and no buffer is
		// cleared; any other size is drawn as a scaled sprite over a black color clear.
		if (bgImage.getWidth() == getWidth() && bgImage.getHeight() == getHeight()){
			texture = (Texture2D) bgImage.getNativeObject();
			clearBits = 0;
		}
		else{
			Sprite bgSprite = new Sprite(bgImage);
			addChild(bgSprite);
            
			float scaleX = (float) getWidth() / bgImage.getWidth();
			float scaleY = (float) getHeight() / bgImage.getHeight();
			
			// When the image is not the screen's width, each scale is recomputed from one pixel
			// less of the image and the sprite is shifted back by those amounts; e.g. a 400-wide
			// image on an 800-wide screen gives scaleX = 800 / 399 ≈ 2.005 and x ≈ -2.005.
			if (scaleX != 1){
				scaleX = (float) getWidth() / (bgImage.getWidth() - 1);
				scaleY = (float) getHeight() / (bgImage.getHeight() - 1);
				
				bgSprite.setPosition(-scaleX, -scaleY);
			}
			
			bgSprite.setScale(scaleX, scaleY);
	

			setBackgroundColor(RGBAColor.getBlackColor());
			clearBits = GL10.GL_COLOR_BUFFER_BIT;
		}
	
		
		this.onComplete = onComplete;
		// The extra step covers the starting value curStep = 1; e.g. numSteps 7 becomes 8, so
		// steps 1-2 show no dots, 3-4 one, 5-6 two and 7-8 three.
		this.numSteps = numSteps + 1;
		this.curStep = 1;
		if (this.numSteps <= 0){
			this.numSteps = 1;
		}
		
		loadingLabel = new Label("Loading...");
		// The label is sized while it holds the longest text it will show, then set back to the
		// starting text.
		loadingLabel.sizeToFit();
		loadingLabel.setText("Loading");
		
		addChild(loadingLabel);
		setupNode();
	}

		private void setupNode(){
			loadingLabel.setPosition((getWidth() - loadingLabel.getWidth()) / 2, getHeight() - loadingLabel.getHeight());
		}

	@Override
	public void update(float timeSinceLastUpdate)
	{
		if (finished){
			if (onComplete != null){
				onComplete.run();
				onComplete = null;
			}
		}
		else{
			if (curStep > numSteps * 3 / 4){
				loadingLabel.setText("Loading...");
			}
			else if (curStep > numSteps * 2 / 4){
				loadingLabel.setText("Loading..");
			}
			else if (curStep > numSteps / 4){
				loadingLabel.setText("Loading.");
			}
			else{
				loadingLabel.setText("Loading");
			}
		}
	}

	public void increaseProgress(){
		curStep++;
		// Extra calls cannot push curStep past numSteps; they are clamped and logged.
		if (curStep > numSteps){
			curStep = numSteps;
			System.out.println("ERROR: Progress bar overflowing");
		}
	}
	
	public void finish ()
	{
		curStep = numSteps;
		this.finished = true;
	}
}
