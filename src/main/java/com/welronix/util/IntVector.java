package com.welronix.util;

import java.util.Vector;

/** A Vector of Integer elements. */
public class IntVector extends Vector {
}
