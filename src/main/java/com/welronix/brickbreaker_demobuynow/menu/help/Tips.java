/*
 * Shows a help page of tip paragraphs from a localised string array, adding one text area per
 * element in order.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;

public class Tips extends HelpContentView {
	public Tips(int width) {
		super(width);
		
		String[] paragraphs = Strings.getStringArray("HelpTipsContent");
		for (int i = 0; i < paragraphs.length; i++) {
			addTextArea(paragraphs[i]);
		}
		
		sizeToFit();
	}
}
