/*
 * Shows a caption label and a number side by side on a stretchable background, centered
 * horizontally on the screen. The constructor crops the background image by a style-given pixel
 * count and fixes the panel height to the result. It then reads fonts, insets and a vertical
 * offset from the named layout style. Each change of either label's text resizes that label and
 * calls repositionLabels, which recomputes the panel width from both labels and re-centers
 * everything.
 */
package com.welronix.brickbreaker_demobuynow.menu.levelselect;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;

public class ScorePanel extends View {
    /**
     * Extra pixels added to the value label's y, read from the style key labelValueYOffsetAdjust.
     */
    private int labelValueYOffsetAdjust;
    /**
     * Left and right insets are added to the panel width; top and bottom insets are taken off the
     * labels' height.
     */
    private Insets.Int scoreInsets;
    private ExpandingImageView background = new ExpandingImageView();
    private Label scoreLabel, scoreValue;
    
    public ScorePanel() {
        this("box_container.ctx", "ZoneSelect.totalScorePanel");
    }

    public ScorePanel(String backgroundImageName, String style) {
        Image backgroundImage = Image.getImage(backgroundImageName);
        // The style gives how many pixels to cut from the bottom of the background, e.g. a 60 px
        // image with 10 chopped yields a 50 px tall panel.
        int chopOffBottomPixels = Layout.getDefaultProperties().getChildDictionary(style, true).getInt("chopOffBottomPixels");
        backgroundImage = backgroundImage.getSubimage(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() - chopOffBottomPixels);
        background.setImage(backgroundImage);
        background.setHeight(backgroundImage.getHeight());
        // The panel height is fixed here and never recomputed; repositionLabels derives the label
        // height from it, so it must be set before setupNode runs.
        setHeight(backgroundImage.getHeight());
        addChild(background);
        
        scoreLabel = new Label(Strings.getString("TotalScoreLabel"));
        scoreLabel.setVerticalAlignment(32);
        addChild(scoreLabel);
        scoreValue = new Label("3453");
        scoreValue.setVerticalAlignment(32);
        addChild(scoreValue);
        setupNode(style);
    }
    
    private void setupNode(String style) {
        LayoutDictionary scoreDict = Layout.getDefaultProperties().getChildDictionary(style, true);
        
        // Converted to integer insets because repositionLabels does all its layout in ints.
        scoreInsets = Insets.toInt(scoreDict.getInsets("contentInsets"));

        ConcreteFont labelFont = scoreDict.getFont("scoreLabelFont");
        scoreLabel.setFont(labelFont);
        ConcreteFont valueFont = scoreDict.getFont("scoreValueFont");
        scoreValue.setFont(valueFont);
        
        background.setStaticEdgeInsets(scoreDict.getInsets("expandInsets"));
        labelValueYOffsetAdjust = scoreDict.getInt("labelValueYOffsetAdjust");
        
        // Widths must be measured before repositioning, because they determine the panel width.
        scoreLabel.sizeToFit();
        scoreValue.sizeToFit();
        
        repositionLabels(scoreLabel, scoreValue);
    }
    
    public void setScore(int totalScore) {
        scoreValue.setText(String.valueOf(totalScore));
        scoreValue.sizeToFit();
        repositionLabels(scoreLabel, scoreValue);
    }

    public void setScoreLabel(String label) {
        scoreLabel.setText(label);
        scoreLabel.sizeToFit();
        repositionLabels(scoreLabel, scoreValue);
    }

    /**
     * Example: insets 10 left and 10 right, label 80 wide, value 40 wide gives width 140; on a 320
     * px screen x is 90, the label sits at (140-120)/2 = 10 and the value at 90.
     */
    private void repositionLabels(Label label, Label value) {
        int h = getHeight() - scoreInsets.top - scoreInsets.bottom;
        int scoreLabelsWidth = label.getWidth() + value.getWidth();
        int requiredWidth = scoreInsets.left + scoreLabelsWidth + scoreInsets.right;
        setWidth(requiredWidth);
        setX((Director.screenSize.width - requiredWidth) / 2);
        background.setWidth(requiredWidth);
        label.setRect((getWidth() - scoreLabelsWidth) / 2, scoreInsets.top, label.getWidth(), h);
        ConcreteFont labelFont = label.getFont();
        ConcreteFont valueFont = value.getFont();
        // Half the cap-height gap shifts the value vertically against the label, e.g. label cap 20
        // and value cap 12 move the value 4 px down; if the value's caps are taller, the shift is
        // negative.
        int difference = (labelFont.getCapHeight() - valueFont.getCapHeight()) / 2;
        value.setRect(label.getWidth() + label.getX(), scoreInsets.top + difference + labelValueYOffsetAdjust, value.getWidth(), h);
    }
}
