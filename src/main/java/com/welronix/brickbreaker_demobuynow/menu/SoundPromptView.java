/*
 * Shows a sound on/off prompt as a half-transparent black overlay holding a stretchable dialog
 * background with two buttons side by side, sized from the "SoundPrompt" and "DialogView" layout
 * dictionaries. centerInInsets places the dialog within this view's own size, so it needs the view
 * to be sized first. Choosing a button logs an analytics event, turns sounds on or off, tells the
 * MainScene the dialog was dismissed, and animates the dialog out before removing this view from
 * its parent. Choosing sound on also starts the music.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.FlurryInterface;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.util.Insets;
import com.welronix.util.RGBAColor;

public class SoundPromptView extends View implements Button.Listener {

    /**
     * Button tags that buttonClicked switches on.
     */
    private static final int SOUND_ON = 1;
    private static final int SOUND_OFF = 0;
    
    private ExpandingImageView background = new ExpandingImageView();
    private Button soundOn;
    private Button soundOff;
    
    public SoundPromptView() {
        
        addChild(background);
        background.setFillMode(1);
        background.setInteractionEnabled(true);
        
        soundOn = new Button("SoundPrompt.soundOnButton", false);
        soundOff = new Button("SoundPrompt.soundOffButton", false);

        // Each button points its focus overrides back at itself in every direction except toward
        // the other button, so directional moves stay put unless they head to the other choice.
        soundOff.setNextFocusOverride(1, 0, soundOff);
        soundOff.setNextFocusOverride(0, 1, soundOff);
        soundOff.setNextFocusOverride(0, -1, soundOff);

        soundOn.setNextFocusOverride(-1, 0, soundOn);
        soundOn.setNextFocusOverride(0, -1, soundOn);
        soundOn.setNextFocusOverride(0, 1, soundOn);
            
        soundOn.addListener(this);
        soundOff.addListener(this);        

        // The buttons are children of the background, so they move with the dialog when it
        // animates.
        background.addChild(soundOn);
        background.addChild(soundOff);
        
        soundOn.tag = SOUND_ON;
        soundOff.tag = SOUND_OFF;

        // The half-transparent black fill dims whatever is behind the prompt.
        setBackgroundColor(new RGBAColor(0.0f, 0.0f, 0.0f, 0.5f));
        
        setupNode();
    }

    private void setupNode() {
        LayoutDictionary dialogDict = Layout.getDefaultProperties().getChildDictionary("DialogView", true);   
        LayoutDictionary soundPromptDict = Layout.getDefaultProperties().getChildDictionary("SoundPrompt", true);

        Insets.Int buttonAreaInsets = Insets.toInt(soundPromptDict.getInsets("buttonAreaInsets"));
        int buttonPadding = soundPromptDict.getInt("buttonPadding");
        
        // Layout buttons in a row
        int y = buttonAreaInsets.top;
        int x = buttonAreaInsets.left;

        soundOn.setPosition(x, y);
        // soundOff starts after soundOn's width plus buttonPadding; for example, left inset 20,
        // soundOn width 100 and padding 10 give x 130.
        soundOff.setPosition(soundOn.getWidth() + x+ buttonPadding, y);

        // The dialog's size is taken from soundOff's far right and bottom edges plus the right and
        // bottom insets.
        background.setSize(soundOff.getX() + soundOff.getWidth() + buttonAreaInsets.right,
                soundOff.getY() + soundOff.getHeight() + buttonAreaInsets.bottom);
        background.setImage(dialogDict.getImage("backgroundImage"));
        background.setStaticEdgeInsets(dialogDict.getInsets("backgroundExpandInsets"));
    }

    public void setFocusedButton() {
    }
    
    /**
     * Centres the dialog in the area left after taking the insets from this view's size; for
     * example, width 480, dialog 300, left 40 and right 0 give x (480-300-40)/2+40 = 110.
     */
    public void centerInInsets(int top, int bottom, int left, int right) {
        int w = background.getWidth();
        int h = background.getHeight();
        
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        background.setPosition((screenWidth-w-left-right)/2+left, (screenHeight-h-top-bottom)/2+top);        
    }

    public void buttonClicked(Button button) {
        switch(button.tag) {
            case SOUND_OFF:
                soundOffClicked();
                break;
            case SOUND_ON:
                soundOnClicked();
                break;
            default:
                // An unknown tag only prints a message and changes nothing.
                System.out.println("MainMenuView: Unknown button tag: "+button.tag);        
        }
    }

    private void soundOnClicked() {
        FlurryInterface.logFlurryEvent("Sound Prompt Clicked On", null);
        Sound.setSoundsEnabled(true);
        closeDialog();
        // Music starts only after sounds are enabled and the closing animation is queued.
        SoundManager.playMusic();
    }
    
    private void soundOffClicked() {
        FlurryInterface.logFlurryEvent("Sound Prompt Clicked Off", null);
        Sound.setSoundsEnabled(false);
        closeDialog();
    }    
    
    private void closeDialog(){
        // The cast requires this view to sit in a MainScene.
        MainScene scene = (MainScene) getScene();
        scene.dismissedDialog();
        float x = background.getXf();
        float y = background.getYf();
        float h = background.getHeightf();
        // Over 0.25 the dialog lifts by a fifteenth of its height and settles back while the whole
        // view fades out, and only after both finish is the view removed; for example, a height of
        // 150 lifts it by 10.
        addAction(new SequenceAction(
            new CompositeAction(
                new MoveAction(0.25f, background, new float[][]{{x, x, x, x}, {y, y- h/15, y, y}}, false, false),
                new FadeToAction(0.25f, this, 0)
            ),
            new CallFunctionAction(new Runnable() {
                public void run() {
                    removeFromParent();
                }
            })
        ));
    }
}
