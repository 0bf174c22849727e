/*
 * Fills a help page with one text area per paragraph of the control instructions, using the
 * trackball wording when the application reports that trackball tutorials should show, and then
 * sizes the page to fit.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;

public class Controls extends HelpContentView {
	public Controls(int width) {
		super(width);
		String[] paragraphs;
		if (BrickBreakerApplication.shouldShowTrackballTutorials()) {
			paragraphs = Strings.getStringArray("HelpControlsTrackball");
		} else {
			paragraphs = Strings.getStringArray("HelpControls");
		}
		for (int i = 0; i < paragraphs.length; i++) {
			addTextArea(paragraphs[i]);
		}
		sizeToFit();
	}
}
