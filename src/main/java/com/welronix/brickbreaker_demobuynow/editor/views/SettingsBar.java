/*
 * Black bar with an axis label and a continuous slider that shows which layer of the level the
 * editor is cutting through. resetViewSlider reads the room preview's view mode to choose the axis
 * (0 z, 1 x, 2 y), sets the slider's maximum from that dimension and moves the knob to the
 * preview's cursor. It runs on refresh and whenever the level's notifier broadcasts event 2.
 */
package com.welronix.brickbreaker_demobuynow.editor.views;

import com.welronix.brickbreaker_demobuynow.Notifier;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.scene.LevelEditorScene;
import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.control.Gauge;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

public class SettingsBar extends View
{
    public Gauge depthSlider;
    private Label axisLabel;
    private LevelEditorScene scene;
    
    public SettingsBar(LevelEditorScene scene)
    {
        axisLabel = new Label("z:");
        axisLabel.setAlignment(1);
        depthSlider = new Gauge(Point.POINT_ZERO, (double) 0, "leveleditor.Slider");
        depthSlider.setContinuous(true);
        addChild(axisLabel);
        addChild(depthSlider);
        // Sized here because setSize places the slider just past the label's width.
        axisLabel.sizeToFit();
        setBackgroundColor(RGBAColor.getBlackColor());
        
        this.scene = scene;
        // event 2: room dimensions changed
        scene.getLevel().notifier.addListener(2, new Notifier.Listener() {
            public void eventOccurred(Object broadcaster, int eventID, Object info)
            {
                resetViewSlider();
            }
        });
    }
    
    private void setupNode()
    {
        Layout.getDefaultLayout().getChildDictionary("leveleditor.SettingsBar", true);
        
    }
    
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The slider takes the full height and whatever width the label leaves.
        depthSlider.setPosition(axisLabel.getWidth(), 0);
        depthSlider.setSize(getWidth() - axisLabel.getWidth(), getHeight());
    }
    
    public void refresh()
    {
        resetViewSlider();
    }

    private void resetViewSlider()
    {
        Level level = scene.getLevel();
        RoomPreviewView roomPreview = scene.getRoomPreview();
        
        switch(roomPreview.getViewMode())
        {
            case 0:
                // The range runs from 0 to the dimension minus one, e.g. 0 to 12 for a depth of
                // 13.
                depthSlider.setMax(level.getDepth() - 1);
                axisLabel.setText("z:");
                break;
            case 1:
                depthSlider.setMax(level.getWidth() - 1);
                axisLabel.setText("x:");
                break;
            case 2:
                depthSlider.setMax(level.getHeight() - 1);
                axisLabel.setText("y:");
                break;
        }
        
        // The knob follows the preview's cursor, so the bar stays in step after mode or size
        // changes.
        depthSlider.setValue(roomPreview.getCursor());
    }
}
