/*
 * Builds the gem help page: an overview paragraph, then a row of three spinning-gem previews, each
 * with its value label beneath it. The row is centred together with a label to its left, and a
 * second label goes below the row. Each preview is detached from the page and placed in its own
 * container with its value label. The container is then positioned in the row.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Item;
import com.welronix.brickbreaker_demobuynow.object3d.Item3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.node.Label;

public class Gems extends HelpContentView {
	public Gems(int width) {
		super(width);
		
		addTextArea(Strings.getString("HelpGemsOverview"));
		
		Label gemLabel = addLabel(Strings.getString("HelpGemsGemLabel"));
		// Centres the label vertically against the preview row, which starts at nextY.
		gemLabel.setPosition(0, nextY + (previewViewSize.height-gemLabel.getHeight())/2);
		Label valueLabel = addLabel(Strings.getString("HelpGemsValueLabel"));
		
		int totalWidth = previewViewSize.width * 3 + imageTextSpacing * 2;
		// Centres the left label and the gem row as one block. For width 480, a label 80 wide,
		// spacing 10 and previews 100 wide, totalWidth is 320 and x = (480 - 80 - 10 - 320) / 2 +
		// 90 = 125.
		int x = (width - gemLabel.getWidth() - imageTextSpacing - totalWidth) / 2 + gemLabel.getWidth() + imageTextSpacing;
		int y = nextY;
		// Gem types 0, 1 and 2, from left to right.
		for (int gem = 0; gem < 3; gem++) {
			View view = addGemView(gem);
			view.setPosition(x, y);
			x += previewViewSize.width + imageTextSpacing;
		}
		
		valueLabel.setPosition(0, y + previewViewSize.height);
		sizeToFit();
	}

	private Label addLabel(String text) {
		Label label = new Label(text);
		label.setFont(bodyFont);
		label.sizeToFit();
		addChild(label);
		return label;
	}
	
	private View addGemView(int gemType) {
		View3D view = makePreviewView();
		// makePreviewView places the view on the page, so it is detached and reset to y 0 to sit
		// at the top of its own container.
		view.removeFromParent();
		view.setY(0);
		Item item = new Item(null, gemType);
		Item3D item3d = new Item3D(item, null);
		item3d.setScale(1);
		item3d.setPosition(0, 0, -2);
		view.addChild(item3d);
		view.removeStateChangeNamed(3);
		view.addStateChange(new OpenGLState.LightingChanger(true));
		View container = new View();
		container.addChild(view);
		Label valueLabel = new Label(Strings.getFormattedString("HelpGemsValueFormat", String.valueOf(Item.getValueForType(gemType))));
		valueLabel.setFont(bodyFont);
		valueLabel.sizeToFit();
		// Matching the preview's width lets the label's alignment work across the whole column
		// under the gem.
		valueLabel.setWidth(view.getWidth());
		valueLabel.setHorizontalAlignment(2);
		valueLabel.setY(view.getHeight());
		container.addChild(valueLabel);
		container.sizeToFit();
		addChild(container);
		return container;
	}
}
