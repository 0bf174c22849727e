/*
 * Builds the general help page with one wrapped paragraph for each entry of the
 * HelpOverviewContent string array, then adds the bottom margin.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.brickbreaker_demobuynow.Strings;

public class Overview extends HelpContentView
{
	public Overview(int width)
	{
		super(width);

		String[] paragraphs = Strings.getStringArray("HelpOverviewContent");
		for (int i = 0; i < paragraphs.length; i++) {
			addTextArea(paragraphs[i]);
		}
		sizeToFit();
	}
}
