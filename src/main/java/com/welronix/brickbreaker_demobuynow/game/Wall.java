/*
 * A FixedBox subclass whose default constructor passes 1, 1, 1 upward.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.FixedBox;

public class Wall extends FixedBox {
	public Wall() {    
		super(1, 1, 1);
	}
	
	public Wall(float x, float y, float z) {
		super(x, y, z);
	}
}
