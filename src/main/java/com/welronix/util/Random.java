package com.welronix.util;

/** The game's random number source. */
public class Random extends java.util.Random {
	public static final Random sharedRandom = new Random();
}
