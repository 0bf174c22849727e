/*
 * A contract for help views that can rebuild their layout for a new width.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

public interface DynamicResizable {
	public void resize(int width);
}
