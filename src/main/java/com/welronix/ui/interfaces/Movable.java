package com.welronix.ui.interfaces;

import com.welronix.util.Point;

/**
 * Something with a 2-D position that animations can move (a View, a particle producer).
 */
public interface Movable {
	Point getPosition();
	void setPosition(float x, float y);
	void setPosition(Point p);
	float getXf();
	float getYf();
}
