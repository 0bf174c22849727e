package com.welronix.util;

import java.util.HashSet;

/** An unordered set with equals/hashCode semantics. */
public class Set extends HashSet {
}
