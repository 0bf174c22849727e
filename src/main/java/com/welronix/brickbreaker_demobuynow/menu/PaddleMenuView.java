/*
 * Base class for menu screens drawn inside a paddle-shaped frame, with a background image,
 * optional content and a back button. The constructor calls overridable hooks for the frame image,
 * background image and content view. It adds background, content, frame and back button as
 * children in that order, then lays them out. Both the back button and the escape key pop the menu
 * through doPreAnimateOutActions, which subclasses can override to act before the pop.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.scene.main.BrickBreakerMenuView;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.brickbreaker_demobuynow.views.OverlayDisplayer;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public abstract class PaddleMenuView extends BrickBreakerMenuView
{
	protected OverlayDisplayer paddleFrame;
	protected Sprite background;
	protected Button backButton;
	/**
	 * Set on the first escape press so later presses do not pop the menu again.
	 */
	private boolean backPressed;
	
	public PaddleMenuView(MenuManager manager)
	{
		super(manager);
		// These hooks run from the superclass constructor, so a subclass override runs before that
		// subclass's own field initializers and cannot rely on its fields yet. A null name means
		// no frame.
		String overlay = getPaddleFrameImageName();
		
		if(overlay != null)
		{
			paddleFrame = new OverlayDisplayer();
			paddleFrame.setImage(Image.getImage(overlay));
		}
		
		createAndAddBackground();
		createAndAddContentView();
		
		// The frame is added after the background and content, so it follows them in the child
		// list.
		if(paddleFrame != null)
		{
			addChild(paddleFrame);
		}
		backButton = addStandardBackButton();
		
		setupNode();
	}
	
	protected String getPaddleFrameImageName()
	{
		return "paddle.ctx";
	}
	
	/**
	 * Defaults to no content; subclasses return the view to show inside the frame.
	 */
	protected View getContentView()
	{
		return null;
	}
	
	protected void createAndAddContentView()
	{
		View contentView = getContentView();
		if(contentView != null)
		{
			addChild(contentView);
		}
	}
	
	protected void createAndAddBackground()
	{
		String backgroundName = getBackgroundImageName();
		if(backgroundName != null)
		{
			background = new Sprite(backgroundName);
			addChild(background);
		}
	}
	
	protected String getBackgroundImageName()
	{
		return "paddle_levelzone.ctx";
	}
	
	@Override
	public abstract String getTitle();

	protected OverlayDisplayer getPaddleFrame()
	{
		return paddleFrame;
	}
	
	protected String getPaddleDictPath()
	{
		return "PaddleMenuView";
	}
	
	private void setupNode()
	{
		if(paddleFrame != null)
		{
			// Frame insets and offset come from the dictionary named by getPaddleDictPath, so a
			// subclass can point at its own layout entry.
			LayoutDictionary paddleDict = Layout.getDefaultProperties().getChildDictionary(getPaddleDictPath(), true);
			
			paddleFrame.setTransparentInsets(paddleDict.getInsets("transparentInsets", 0,0,0,0));
			
			Point paddleOffset = paddleDict.getPoint("paddleOffset", 0, 0);
			// The frame is centred across the screen and then shifted by the offset. Example:
			// screen width 480, frame width 400 and offset (5, 10) give x = 40 + 5 = 45 and y =
			// 10.
			paddleFrame.setPosition((Director.screenSize.width - paddleFrame.getWidth())/2 + paddleOffset.getX(), paddleOffset.getY());
			
			// The background is centred inside the frame. Example: frame at x 45 with width 400
			// and a background 300 wide gives x = 45 + 50 = 95; y is worked out the same way.
			background.setPosition(
					paddleFrame.getX() + (paddleFrame.getWidth()  - background.getWidth())  / 2,
					paddleFrame.getY() + (paddleFrame.getHeight() - background.getHeight()) / 2);
		}
		
		if(backButton != null)
		{
			// The back button's position always comes from the shared "PaddleMenuView" dictionary,
			// even when a subclass overrides getPaddleDictPath.
			LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("PaddleMenuView", true);
			
			backButton.setPosition(dict.getPoint("backButtonPos"));
		}
	}
	
	protected Button addStandardBackButton()
	{
		Button button = new Button("ui.backButton", true);
		addChild(button);
		button.addListener(new Button.Listener(){
			public void buttonClicked(Button button)
			{
				doPreAnimateOutActions(new Runnable() {
					public void run()
					{
						manager.popMenuView();
					}
				}, true);
			}
		});
		return button;
	}

	@Override
	public boolean escapePressed(KeyEvent event)
	{
		// The event is consumed whether or not a pop is started.
		if(!backPressed)
		{
			doPreAnimateOutActions(new Runnable() {
				public void run()
				{
					manager.popMenuView();
				}
			}, true);
			backPressed = true;
		}
		return true;
	}

	/**
	 * The default runs the callback at once and ignores the backwards flag; overrides can do other
	 * work first and run the callback afterwards.
	 */
	protected void doPreAnimateOutActions(Runnable runOnOut, boolean backwards)
	{
		runOnOut.run();
	}
}
