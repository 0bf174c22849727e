/*
 * Holds a brick's level data (grid position and size, colour, HP, type flags, texture tiers and
 * sound rules) and converts grid units into world coordinates for the Brick interface. The nested
 * SoundInfo turns a string, or a vector of condition and sound pairs, into small comparison trees.
 * tokenize splits each condition, parse folds the tokens through compactStack, and getSound
 * evaluates the trees in order against a shared context. Listeners registered with addListener are
 * told when removed is called. The brick type is a bit mask, so several TYPE_ flags can be
 * combined.
 */
package com.welronix.brickbreaker_demobuynow.game;

import java.util.Stack;
import java.util.Vector;

public class BrickInfo implements Brick {
	public Level level;
	/**
	 * Type values are bit flags combined with OR; TYPE_NORMAL is the absence of every flag, and
	 * each is... method below tests a single bit.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_INDESTRUCTIBLE = 1;
	public static final int TYPE_EXPLODING = 2;
	public static final int TYPE_SWITCH = 4;
	public static final int TYPE_SWITCHING = 8;
	public static final int TYPE_LOCKED = 16;
	public int x, y, z;
	public int width, height, depth;
	public int texScaleX, texScaleY, texScaleZ;
	public String style;
	public int index;
	public int initialHP;
	public int maxHP;
	public float r, g, b, a;
	public int type;
	public int switchID;
	public int switchingID;
	
	/**
	 * Chooses a sound from the HP before and after a hit. Conditions are names and integer
	 * constants joined by < and >, and each comparison evaluates to 1 for true and 0 for false.
	 */
	public static class SoundInfo {
		/**
		 * States of compactStack's scan: nothing seen, one expression seen, or an operator seen
		 * that still needs its right operand.
		 */
		private static final int STATE_START = 0;
		private static final int STATE_ONE_EXPR = 1;
		private static final int STATE_LT_NEED_1 = 2;
		private static final int STATE_GT_NEED_1 = 3;

		private static boolean isAlphaNum(char cur) {
			return (cur >= 'a' && cur <= 'z') ||
			(cur >= 'A' && cur <= 'Z') ||
			(cur >= '0' && cur <= '9'); 
		}

		private static boolean isAlpha(char cur) {
			return (cur >= 'a' && cur <= 'z') ||
			(cur >= 'A' && cur <= 'Z'); 
		}
		
		private static boolean isNum(char cur) {
			return (cur >= '0' && cur <= '9'); 
		}
		
		/**
		 * States of the tokenize scanner: between tokens, inside a number, or inside a name.
		 */
		private static final int TOKEN_TYPE_UNKNOWN = 0;
		private static final int TOKEN_TYPE_CONST = 1;
		private static final int TOKEN_TYPE_VAR = 2;

		
		/**
		 * Treats space and every control character below it as whitespace.
		 */
		private static boolean isWhite(char cur) {
			return cur < 33;
		}


		/**
		 * One context serves every SoundInfo; getSound overwrites both fields before each
		 * evaluation, so a result depends only on the values passed to that call.
		 */
		private static final Context sharedContext = new Context();
		/**
		 * Operator markers compared by identity; every other token is an Expression object.
		 */
		private static final Object TOKEN_LT = new Object();
		private static final Object TOKEN_GT = new Object();

		private static interface Expression {
			int evaluate(Context context);
		}

		private static class Context {
			public int prehit, posthit;

			/**
			 * Besides the two hit values, "damage" is their difference and "true" is 1; any other
			 * name prints a message and reads as 0, so a comparison on it uses 0.
			 */
			public int lookup(String varName) {
				if(varName.equals("prehit")) return prehit;
				if(varName.equals("posthit")) return posthit;
				if(varName.equals("damage")) return prehit - posthit;
				if(varName.equals("true")) return 1;
				System.out.println("Unknown variable name: " + varName);
				return 0;
			}
		}

		/**
		 * Each token is pushed and the stack compacted at once, so operators fold left to right
		 * with no precedence: "a < b > c" becomes GreaterThan(LessThan(a, b), c). The result is
		 * the single expression left in slot 0.
		 */
		private static Expression parse(Object[] tokens, int start, int length) {
			Stack stack = new Stack();
			for(int i = 0; i < tokens.length; i++) {
				Object token = tokens[i];
				stack.push(token);
				compactStack(stack);
			}
			
			return (Expression)stack.elementAt(0);
		}

		/**
		 * Scans from the bottom and, on finding expression, operator, expression, replaces the
		 * three with one comparison node in slot 0. Because it runs after every push, slot 0 holds
		 * the folded left side and valid input never leaves more than three items. An operator
		 * first, two operators in a row, or two expressions in a row throw RuntimeException.
		 */
		private static void compactStack(Stack stack) {
			int count = stack.size();
			int state = 0;
			for(int i = 0; i < count; i++) {
				Object token = stack.elementAt(i);
				switch(state) {
				case STATE_START:
					if(token == TOKEN_GT || token == TOKEN_LT) {
						throw new RuntimeException("parse error. Got a greater than or less than with nothing on the left.");
					}
					state = STATE_ONE_EXPR;
					break;
				case STATE_ONE_EXPR:
					if(token == TOKEN_GT) {
						state = STATE_GT_NEED_1;
					} else if(token == TOKEN_LT) {
						state = STATE_LT_NEED_1;
					} else {
						throw new RuntimeException("parse error. nothing has two expressions in a row without an operator between them.");
					}
					break;
				case STATE_LT_NEED_1:
					if(token == TOKEN_GT || token == TOKEN_LT) {
						throw new RuntimeException("parse error. Got a greater than or less than after a lt.");
					}
					// find an expr and cons it.
					stack.setElementAt(new LessThan((Expression)stack.elementAt(0), (Expression)stack.elementAt(2)), 0);
					stack.removeElementAt(2);
					stack.removeElementAt(1);
					state = STATE_ONE_EXPR;
					break;
				case STATE_GT_NEED_1:
					if(token == TOKEN_GT || token == TOKEN_LT) {
						throw new RuntimeException("parse error. Got a greater than or less than after a gt.");
					}
					// find an expr and cons it.
					stack.setElementAt(new GreaterThan((Expression)stack.elementAt(0), (Expression)stack.elementAt(2)), 0);
					stack.removeElementAt(2);
					stack.removeElementAt(1);
					state = STATE_ONE_EXPR;
					break;
				}
			}
		}

		/**
		 * Example: "damage > 2" yields a VariableExpression for damage, TOKEN_GT and a
		 * ConstantExpression of 2. Names start with a letter and continue with letters or digits;
		 * numbers are runs of digits parsed as int.
		 */
		private static Object[] tokenize(String expression) {
			Vector tokens = new Vector();
			int start = 0;
			int len = expression.length();
			
			int state = 0;
			
			// Runs one step past the end and feeds a space there, so a name or number that ends
			// the string is still emitted.
			for(int i = 0; i <= len; i++) {
				char cur;
				if(i < len) {
					cur = expression.charAt(i);
				} else {
					cur = ' ';
				}
				switch(state) {
				case TOKEN_TYPE_UNKNOWN:
					if(isAlpha(cur)) {
						state = TOKEN_TYPE_VAR;
					} else if(isNum(cur)) {
						state = TOKEN_TYPE_CONST;
					} else if(isWhite(cur)) {
						start = i + 1;
					} else if(cur == '<') {
						tokens.addElement(TOKEN_LT);
						start = i + 1;	
					} else if(cur == '>') {
						tokens.addElement(TOKEN_GT);
						start = i + 1;	
					} else {
						System.err.println("Unknown character in expression: " + cur);
					}
					break;
				case TOKEN_TYPE_VAR:
					if(!isAlphaNum(cur)) {
						tokens.addElement(new VariableExpression(expression.substring(start, i)));
						// Stepping i back makes the character that ended the token be read again
						// in the between-tokens state, where it can be an operator or start the
						// next token.
						start = i;
						i--;
						state = TOKEN_TYPE_UNKNOWN;
					}
					break;
				case TOKEN_TYPE_CONST:
					if(!isNum(cur)) {
						tokens.addElement(new ConstantExpression(Integer.parseInt(expression.substring(start, i))));
						start = i;
						i--;
						state = TOKEN_TYPE_UNKNOWN;
					}
					break;
				}
			}
			Object[] ret = new Object[tokens.size()];
			tokens.copyInto(ret);
			return ret;
		}

		private static Expression parse(Object[] tokens) {
			return parse(tokens, 0, tokens.length);
		}

		/**
		 * A String becomes one sound for every hit, guarded by the constant 1. A Vector alternates
		 * condition string and sound name, e.g. ["damage > 2", "crack", "true", "tap"] gives two
		 * rules checked in that order. Any other input gives null.
		 */
		public static SoundInfo makeSoundInfo(Object in) {
			if(in instanceof String) {
				return new SoundInfo(new Expression[] { new ConstantExpression(1)}, new String[] { (String)in });
			} else if(in instanceof Vector) {
				Vector vec = (Vector)in;
				int count = vec.size();
				Expression[] expressions = new Expression[count / 2];
				String[] sounds = new String[count / 2];
				for(int i = 0; i < count; i += 2) {
					sounds[i/2] = (String)vec.elementAt(i+1);
					// Parse the expression and add it to the list.
					String expr = (String)vec.elementAt(i);
					expressions[i/2] = parse(tokenize(expr));
				}
				return new SoundInfo(expressions, sounds);
			}
			return null;
		}

		private final Expression[] conditions;
		private final String[] values;

		private SoundInfo(Expression[] conditions, String[] values) {
			this.conditions = conditions;
			this.values = values;
		}

		/**
		 * Returns the sound of the first condition that evaluates non-zero, so earlier pairs take
		 * priority, or null when none holds. With prehit 5, posthit 2 and the example rules,
		 * damage is 3, so "crack" is returned.
		 */
		public String getSound(int prehit, int posthit) {
			sharedContext.prehit = prehit;
			sharedContext.posthit = posthit;
			for(int i = 0; i < conditions.length; i++) {
				if(conditions[i].evaluate(sharedContext) != 0) {
					return values[i];
				}
			}
			return null;
		}

		/**
		 * Returns the internal array itself, including sounds whose condition may never hold.
		 */
		public String[] getAllSounds() {
			return values;
		}

		private static class VariableExpression implements Expression {
			private String varname;

			public VariableExpression(String varname) {
				this.varname = varname;
			}

			public int evaluate(Context context) {
				return context.lookup(varname);
			}
		}

		private static class ConstantExpression implements Expression {
			private int value;

			public ConstantExpression(int value) {
				this.value = value;
			}

			public int evaluate(Context context) {
				return value;
			}
		}

		public static class LessThan implements Expression {
			private Expression left, right;
			public LessThan(Expression left, Expression right) {
				this.left = left;
				this.right = right;
			}
			
			public int evaluate(Context context) {
				return left.evaluate(context) < right.evaluate(context) ? 1 : 0;
			}
			
		}

		public static class GreaterThan implements Expression {
			private Expression left, right;
			public GreaterThan(Expression left, Expression right) {
				this.left = left;
				this.right = right;
			}
			
			public int evaluate(Context context) {
				return left.evaluate(context) > right.evaluate(context) ? 1 : 0;
			}
			
		}
	}

	public boolean initiallyHidden;
	public int specialOverride;
	
	public SoundInfo soundInfo;
	public float specialProbabilityOverride;
	public float itemProbabilityOverride, keyProbabilityOverride;
	public int itemOverride;
	public String textures[][];
	public int[] textureHPs;
	public String selectedTextures[][];
	public int[] selectedTextureHPs;

	private Vector listeners;
	
	/**
	 * Copies the level fields; texture arrays are shared by reference, while style, index,
	 * soundInfo and listeners keep their defaults.
	 */
	public BrickInfo(BrickInfo bi) {
		// copy from bi.
		x = bi.x;
		y = bi.y;
		z = bi.z;
		width = bi.width;
		height = bi.height;
		depth = bi.depth;
		texScaleX = bi.texScaleX;
		texScaleY = bi.texScaleY;
		texScaleZ = bi.texScaleZ;
		initialHP = bi.initialHP;
		maxHP = bi.maxHP;
		r = bi.r;
		g = bi.g;
		b = bi.b;
		a = bi.a;
		level = bi.level;
		type = bi.type;
		switchID = bi.switchID;
		switchingID = bi.switchingID;
		initiallyHidden = bi.initiallyHidden;
		specialProbabilityOverride = bi.specialProbabilityOverride;
		itemProbabilityOverride = bi.itemProbabilityOverride;
		keyProbabilityOverride = bi.keyProbabilityOverride;
		itemOverride = bi.itemOverride;
		specialOverride = bi.specialOverride;
		textures = bi.textures;
		textureHPs = bi.textureHPs;
		selectedTextures = bi.selectedTextures;
		selectedTextureHPs = bi.selectedTextureHPs;
		
	}

	public BrickInfo() {
		
	}

	/**
	 * The list is created on first use, so a brick nobody listens to carries none.
	 */
	public void addListener(Listener listener) {
		if(listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(listener);
	}

	public void removeListener(Listener listener) {
		if(listeners != null) {
			listeners.removeElement(listener);
		}
	}

	public float getAlpha() {
		return a;
	}

	public float getBlue() {
		return b;
	}

	public float getGreen() {
		return g;
	}

	/**
	 * Reports the starting HP; this object keeps no current HP.
	 */
	public int getHP() {
		return initialHP;
	}

	public float getRed() {
		return r;
	}

	public boolean isExploding() {
		return (type & TYPE_EXPLODING) != 0;
	}

	public boolean isInvisible() {
		return initiallyHidden;
	}

	public boolean isTreasure() {
		return (type & TYPE_LOCKED) != 0;
	}

	public boolean isIndestructible() {
		return (type & TYPE_INDESTRUCTIBLE) != 0;
	}
	
	public boolean isSelected() {
		return false;
	}
	
	public Level getLevel() {
		return level;
	}

	/**
	 * Maps the grid onto a 16-unit-wide world centred on 0 and returns the brick's centre.
	 * Example: level width 8 gives 2 units per cell; x 0 and width 1 give 0 - (16 - 2) * 0.5 = -7,
	 * the middle of the leftmost cell.
	 */
	public float getX() {
		float gridWidth = 16 / (float)level.getWidth();
		
		return x * gridWidth - (16 - getWidth()) * 0.5f;

	}

	/**
	 * Grid y grows downward while world y grows upward, so the row is flipped against a 12-unit
	 * height. Example: level height 6 gives 2 units per cell; y 0 and height 1 give (6 - 0 - 1) *
	 * 2 - (12 - 2) * 0.5 = 5, the middle of the top row.
	 */
	public float getY() {
		float gridHeight = 12 / (float)level.getHeight();
		
		return (level.getHeight() - y - height) * gridHeight - (12 - getHeight()) * 0.5f;
	}
	
	/**
	 * Depth runs into negative z over 13 units, starting 3 units back; with level depth 13, z 0
	 * and depth 1 give 0 - 0.5 - 3 = -3.5.
	 */
	public float getZ() {
		float gridDepth = 13 / (float)level.getDepth();
		
		return -z * gridDepth + getDepth() * -0.5f - 3;
	}
	
	/**
	 * The size getters scale cell counts by the same factors the position getters use, while the
	 * getGrid... methods return raw cell values.
	 */
	public float getDepth() {
		float gridDepth = 13 / (float)level.getDepth();
		
		return depth * gridDepth;
	}

	public float getHeight() {
		float gridHeight = 12 / (float)level.getHeight();
		
		return height * gridHeight;
	}

	public float getWidth() {
		float gridWidth = 16 / (float)level.getWidth();
		
		return width * gridWidth;
	}

	public int getGridDepth() {
		return depth;
	}

	public int getGridHeight() {
		return height;
	}

	public int getGridWidth() {
		return width;
	}

	public int getGridX() {
		return x;
	}

	public int getGridY() {
		return y;
	}

	public int getGridZ() {
		return z;
	}

	public int getTexScaleX() {
		return texScaleX;
	}

	public int getTexScaleY() {
		return texScaleY;
	}

	public int getTexScaleZ() {
		return texScaleZ;
	}

	/**
	 * Walks tiers from last to first and returns the first whose HP threshold is at least hp;
	 * textureHPs must be as long as textures. Example: thresholds {3, 1} and hp 2 skip tier 1 (2 >
	 * 1) and return tier 0, and hp 5 matches none and also falls back to tier 0.
	 */
	public String[] getTextures(int hp) {
		for(int i = textures.length - 1; i >= 0; i--) {
			if(hp <= textureHPs[i]) return textures[i];
		}
		return textures[0];
	}

	public String[] getSelectedTextures(int hp) {
		// Selected textures might be null. If they are null
		// then just return the normal ones.
		if(selectedTextures == null) {
			return getTextures(hp);
		}
		for(int i = selectedTextures.length - 1; i >= 0; i--) {
			if(hp <= selectedTextureHPs[i]) return selectedTextures[i];
		}
		return selectedTextures[0];
	}

	/**
	 * A brick without sound rules plays nothing and lists no sounds.
	 */
	public String getSound(int prehit, int posthit) {
		return soundInfo != null ? soundInfo.getSound(prehit, posthit) : null;
	}

	public String[] getSounds() {
		return soundInfo != null ? soundInfo.getAllSounds() : null;
	}

	/**
	 * Notifies listeners in the order they were added, passing this brick.
	 */
	public void removed() {
		if(listeners != null) {
			int count = listeners.size();
			for(int i = 0; i < count; i++) {
				Listener listener = (Listener)listeners.elementAt(i);
				listener.removed(this);
			}
		}
	}

	/**
	 * Compares everything except position, level, style, index, sound rules and the HP threshold
	 * arrays. Texture arrays match only when they are the same objects, and floats compare
	 * exactly.
	 */
	public boolean mostlyEquals(BrickInfo bi) {
		return width == bi.width &&
		height == bi.height &&
		depth == bi.depth &&
		texScaleX == bi.texScaleX &&
		texScaleY == bi.texScaleY &&
		texScaleZ == bi.texScaleZ &&
		initialHP == bi.initialHP &&
		maxHP == bi.maxHP &&
		r == bi.r &&
		g == bi.g &&
		b == bi.b &&
		a == bi.a &&
		type == bi.type &&
		switchID == bi.switchID &&
		switchingID == bi.switchingID &&
		initiallyHidden == bi.initiallyHidden &&
		specialProbabilityOverride == bi.specialProbabilityOverride &&
		specialOverride == bi.specialOverride &&
		itemProbabilityOverride == bi.itemProbabilityOverride &&
		keyProbabilityOverride == bi.keyProbabilityOverride &&
		itemOverride == bi.itemOverride &&
		textures == bi.textures &&
		selectedTextures == bi.selectedTextures;
	}

}
