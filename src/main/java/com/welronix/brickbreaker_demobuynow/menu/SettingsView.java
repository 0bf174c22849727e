/*
 * Hosts SettingsMenu inside a MenuView placed over the "paddle_settings.ctx" background,
 * positioned from the "Settings" layout dictionary. A fresh SettingsMenu is pushed each time the
 * view appears, and the menu is cleared once the view has disappeared. A touch anywhere or the
 * escape key pops this view through the menu manager, and touches do this only once per instance.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Insets;
import com.welronix.util.Point;

public class SettingsView extends PaddleMenuView {

    private MenuView menuView;
    private boolean popped = false;

    public SettingsView(final MenuManager menuManager) {
        super(menuManager);
        // Makes sure menuView exists before setupNode sets its rect, and keeps any instance that
        // was already created.
        getContentView();
        setupNode();
    }
    
    protected String getPaddleFrameImageName(){
        return null;
    }
    
    protected String getBackgroundImageName() {
        return "paddle_settings.ctx";
    }
    
    /**
     * Creates menuView lazily, so every caller gets the same instance whichever one runs first.
     */
    protected View getContentView() {
        if (menuView == null) {
            menuView = new MenuView();
        }
        return menuView;
    }

    protected void createAndAddContentView() {
        menuView = new MenuView();
        addChild(menuView);
    }

    public String getTitle() {
        return Strings.getString("SettingsTitle");
    }

    protected String getPaddleDictPath() {
        return "Settings";
    }

    private void setupNode() {
        LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("Settings", true);
        
        Point paddleOffset = dict.getPoint("paddleOffset", 0, 0);
        // Centres the background horizontally on screen and then shifts it by paddleOffset; for
        // example, screen width 480, background width 400 and offset (10, 20) give a position of
        // (50, 20).
        background.setPosition((Director.screenSize.width - background.getWidth())/2 + paddleOffset.getX(), paddleOffset.getY());
        
        Insets.Int menuInsets = Insets.toInt(dict.getInsets("menuInsets"));
        // The menu fills the background's rect shrunk by menuInsets on each side.
        menuView.setRect(background.getX()+menuInsets.left,
                background.getY()+menuInsets.top,
                background.getWidth()-menuInsets.left-menuInsets.right,
                background.getHeight()-menuInsets.top-menuInsets.bottom);

    }

    public void menuWillAppear(boolean animated) {
        // A new SettingsMenu is built on each appearance, so its selectors read the current
        // preferences again.
        menuView.pushMenu(new SettingsMenu(menuView), animated);
    }
    
    public void menuDidDisappear(boolean animated) {
        // Pushing null clears the menu without animation once the view is gone.
        menuView.pushMenu(null, false);
    }

    public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
        // The flag keeps repeated touches from popping more than once; nothing in this class
        // resets it.
        if (!popped) {
            manager.popMenuView(true, true);
            popped = true;
        }
        
        return true;
    }

    public Button addStandardBackButton(){
        return null;
    }
    
    public boolean escapePressed(KeyEvent event) {
        manager.popMenuView(true, true);
        return true;
    }
}
