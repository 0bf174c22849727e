/*
 * Holds one brick-breaker level: its size, bricks, gems, ambient elements, theme, wall images,
 * drop probabilities and weights, and medal score and time targets, read from a property-list
 * dictionary by loadLevel. Bricks live in a list and, once a lookup needs it, in a flat 3D grid
 * that addBrick, removeBrick, resizeBrick and setSize keep in step or mark for rebuild. Play code
 * asks it for drop chances and draws item and special types from the weight tables. The editor
 * changes the same state through setters, is told of theme and size changes through the notifier,
 * and prints the level back out with dumpXML.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.Notifier;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.IterableVector;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.welronix.util.Random;
import com.welronix.util.Set;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * 	Level file format:
 * 		Root must be a Hashtable.  Keys:
 * 			"width", "height", "depth" are Integers specifying the size of the level
 * 			"name" is a String specifying the name of the level
 * 			"theme" is a String specifying the Theme to use
 * 			"bricks" is a Vector of brick dictionaries
 * 			"ambientElements" is a Vector of Hashtables, each of which is used in AmbientElement.getCustomizedCopy()
 * 			"floor", "left", etc. are Strings specifying the textures to use
 * 				Note that this will never be necessary in level files written out by the level editor, but it can
 * 				still be manually tweaked if desired.
 * 			"specialWeights" is a Vector of Floats specifying the weights of the special types.  Should sum to
 * 					1.0, and any that are not given defaults appropriately
 * 			"itemWeights" is a Vector of Floats specifying the weights of the item types.  Works like specialWeights.
 */
public class Level implements PLSavable {

	/**
	 * Relative weights used whenever a level does not set its own special weights;
	 * normalizeWeights later scales them so they sum to 1, so an entry of 3.0 is three times as
	 * likely as an entry of 1.0.
	 */
	private static final float[] DEFAULT_SPECIAL_WEIGHTS = new float[Special.NUMBER_OF_TYPES];
	static {
		DEFAULT_SPECIAL_WEIGHTS[0] = 0.0f; // no type 0
		DEFAULT_SPECIAL_WEIGHTS[12] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[13] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[5] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[15] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[7] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[17] = 0.9f;
		DEFAULT_SPECIAL_WEIGHTS[16] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[14] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[1] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[10] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[6] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[11] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[18] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[8] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[9] = 1.0f;
		DEFAULT_SPECIAL_WEIGHTS[2] = 3.0f;
		DEFAULT_SPECIAL_WEIGHTS[4] = 3.0f;
		DEFAULT_SPECIAL_WEIGHTS[3] = 3.0f;
	}
	public static final int THEME_CHANGED_NOTIFICATION = 1;
	public static final int SIZE_CHANGED_NOTIFICATION = 2;

	/**
	 * Each completed-with-medal value keeps the STATUS_COMPLETE bit set: 6 & 2, 10 & 2 and 14 & 2
	 * all equal 2.
	 */
	public static final int STATUS_LOCKED = 0;
	public static final int STATUS_INCOMPLETE = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_COMPLETE_BRONZE = 6;
	public static final int STATUS_COMPLETE_SILVER = 10;
	public static final int STATUS_COMPLETE_GOLD = 14;

	/**
	 * Told by addBrick and removeBrick about brick list changes; makeBrick does not call it.
	 */
	public static interface Listener {
		public void brickAdded(BrickInfo inBrick);
		public void brickRemoved(BrickInfo inBrick);
	}

	/**
	 * Size in grid cells; loadLevel only accepts values from 1 to 32.
	 */
	private int width, height, depth;
	/**
	 * Stays null when the level dictionary has no "gems" entry.
	 */
	private Vector gems;
	private IterableVector bricks = new IterableVector();
	/**
	 * Flat grid where cell (x, y, z) sits at (height*z+y)*width+x; null until the first lookup
	 * builds it, and set back to null by setSize so it is rebuilt with the new dimensions.
	 */
	private BrickInfo[] brickGrid;
	private Vector ambientElements = new Vector();
	private Vector listeners = new Vector();
	private String name = "";
	private Theme theme;
	/**
	 * Indexed by item type; getItemType draws from this table, which only sums to 1 after
	 * normalizeWeights.
	 */
	private float[] itemWeights = new float[Item.TYPE_COUNT];
	private float[] specialWeights = new float[Special.NUMBER_OF_TYPES];
	private float ballSpeed = 1.0f;
	/**
	 * A null image means the theme's image is used, as the getters below show.
	 */
	private String leftImage, rightImage, ceilingImage, floorImage, rearImage;
	private float itemProbability;
	private float specialProbability;
	private float keyProbability;
	/**
	 * Each flag decides whether the matching level value is used by the frequency getters and
	 * whether dumpXML writes it out.
	 */
	private boolean overridesSpecialProbability;
	private boolean overridesSpecialWeights;
	private boolean overridesItemProbability;
	private boolean overridesItemWeights;
	private boolean overridesKeyProbability;

	// these are the player's # of points for each of the gold, silver and bronze level rewards
	// they are generated automatically if they are not specified.
	private int goldLevel;
	/**
	 * -1 means derive the target from the level's bricks when first asked.
	 */
	private int silverLevel;
	private int bronzeLevel;
	
	// these are the times used to determine gold, silver, and bronze stars
	private float goldTime;
	/**
	 * 0 means derive the time from the bricks when first asked.
	 */
	private float silverTime;
	private float bronzeTime;
	
	private boolean isBonusLevel;
	private float timeLimit;
	
	/**
	 * Set only by the file-name constructor and by initWithStateLoader; it is the one value
	 * saveState keeps.
	 */
	private String fileName;
	
	public final Notifier notifier = new Notifier();

	private static final float BALL_SPEED_ADJUST = 1.0f;

	/**
	 * An empty editor level: the special weights start from the defaults, while the item weights
	 * stay all zero.
	 */
	public Level() {
		name = "Untitled";
		theme = Theme.getThemeWithIdentifier("com.welronix.brickbreaker_demobuynow.themes.construction");
		width = 8;
		height = 6;
		depth = 7;
		System.arraycopy(DEFAULT_SPECIAL_WEIGHTS, 0, specialWeights, 0, specialWeights.length);
	}

	/**
	 * Reads everything from the stream; fileName stays null, so saveState would store null for
	 * such a level.
	 */
	public Level(InputStream levelStream, boolean forEditing)  throws IOException {
		loadLevel(levelStream, forEditing);
	}

	public Level(String file) throws IOException {
		this(file, false);
	}
	
	/**
	 * Adds the extension the file map keys use, so "a" becomes "a.plist" while "a.plist" is left
	 * as it is.
	 */
	private static String fixFileName(String name)
	{
		if (!name.endsWith(".plist"))
			return name + ".plist";
		return name;
	}

	/**
	 * Looks the name up in the "data.filemap" dictionary of the default resources to find the
	 * resource, loads it, and then remembers the name for saving.
	 */
	public Level(String file, boolean forEditing) throws IOException {
		this(ResourceLoader.getInstance().loadResource(
				Layout.getDefaultResources().getChildDictionary("data.filemap", false).getString(fixFileName(file))), forEditing);
		fileName = file;
	}

	/**
	 * Fills every field from the root dictionary in a fixed order: the theme must be resolved
	 * before the bricks and ambient elements, because both are built from it.
	 */
	private void loadLevel(InputStream levelStream, boolean forEditing) throws IOException {
		Hashtable dict;
		Object root = new PropertyList(levelStream).getRootObject();
		if (root instanceof Hashtable)
			dict = (Hashtable) root;
		else
			throw new IOException("Illegal root for Level file: must be dictionary but found " + root);

		// A missing size key turns into 0, which the range check below rejects.
		width = getIntValue(dict.get("width"));
		height = getIntValue(dict.get("height"));
		depth = getIntValue(dict.get("depth"));
		if (width <= 0 || height <= 0 || depth <= 0 || width > 32 || height > 32 || depth > 32)
			throw new IOException("Illegal Level file: invalid level dimensions: "+width+"x"+height+"x"+depth);

		// Any failure inside, including a bad cast or a null dictionary entry, is caught below and
		// turned into an IOException.
		try {
			Object itemProbabilityFloat = dict.get("itemProbability");
			Vector itemWeightsVector = (Vector) dict.get("itemWeights");
			Object specialProbabilityFloat = dict.get("specialProbability");
			Vector specialWeightsVector = (Vector) dict.get("specialWeights");
			Object keyProbabilityFloat = dict.get("keyProbability");
	
			if (itemProbabilityFloat != null) {
				overridesItemProbability = true;
				itemProbability = getFloatValue(itemProbabilityFloat);
			}
			if (itemWeightsVector != null) {
				overridesItemWeights = true;
				int count = itemWeightsVector.size();
				// Extra entries are dropped with a message; when the vector is shorter, the
				// remaining slots keep their earlier values, which are zero for a freshly read
				// level.
				if (count > itemWeights.length) {
					System.err.println("too many ("+count+") item weights specified. (should be "+itemWeights.length+")");
					count = itemWeights.length;
				}
				for (int i = 0; i < count; i++) {
					// A missing or unreadable entry comes back as -1 and is then given a weight of
					// 1.
					itemWeights[i] = getFloatValue(itemWeightsVector.elementAt(i), -1);
					if (itemWeights[i] == -1)
						itemWeights[i] = 1;
				}
			} else {
				// With no vector in the file, item types 0 to 2 each get weight 1 and all others
				// get 0.
				setOverridesItemWeights(false);
			}
			
			if (specialProbabilityFloat != null) {
				overridesSpecialProbability = true;
				specialProbability = getFloatValue(specialProbabilityFloat);
			}
			if (specialWeightsVector != null) {
				overridesSpecialWeights = true;
				int count = specialWeightsVector.size();
				if (count > specialWeights.length) {
					System.err.println("too many ("+count+") special weights specified. (should be "+specialWeights.length+")");
					count = specialWeights.length;
				}
				// Here a -1 entry takes the default weight for that slot, which is how dumpXML
				// encodes weights left at their defaults.
				for (int i = 0; i < count; i++) {
					specialWeights[i] = getFloatValue(specialWeightsVector.elementAt(i), -1);
					if (specialWeights[i] == -1)
						specialWeights[i] = DEFAULT_SPECIAL_WEIGHTS[i];
				}
			} else {
				setOverridesSpecialWeights(false);
			}
			
			if (keyProbabilityFloat != null) {
				overridesKeyProbability = true;
				keyProbability = getFloatValue(keyProbabilityFloat);
			}
	
			// The -1 default makes getGoldLevel and getSilverLevel derive the targets later.
			goldLevel = getIntValue(dict.get("goldScore"), -1);
			silverLevel = getIntValue(dict.get("silverScore"), -1);
			bronzeLevel = getIntValue(dict.get("bronzeScore"), -1);
			
			// A missing time reads as 0, which makes the time getters compute it on first use.
			goldTime = getFloatValue(dict.get("goldTime"));
			silverTime = getFloatValue(dict.get("silverTime"));
			bronzeTime = getFloatValue(dict.get("bronzeTime"));
			
			leftImage = PropertyListFetcher.convertToString(dict.get("left"));
			rightImage = PropertyListFetcher.convertToString(dict.get("right"));
			ceilingImage = PropertyListFetcher.convertToString(dict.get("ceiling"));
			floorImage = PropertyListFetcher.convertToString(dict.get("floor"));
			rearImage = PropertyListFetcher.convertToString(dict.get("rear"));
			isBonusLevel = PropertyListFetcher.convertToBoolean(dict.get("isBonusLevel"));
			timeLimit = PropertyListFetcher.convertToFloat(dict.get("timeLimit"));
	
			// Defaults to 1 when absent; dumpXML writes the speed only when it differs from 1.
			ballSpeed = getFloatValue(dict.get("ballSpeed"), 1);
			name = (String) dict.get("name");
	
			// A missing or unknown theme ends the load, because bricks and ambient elements cannot
			// be built without it.
			String themeID = (String) dict.get("theme");
			theme = Theme.getThemeWithIdentifier(themeID);
			if (theme == null)
				throw new IOException("Unable to find specified theme (\"" + themeID + "\").");
	
			Vector brickDictionaries = (Vector) dict.get("bricks");
			if (brickDictionaries != null) {
				int count = brickDictionaries.size();
				for (int i = 0; i < count; i++) {
					// The theme turns each brick dictionary into a BrickInfo; the index records
					// its position in the file, and the back reference lets the brick reach its
					// level.
					BrickInfo b = theme.makeBrick((Hashtable) brickDictionaries.elementAt(i));
					b.index = i;
					b.level = this;
					bricks.addElement(b);
				}
			}
			Vector gemDictionaries = (Vector) dict.get("gems");
			if (gemDictionaries != null) {
				int count = gemDictionaries.size();
				gems = new Vector(count);
				for (int i = 0; i < count; i++) {
					GemInfo g = makeGem((Hashtable) gemDictionaries.elementAt(i));
					gems.addElement(g);
				}
			}
			
			Vector ambientElementDicts = (Vector) dict.get("ambientElements");
			int count;
			if (ambientElementDicts != null)
				count = ambientElementDicts.size();
			else
				count = 0;
			// Each entry names a prototype with "kind"; the theme's prototype is copied and then
			// customised by the rest of the same dictionary.
			for (int i = 0; i < count; i++) {
				Hashtable customizationDict = (Hashtable) ambientElementDicts.elementAt(i);
				String kind = (String) customizationDict.get("kind");
				AmbientElement protoElement = theme.getAmbientElement(kind);
				if (protoElement == null)
					throw new IOException("unrecognized ambient element type: " + kind);
				ambientElements.addElement(protoElement.getCustomizedCopy(customizationDict));
			}
	
			// The editor keeps the raw weights so that what it writes back matches what was read;
			// play needs them to sum to 1 for the draws in getItemType and getSpecialType.
			if (!forEditing) {
				normalizeWeights(itemWeights);
				normalizeWeights(specialWeights);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IOException("General error reading level: " + t);
		}
	}

	class GemInfo {
		public float x, y, z;
		public int type;
	}

	private GemInfo makeGem(Hashtable dict) {
		GemInfo g = new GemInfo();
		g.x = PropertyListFetcher.convertToFloat(dict.get("x"));
		g.y = PropertyListFetcher.convertToFloat(dict.get("y"));
		g.z = PropertyListFetcher.convertToFloat(dict.get("z"));
		g.type = PropertyListFetcher.convertToInt(dict.get("type"));		
		return g;
	}
	
	/**
	 * The int default is widened to float, so a default of -1 comes back as -1.0f.
	 */
	private float getFloatValue(Object object, int defaultValue)
	{
		return PropertyListFetcher.convertToFloat(object, defaultValue);
	}

	private int getIntValue(Object object)
	{
		return getIntValue (object, 0);
	}
	
	private int getIntValue(Object object, int defaultValue)
	{
		return PropertyListFetcher.convertToInt(object, defaultValue);
	}

	private float getFloatValue(Object object)
	{
		return getFloatValue (object, 0);
	}
	
	/**
	 * Divides each entry by the total, so [1, 1, 2] has a sum of 4 and becomes [0.25, 0.25, 0.5].
	 */
	private void normalizeWeights(float [] weights) {
		int i;
		float sum = 0;
		for (i = 0; i < weights.length; i++)
			sum += weights[i];
		for (i = 0; i < weights.length; i++)
			weights[i] /= sum;
	}
	
	/**
	 * Keeps the grid in step only when it has already been built; otherwise the next lookup builds
	 * it from the list.
	 */
	public void addBrick(BrickInfo b) {
		b.level = this;
		bricks.addElement(b);
		if (brickGrid != null)
			addBrickToGrid(b);
		int count = listeners.size();
		for (int i = 0; i < count; i++)
			((Listener) listeners.elementAt(i)).brickAdded(b);
	}
	/**
	 * A brick that is not in the list is ignored; listeners are told before its grid cells are
	 * cleared.
	 */
	public void removeBrick(BrickInfo b) {
		int index = bricks.indexOf(b);
		if (index >= 0) {
			b.removed();
			bricks.removeElementAt(index); 
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((Listener) listeners.elementAt(i)).brickRemoved(b);
			
			if (brickGrid != null) {
				removeBrickFromGrid(b);				
			}
		}
	}
	
	/**
	 * Creates a one-cell, full-health brick from the theme's "normal" prototype and appends it
	 * straight to the list, without the listener calls addBrick makes.
	 */
	public BrickInfo makeBrick(int x, int y, int z) {
		BrickInfo b = new BrickInfo(theme.getPrototypeBrick("normal"));
		b.x = x;
		b.y = y;
		b.z = z;
		b.maxHP = 100;
		b.initialHP = 100;
		b.r = 0.9f;
		b.a = 1f;
		b.width = 1;
		b.height = 1;
		b.depth = 1;
		b.level = this;
		bricks.addElement(b);
		return b;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getDepth() { return depth; }

	public IterableVector getBricks() { return bricks; }
	public Vector getGems() { return gems;}
	
	public Vector getAmbientElements() { return ambientElements; }

	public void addListener(Listener listener) { listeners.addElement(listener); }
	public void removeListener(Listener listener) { listeners.removeElement(listener); }

	/**
	 * Priority is the boost cheat first, then the brick's own override (-1 means none), then the
	 * level value if its flag is set, and 0.1 otherwise; with the cheat on and an item chance of
	 * 0.15, this returns 0.85.
	 */
	public float getSpecialFrequency(PhysicsBrick brick) {
		if (CheatCodes.boostSpecialsCheatActive)
			return 1-getItemFrequency(brick);
		
		if (brick != null && brick.getInfo().specialProbabilityOverride != -1)
			return brick.getInfo().specialProbabilityOverride;
		
		return overridesSpecialProbability?specialProbability:0.1f;
	}

	public float getItemFrequency(PhysicsBrick brick) {
		if (brick != null && brick.getInfo().itemProbabilityOverride != -1)
			return brick.getInfo().itemProbabilityOverride;

		return overridesItemProbability?itemProbability:0.15f;
	}

	public float getKeyFrequency(PhysicsBrick brick) {
		if (brick != null && brick.getInfo().keyProbabilityOverride != -1)
			return brick.getInfo().keyProbabilityOverride;

		return overridesKeyProbability?keyProbability:0.1f;
	}

	/**
	 * These do not set the override flags, so a value stored here is ignored by the getters until
	 * the matching setOverrides call turns it on.
	 */
	public void setSpecialFrequency(float frequency) { specialProbability = frequency; }
	public void setItemFrequency(float frequency) { itemProbability = frequency; }
	public void setKeyFrequency(float frequency) { keyProbability = frequency; }

	/**
	 * Turning the override off restores the default table, with slot 0 forced to 0.
	 */
	public void setOverridesSpecialWeights(boolean overrides) {
		overridesSpecialWeights = overrides;
		if (!overrides) {
			specialWeights[0] = 0;
			for (int i = 1; i < specialWeights.length; i++)
				specialWeights[i] = DEFAULT_SPECIAL_WEIGHTS[i];
		}
	}
	public boolean getOverridesSpecialWeights() {
		return overridesSpecialWeights;
	}

	/**
	 * Turning the override off leaves only item types 0 to 2 with weight 1; this is also the
	 * fallback loadLevel uses.
	 */
	public void setOverridesItemWeights(boolean overrides) {
		overridesItemWeights = overrides;
		if (!overrides) {
			int i;
			for (i = 0; i < 3; i++) itemWeights[i] = 1;
			for (i = 3; i < itemWeights.length; i++) itemWeights[i] = 0;
		}
	}
	public boolean getOverridesItemWeights() {
		return overridesItemWeights;
	}

	public float[] getItemWeights() { return itemWeights; }
	/**
	 * Copies into the existing array, so arrays already returned by getItemWeights stay current.
	 */
	public void setItemWeights(float[] weights) {
		if (weights.length != itemWeights.length)
			throw new IllegalArgumentException("weights must have length exactly " + itemWeights.length);
		for (int i = 0; i < itemWeights.length; i++)
			itemWeights[i] = weights[i];
	}
	
	public float[] getSpecialWeights() { return specialWeights; }
	public void setSpecialWeights(float[] weights) {
		if (weights.length != specialWeights.length)
			throw new IllegalArgumentException("weights must have length exactly " + specialWeights.length);
		for (int i = 0; i < specialWeights.length; i++)
			specialWeights[i] = weights[i];
	}
	
	/**
	 * Walks the table, subtracting each weight from a uniform draw until the result reaches 0;
	 * with weights [0, 0.5, 0.5] and a draw of 0.7, the remainders are 0.7, 0.2 and -0.3, so type
	 * 2 is chosen. If rounding leaves the remainder above 0 at the end, type 0 is returned. A
	 * brick's override of 0 or more skips the draw.
	 */
	public int getSpecialType(PhysicsBrick brick) {
		if (brick.getInfo().specialOverride < 0) {
			float selection = Random.sharedRandom.nextFloat();
			for (int i = 0; i < specialWeights.length; i++) {
				selection -= specialWeights[i];
				if (selection <= 0)
					return i;
			}
			return 0;
		} else {
			return brick.getInfo().specialOverride;
		}
	}

	/**
	 * Same draw as getSpecialType, but over the item weights and the brick's itemOverride.
	 */
	public int getItemType(PhysicsBrick brick) {
		if (brick.getInfo().itemOverride < 0) {
			float selection = Random.sharedRandom.nextFloat();
			for (int i = 0; i < itemWeights.length; i++) {
				selection -= itemWeights[i];
				if (selection <= 0)
					return i;
			}
			return 0;
		} else {
			return brick.getInfo().itemOverride;
		}
	}
	
	public String getLeftImage() { return leftImage != null ? leftImage : theme.getLeftImage(); }
	public String getRightImage() { return rightImage != null ? rightImage : theme.getRightImage(); }
	public String getCeilingImage() { return ceilingImage != null ? ceilingImage : theme.getCeilingImage(); }
	public String getFloorImage() { return floorImage != null ? floorImage : theme.getFloorImage(); }
	public String getRearImage() { return rearImage != null ? rearImage : theme.getRearImage(); }

	/**
	 * Builds the grid on first use; coordinates outside the level give null. With width 8 and
	 * height 6, cell (2, 3, 1) is at index (6*1+3)*8+2 = 74.
	 */
	public BrickInfo getBrickAt(int x, int y, int z) {
		BrickInfo b;

		if (brickGrid == null) makeBrickGrid();

		if ((x < 0) || (x >= width)) return null;
		if ((y < 0) || (y >= height)) return null;
		if ((z < 0) || (z >= depth)) return null;
		b = brickGrid[(height*z+y)*width+x];
		return b;
	}
	/**
	 * The box is clipped to the level first, so x = -1 with width 3 only tests columns 0 and 1;
	 * the first occupied cell found, scanning z, then y, then x, decides the result.
	 */
	public BrickInfo getBrickIntersecting(int x, int y, int z, int width, int height, int depth) {
		BrickInfo b;

		if (brickGrid == null) makeBrickGrid();
		int minZ = Math.max(0, z);
		int maxZ = Math.min(z+depth, this.depth);
		int minY = Math.max(0, y);
		int maxY = Math.min(y+height, this.height);
		int minX = Math.max(0, x);
		int maxX = Math.min(x+width, this.width);
		
		for (int testz = minZ; testz < maxZ; testz++) {
			for (int testy = minY; testy < maxY; testy++) {
				for (int testx = minX; testx < maxX; testx++) {
					b = brickGrid[(this.height*testz+testy)*this.width+testx];
					if (b != null)
						return b;
				}
			}
		}
		return null;
	}
	/**
	 * The same search, but cells holding any brick in the set are skipped; canResizeBrick uses
	 * this to ignore the brick being resized.
	 */
	public BrickInfo getBrickIntersecting(int x, int y, int z, int width, int height, int depth, Set except) {
		BrickInfo b;

		if (brickGrid == null) makeBrickGrid();
		int minZ = Math.max(0, z);
		int maxZ = Math.min(z+depth, this.depth);
		int minY = Math.max(0, y);
		int maxY = Math.min(y+height, this.height);
		int minX = Math.max(0, x);
		int maxX = Math.min(x+width, this.width);
		
		for (int testz = minZ; testz < maxZ; testz++) {
			for (int testy = minY; testy < maxY; testy++) {
				for (int testx = minX; testx < maxX; testx++) {
					b = brickGrid[(this.height*testz+testy)*this.width+testx];
					if ((b != null) && (!except.contains(b)))
						return b;
				}
			}
		}
		return null;
	}

	/**
	 * Places every brick in the list into a new grid sized from the current dimensions.
	 */
	private void makeBrickGrid() {
		brickGrid = new BrickInfo[width*height*depth];
		int count = bricks.size();
		for (int i = 0; i < count; i++) {
			BrickInfo brick = (BrickInfo) bricks.elementAt(i);
			addBrickToGrid(brick);
		}
	}

	/**
	 * Needs the grid to exist; a brick covering an occupied cell replaces it there and only a
	 * message is printed.
	 */
	public void addBrickToGrid(BrickInfo brick) {
		for (int z = brick.z; z < brick.z + brick.depth; z++) {
			for (int y = brick.y; y < brick.y + brick.height; y++) {
				for (int x = brick.x; x < brick.x + brick.width; x++) {
					int where = (height*z+y)*width+x;
					if (brickGrid[where] != null)
						System.out.println("added brick ("+brick+") overlaps with existing brick ("+brickGrid[where]+") at ("+x+", "+y+", "+z+")");
					brickGrid[where] = brick;
				}
			}
		}
	}

	/**
	 * A cell is cleared only while it still points at this brick, so a brick that overwrote it
	 * keeps its cell.
	 */
	public void removeBrickFromGrid(BrickInfo brick) {
		for (int z = brick.z; z < brick.z + brick.depth; z++) {
			for (int y = brick.y; y < brick.y + brick.height; y++) {
				for (int x = brick.x; x < brick.x + brick.width; x++) {
					int where = (height*z+y)*width+x;
					if (brickGrid[where] != brick)
						System.out.println("removed brick ("+brick+") has already been replaced by another brick ("+brickGrid[where]+") at ("+x+", "+y+", "+z+")");
					else
						brickGrid[where] = null;
				}
			}
		}
	}

	public Theme getTheme() { return theme; }
	/**
	 * The old theme travels with the notification so listeners can compare it with the new one.
	 */
	public void setTheme(Theme newTheme) {
		Theme oldTheme = theme;
		theme = newTheme;
		notifier.post(this, THEME_CHANGED_NOTIFICATION, oldTheme);
	}

	/**
	 * Refuses, and changes nothing, if any brick would stick out past the new bounds; for example,
	 * a brick at x 6 with width 2 blocks a new width of 7.
	 */
	public boolean setSize(int newWidth, int newHeight, int newDepth) {
		int count = bricks.size();
		for (int i = 0; i < count; i++) {
			BrickInfo b = (BrickInfo) bricks.elementAt(i);
			if (b.x + b.width > newWidth) return false;
			if (b.y + b.height > newHeight) return false;
			if (b.z + b.depth > newDepth) return false;
		}
		brickGrid = null;  // mark dirty
		this.width = newWidth; this.height = newHeight; this.depth = newDepth;
		notifier.post(this, SIZE_CHANGED_NOTIFICATION, null);
		return true;
	}

	public String getName() { return name; }
	public String getFileName() { return fileName; }
	/**
	 * A null name is stored as "Untitled".
	 */
	public void setName(String n) { name = (n == null) ? "Untitled" : n; }
	
	public int getBronzeLevel() {
		return 0;
	}

	/**
	 * Derived from the gold target and then stored, so later calls reuse it; a gold target of 395
	 * gives (int)(59.25) * 5 = 295.
	 */
	public int getSilverLevel() {
		if ( silverLevel == -1 ) {
			// default silver level is derived from the gold level
			silverLevel = (int)(getGoldLevel() * 0.15f) * 5;
		}
		return silverLevel;
	}

	/**
	 * The derived value is not stored, so it follows the current brick count. For 20 bricks: 20 *
	 * (ln 20 + 1) is about 79.9, truncated to 79 and times 5 gives 395; with no bricks, 0 * log(0)
	 * is NaN, which the cast turns into 0.
	 */
	public int getGoldLevel() {
		if ( goldLevel == -1 ) {
			// default gold level grows with the number of bricks
			int x = bricks.size();
			x = (int)(x * (Math.log(x) + x * 0.05f)) * 5;
			return x;
		}

		return goldLevel;
	}

	/**
	 * Counts the hits the destructible bricks need, where each 100 HP or part of it is one hit,
	 * and stores the time once worked out; indestructible bricks add nothing.
	 */
	public double getGoldTime() {
		if ( goldTime == 0 ) {
			Vector bricks = getBricks();
			int count = bricks.size();
			
			int indestructibleCount=0;
			int switchingCount=0;
			int explodingCount=0;
			int neededHitCount=0;
			
			for (int i = 0; i < count; i++) {
				BrickInfo b = (BrickInfo) bricks.elementAt(i);
				
				if ( (b.type & BrickInfo.TYPE_INDESTRUCTIBLE) != 0 )
					indestructibleCount++;
				else {
					if ( (b.type & BrickInfo.TYPE_SWITCHING) != 0 )
						switchingCount++;
					else if ( (b.type & BrickInfo.TYPE_EXPLODING) != 0 )
						explodingCount++;
					
					// Rounds up, so 250 HP gives (250+99)/100 = 3 hits and 100 HP gives 1.
					neededHitCount += (b.initialHP+99)/100;
				}
			}
			
			// 3 seconds for each switching brick and one hit brick
			goldTime = (neededHitCount + switchingCount) * 3; 
		}
		
		return goldTime;
		
	}
	
	/**
	 * 15% over gold, so a gold time of 42 gives a silver time of 48.3.
	 */
	public double getSilverTime() {
		if ( silverTime == 0 ) 
			silverTime = (float)getGoldTime() * 1.15f;
		
		return silverTime;
	}

	/**
	 * 30% over gold, so a gold time of 42 gives a bronze time of 54.6.
	 */
	public double getBronzeTime() {
		if ( bronzeTime == 0 ) 
			bronzeTime = (float)getGoldTime() * 1.3f;		
		
		return bronzeTime;
	}
	
	public boolean isBonusLevel() {
		return isBonusLevel;
	}
	
	public float getTimeLimit() {
		return timeLimit;
	}
	
	public void setOverridesItemProbability(boolean selected) { overridesItemProbability = selected; }
	public boolean getOverridesItemProbability() { return overridesItemProbability; }

	public void setOverridesKeyProbability(boolean selected) { overridesKeyProbability = selected; }
	public boolean getOverridesKeyProbability() { return overridesKeyProbability; }

	public void setOverridesSpecialProbability(boolean selected) { overridesSpecialProbability = selected; }
	public boolean getOverridesSpecialProbability() { return overridesSpecialProbability; }

	/**
	 * The stored speed is scaled by the cheat multiplier and by the fixed adjustment factor.
	 */
	public float getBallSpeed() { return ballSpeed*CheatCodes.ballSpeed*BALL_SPEED_ADJUST; }
	public void setBallSpeed(float newSpeed) { ballSpeed = newSpeed; }

	/**
	 * Checks the level bounds first, then asks for any other brick inside the new box; the search
	 * builds the grid if needed.
	 */
	public boolean canResizeBrick(BrickInfo b, int newWidth, int newHeight, int newDepth) {
		boolean result;

		if ( b.x + newWidth > width ) return false;
		if ( b.y + newHeight > height ) return false;
		if ( b.z + newDepth > depth ) return false;

		Set exceptSet = new Set();
		exceptSet.add(b);
		result = getBrickIntersecting(b.x, b.y, b.z, newWidth, newHeight, newDepth, exceptSet) == null;
		return result;
	}

	/**
	 * Removal must happen before the dimensions change, because removeBrickFromGrid walks the
	 * brick's current extent; this expects the grid to exist and the new size to have passed
	 * canResizeBrick.
	 */
	public void resizeBrick(BrickInfo b, int newWidth, int newHeight, int newDepth) {
		removeBrickFromGrid(b);
		b.width = newWidth;
		b.height = newHeight;
		b.depth = newDepth;
		addBrickToGrid(b);
	}

	/**
	 * Prints the level as an XML property list in the same key layout loadLevel reads; optional
	 * values are written only when their override flag is set.
	 */
	public void dumpXML() {
		Hashtable levelRoot = new Hashtable();

		levelRoot.put("width", new Integer(width));
		levelRoot.put("height", new Integer(height));
		levelRoot.put("depth", new Integer(depth));
		if (overridesItemProbability)
			levelRoot.put("itemProbability", new Float(itemProbability));
		if (overridesItemWeights)
			levelRoot.put("itemWeights", makeWeightVector(itemWeights));
		if (overridesSpecialProbability)
			levelRoot.put("specialProbability", new Float(specialProbability));
		if (overridesSpecialWeights)
			levelRoot.put("specialWeights", makeWeightVector(specialWeights, DEFAULT_SPECIAL_WEIGHTS));
		if (overridesKeyProbability)
			levelRoot.put("keyProbability", new Float(keyProbability));
		if (ballSpeed != 1.0f)
			levelRoot.put("ballSpeed", new Float(ballSpeed));
		levelRoot.put("name", name);
		levelRoot.put("theme", theme.getIdentifier());
		levelRoot.put("bricks", makeBricksVector());

		System.out.println(PropertyListWriter.getXMLPropertyList(levelRoot));
	}

	private Vector makeWeightVector(float [] weights) {
		return makeWeightVector(weights, null);
	}

	/**
	 * Each entry equal to its default is written as -1, which loadLevel turns back into that
	 * default; without defaults, every value is written as it is.
	 */
	private Vector makeWeightVector(float [] weights, float [] defaults) {
		Vector v = new Vector(weights.length);
		for (int i = 0; i < weights.length; i++) {
			float f = (defaults != null) && (weights[i] == defaults[i]) ? -1.0f : weights[i];
			v.addElement(new Float(f));
		}
		return v;
	}

	private Vector makeBricksVector() {
		int count = bricks.size();
		Vector v = new Vector(count);
		for (int i = 0; i < count; i++) {
			v.addElement(makeBrickDictionary((BrickInfo) bricks.elementAt(i)));
		}
		return v;
	}

	/**
	 * Writes only the fields that differ from the theme's prototype for the brick's style, so
	 * unchanged values are filled back in from the prototype on load; colours are stored as 0 to
	 * 255 integers, so r = 0.9 is written as (int) 229.5 = 229.
	 */
	private Hashtable makeBrickDictionary(BrickInfo b) {
		Hashtable h = new Hashtable();
		BrickInfo protoBrick = theme.getPrototypeBrick(b.style);
		if (b.style != theme.getDefaultStyle() && b.style != null)
			h.put("style", b.style);
		if (b.a != protoBrick.a)
			h.put("a", new Integer((int) (b.a * 255)));
		if (b.r != protoBrick.r)
			h.put("r", new Integer((int) (b.r * 255)));
		if (b.g != protoBrick.g)
			h.put("g", new Integer((int) (b.g * 255)));
		if (b.b != protoBrick.b)
			h.put("b", new Integer((int) (b.b * 255)));
		if (b.x != protoBrick.x)
			h.put("x", new Integer(b.x));
		if (b.y != protoBrick.y)
			h.put("y", new Integer(b.y));
		if (b.z != protoBrick.z)
			h.put("z", new Integer(b.z));
		if (b.textures != protoBrick.textures && b.textures != null)
			h.put("textures", b.textures);
		if (b.selectedTextures != protoBrick.selectedTextures && b.selectedTextures != null)
			h.put("selectedTextures", b.selectedTextures);
		if (b.width != protoBrick.width)
			h.put("width", new Integer(b.width));
		if (b.height != protoBrick.height)
			h.put("height", new Integer(b.height));
		if (b.depth != protoBrick.depth)
			h.put("depth", new Integer(b.depth));
		if (b.texScaleX != protoBrick.texScaleX)
			h.put("texScaleX", new Integer(b.texScaleX));
		if (b.texScaleY != protoBrick.texScaleY)
			h.put("texScaleY", new Integer(b.texScaleY));
		if (b.texScaleZ != protoBrick.texScaleZ)
			h.put("texScaleZ", new Integer(b.texScaleZ));
		if (b.type != protoBrick.type)
			h.put("type", new Integer(b.type));
		if (b.initiallyHidden != protoBrick.initiallyHidden)
			h.put("initiallyHidden", b.initiallyHidden?Boolean.TRUE:Boolean.FALSE);
		// The file keys differ from the field names here: switchID is written as "switchMask" and
		// switchingID as "switchableMask".
		if (b.switchID != protoBrick.switchID)
			h.put("switchMask", new Integer(b.switchID));
		if (b.switchingID != protoBrick.switchingID)
			h.put("switchableMask", new Integer(b.switchingID));
		if (b.initialHP != protoBrick.initialHP)
			h.put("HP", new Integer(b.initialHP));
		if (b.maxHP != protoBrick.maxHP)
			h.put("maxHP", new Integer(b.maxHP));
		if (b.itemOverride != protoBrick.itemOverride)
			h.put("itemOverride", new Integer(b.itemOverride));
		if (b.itemProbabilityOverride != protoBrick.itemProbabilityOverride)
			h.put("itemProbabilityOverride", new Float(b.itemProbabilityOverride));
		if (b.keyProbabilityOverride != protoBrick.keyProbabilityOverride)
			h.put("keyProbabilityOverride", new Float(b.keyProbabilityOverride));
		if (b.specialOverride != protoBrick.specialOverride)
			h.put("specialOverride", new Integer(b.specialOverride));
		if (b.specialProbabilityOverride != protoBrick.specialProbabilityOverride)
			h.put("specialProbabilityOverride", new Float(b.specialProbabilityOverride));
		return h;
	}

	/**
	 * Restores a level by reading its file again through the same file map the name constructor
	 * uses; a loading failure comes out as a StateSaverException.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		fileName = loader.getString("file");
		try {
			loadLevel(ResourceLoader.getInstance().loadResource(
					Layout.getDefaultResources().getChildDictionary("data.filemap", false)
							.getString(fixFileName(fileName))), false);
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	/**
	 * Only the file name is saved, so changes made in memory are not carried over when the state
	 * is restored.
	 */
	@Override
	public void saveState(PLStateSaver saver) {
		saver.set("file", fileName);
	}
	
}
