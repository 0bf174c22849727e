/*
 * Builds the settings menu as rows of a label and a selector for control style, ball depth
 * highlight and target marks on the paddle, each backed by a shared preference. valueChanged
 * writes each selector change into the preferences right away, and menuWillDisappear saves them to
 * storage. setupNode must load the label font, control padding and margins from the "Settings"
 * dictionary before any row is added. Each addControl call relies on addLabel having just added
 * the label it lines up with.
 */
package com.welronix.brickbreaker_demobuynow.menu;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.control.SelectorWidget;
import com.welronix.ui.node.Label;

public class SettingsMenu extends BrickBreakerMenu implements SelectorWidget.Listener {
    private Preferences prefs = Preferences.getSharedPreferences();
    private SelectorWidget controlMethodWidget;
    private SelectorWidget ballDepthHighlight;
    private SelectorWidget ballTargetMarks;
    
    private ConcreteFont labelFont;
    private int controlPadding;
    
    private int nextExtraSpace;

    public SettingsMenu(MenuView menuView) {
        super(menuView);

        setDefaultAlignment(0);
        
        setupNode();

        addLabel(Strings.getString("SettingsControlStyle"));

        String[] items = Strings.getStringArray("SettingsControlStyleValues");
        // The stored control method is used directly as the selected item index.
        int index = prefs.getInt("controlMethod");
        controlMethodWidget = new SelectorWidget(items, "Settings.settingsButton", index);
        View controlMethodWidgetContainer = addControl(controlMethodWidget);
        controlMethodWidget.addChangeListener(this);
        
        addLabel(Strings.getString("SettingsBallDepthHighlight"));
        items = Strings.getStringArray("SettingsOnOffValues");
        boolean ballDepthHighlightDisabled = prefs.getBoolean("ballDepthHighlightDisabled");
        // For the on/off selectors, index 0 means enabled and index 1 means disabled, so a true
        // "...Disabled" flag maps to 1; valueChanged applies the reverse mapping.
        ballDepthHighlight = new SelectorWidget(items, "Settings.settingsButton", ballDepthHighlightDisabled ? 1 : 0);
        addControl(ballDepthHighlight);
        ballDepthHighlight.addChangeListener(this);

        // Match the control style selector's width to the on/off selector
        controlMethodWidget.setWidth(ballDepthHighlight.getWidth());
        // addControl right-aligned the container using its old width, so after the widget is
        // widened the container is resized and moved back against the right edge.
        controlMethodWidgetContainer.setWidth(controlMethodWidget.getWidth());
        controlMethodWidgetContainer.setPosition(getWidth() - controlMethodWidgetContainer.getWidth(), controlMethodWidgetContainer.getY());
              
        addLabel(Strings.getString("SettingsTargetMarksOnPaddle"));
        // Reuses the on/off item array from the previous row.
        boolean ballTargetmarksDisabled = prefs.getBoolean("ballTargetMarksDisabled");
        ballTargetMarks = new SelectorWidget(items, "Settings.settingsButton", ballTargetmarksDisabled ? 1 : 0);
        addControl(ballTargetMarks);
        ballTargetMarks.addChangeListener(this);
        
    }


    /**
     * Must run before addLabel and addControl, which read labelFont and controlPadding.
     */
    private void setupNode() {
        LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("Settings", true);
        labelFont = dict.getFont("labelFont");
        controlPadding = dict.getInt("controlPadding");
        // Falls back to the current margins when the dictionary gives none.
        setMargins(dict.getInsets("margins", getMargins()));
        
    }


    public Label addLabel(String title) {
        Label label = new Label(title);
        label.sizeToFit();
        addMenuItem(label);
        // nextExtraSpace is 0 before the first control, so the first label keeps the position
        // addMenuItem gave it.
        label.setY(label.getY() + nextExtraSpace);
        label.setFont(labelFont);
        return label;
    }

    private View addControl(View control) {
        // Negative padding shrinks the row by wrapping the control in a shorter container and
        // moving it up by half the padding; for example, padding -10 on a 40-px control gives a
        // 30-px container with the control at y -5.
        if (controlPadding < 0) {
            View container = new View();
            container.addChild(control);
            container.sizeToFit();
            container.setHeight(control.getHeight() + controlPadding);
            control.setY(controlPadding / 2);
            control = container;
        }

        // The most recent item must be this row's label, added by addLabel; any other item makes
        // the cast fail.
        Label label = (Label) getItem(getItemCount() - 1);
        addMenuItem(control);
        // Right-aligns the control on the label's row and then centres the label against it
        // vertically; for example, a control 30 high and a label 20 high put the label 5 below the
        // control's top.
        control.setPosition(getWidth() - control.getWidth(), label.getY());
        label.setY(control.getY() + (control.getHeight() - label.getHeight()) / 2);
        // Positive padding becomes extra space above the next label, while negative padding was
        // already used inside the container, so nothing is added.
        nextExtraSpace = (controlPadding < 0 ? 0 : controlPadding);
        
        return control;
    }
    
    /**
     * Preferences are written to storage only here; valueChanged only sets them.
     */
    public void menuWillDisappear(boolean animated) {
        super.menuWillDisappear(animated);
        Preferences.getSharedPreferences().savePreferences();
    }    

    /**
     * Matches the selector by reference; for the two on/off selectors, index 1 stores the feature
     * as disabled.
     */
    public void valueChanged(SelectorWidget selector, int selectedItemIndex) {
        if (selector == controlMethodWidget) {
            prefs.set("controlMethod", selectedItemIndex);
        } else if (selector == ballDepthHighlight) {
            prefs.set("ballDepthHighlightDisabled", selectedItemIndex == 1);
        } else if (selector == ballTargetMarks) {
            prefs.set("ballTargetMarksDisabled", selectedItemIndex == 1);
        }
    }

}
