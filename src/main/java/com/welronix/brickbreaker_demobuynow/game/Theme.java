/*
 * Loads brick-breaker level themes from property-list files and turns level dictionaries into
 * bricks. A static block builds the theme list when the class loads. Each file name is first
 * mapped through the layout resources' "data.filemap", and any file that fails is logged and
 * skipped. Each theme holds its wall, floor and ceiling image names, an optional shadow color,
 * ambient elements created by reflection, and a table of named prototype bricks. makeBrick fills
 * each brick key a level omits from the prototype of its style. The brick texture atlas is built
 * only on the first request for it.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.TextureAtlas;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Set;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Theme
{
	/**
	 * Looks the name up in "data.filemap", using the name itself when there is no mapping, then
	 * parses the loaded stream with the stream constructor.
	 */
	private Theme(String themeFile) throws IOException
	{
		this(ResourceLoader.getInstance().loadResource(Layout.getDefaultResources().getChildDictionary("data.filemap", false).getString(themeFile, themeFile)));
	}

	private static String[] builtInThemeFiles = {  "theme_construction.plist",
											"theme_egypt.plist",
											"theme_jungle.plist",
											"theme_medieval.plist",
											"theme_snow.plist",
											"theme_space.plist",
											"theme_underwater.plist"};
	/**
	 * Holds only the themes that loaded without error, in array order, so it can have fewer than
	 * seven entries.
	 */
	private static Vector themes = new Vector(builtInThemeFiles.length);

	/**
	 * Catching Throwable per file keeps one broken theme from failing class initialisation and
	 * leaving every other theme unusable.
	 */
	static
	{
			for (int i = 0; i < builtInThemeFiles.length; i++)
			{
				try{themes.addElement(new Theme(builtInThemeFiles[i]));}
				catch (Throwable t)
				{
					System.err.println("Error loading theme file \"" + builtInThemeFiles[i] + "\": " + t);
					t.printStackTrace();
				}
			}
	}

	/**
	 * Returns the shared vector itself, so a caller that changes it changes the list every other
	 * caller sees.
	 */
	public static Vector getThemes()
	{
		return themes;
	}

	/**
	 * Searches in list order and returns the first theme whose identifier matches, or null when
	 * none does.
	 */
	public static Theme getThemeWithIdentifier(String identifier)
	{
		int count = themes.size();
		for (int i = 0; i < count; i++)
		{
			Theme theme = (Theme) themes.elementAt(i);
			if (theme.identifier.equals(identifier))
			{
				return theme;
			}
		}
		return null;
	}

	private Hashtable styles = new Hashtable();
	private Hashtable ambientElements = new Hashtable();
	private String defaultStyle;
	private String leftImage,rightImage,rearImage,floorImage,ceilingImage,identifier,name;
	private String wallGlowImage;
	private String ballTexture;
	private BrickInfo.SoundInfo defaultSound;
	private RGBAColor shadowColor;
	private TextureAtlas brickAtlas;

	/**
	 * Builds a "Default" theme with a single "normal" style: a white 1x1x1 brick with 100 HP and
	 * one texture. The override fields use -1, the same value makePrototypeBrick uses when a key
	 * is absent.
	 */
	private Theme()
	{
		name = "Default";

		BrickInfo b = new BrickInfo();
		b.x = 0; b.y = 0; b.z = 0;
		b.width = 1; b.height = 1; b.depth = 1;
		b.initialHP = 100; b.maxHP = 100;
		b.r = 1f; b.g = 1f; b.b = 1f; b.a = 1f;
		b.type = 0;
		b.switchID = 0;
		b.switchingID = 0;
		b.initiallyHidden = false;
		b.specialProbabilityOverride = -1;
		b.specialOverride = -1;
		b.itemProbabilityOverride = -1;
		b.keyProbabilityOverride = -1;
		b.itemOverride = -1;
		b.textures = new String[][] {{"brick_water_good.png"}};
		b.textureHPs = new int[] {100};
		b.selectedTextures = new String[][] {{"brick_water_good.png"}};
		b.selectedTextureHPs = new int[]{100};
		styles.put("normal", b);
		defaultStyle = "normal";
	}

	/**
	 * The root must be a dictionary, otherwise IOException is thrown. The "styles" dictionary is
	 * required, because it is read without a null check.
	 */
	private Theme(InputStream themeData) throws IOException
	{
		Object root = new PropertyList(themeData).getRootObject();
		if (!(root instanceof Hashtable))
		{
			throw new IOException("Illegal root for Level file: must be dictionary but found " + root);
		}
		Hashtable dict = (Hashtable)root;
		name = (String)dict.get("name");
		leftImage = (String)dict.get("left");
		rightImage = (String)dict.get("right");
		ceilingImage = (String)dict.get("ceiling");
		floorImage = (String)dict.get("floor");
		rearImage = (String)dict.get("rear");
		identifier = (String)dict.get("identifier");
		defaultStyle = (String)dict.get("defaultStyle");
		wallGlowImage = (String)dict.get("wallglow");
		ballTexture = (String)dict.get("ballTexture");

		// Must be set before the styles are parsed, because makePrototypeBrick falls back to it
		// for styles that have no "sound" entry.
		defaultSound = BrickInfo.SoundInfo.makeSoundInfo(dict.get("defaultBrickSound"));

		String shadowColorString = (String)dict.get("shadowColor");
		if (shadowColorString != null)
		{
			try {
				// Parsed as hex in RRGGBBAA order, using a long because eight hex digits can
				// exceed int range. For example, "80402010" gives r=128/255≈0.50, g=64/255≈0.25,
				// b=32/255≈0.13 and a=16/255≈0.06. Text that is not valid hex leaves shadowColor
				// null.
				long colorInt = Long.parseLong(shadowColorString, 16);
				shadowColor = new RGBAColor((colorInt >>> 24) / 255.0f, (colorInt >> 16 & 0xffL) / 255.0f, (colorInt >> 8 & 0xffL) / 255.0f, (colorInt & 0xffL) / 255.0f);
			} catch (NumberFormatException e) { }
		}

		Hashtable styleDicts = (Hashtable) dict.get("styles");
		Enumeration keys = styleDicts.keys();
		while (keys.hasMoreElements())
		{
			// The style's key in the file becomes its name, both in the styles table and in the
			// prototype's style field.
			Object key = keys.nextElement();
			Hashtable thisStyleDict = (Hashtable) styleDicts.get(key);
			BrickInfo protoBrick = makePrototypeBrick(thisStyleDict);
			protoBrick.style = (String) key;
			styles.put(key, protoBrick);
		}

		Hashtable ambientElementDicts = (Hashtable) dict.get("ambientElements");
		if (ambientElementDicts != null){
			keys = ambientElementDicts.keys();
				while (keys.hasMoreElements())
				{
					Object key = keys.nextElement();
					Hashtable ambientDict = (Hashtable) ambientElementDicts.get(key);
					// Each element's class is named in the data, rewritten to this build's
					// package, created through its no-argument constructor, then given its own
					// dictionary through init. An element that fails is logged and left out of the
					// table.
					String className = replaceBrickBreakerPackageName((String) ambientDict.get("class"));
					try
					{
						AmbientElement element = ((AmbientElement) Class.forName(className).newInstance());
						element.init(ambientDict);
						ambientElements.put(key, element);
					}
					catch (Exception e) {
						System.err.println("Couldn't instantiate class: " + className);
						e.printStackTrace();
					}
			}
		}
	}
	/**
	 * Cuts the data files' package prefix and puts this build's package root in its place. The
	 * root is this class's name with ".game.Theme" removed, for example
	 * "com.welronix.brickbreaker_demobuynow".
	 */
	private static String replaceBrickBreakerPackageName(String brokenClassname){
		String suffix = ".game.Theme";
		String myClassName = Theme.class.getCanonicalName();
		String actualPackagePrefix = myClassName.substring(0,myClassName.length() - suffix.length());
		return actualPackagePrefix + brokenClassname.substring(33); // length of package name used in data files!
	}

	/**
	 * Keys absent from a style get fixed defaults: position 0, size and texture scale 1, 100 HP,
	 * opaque white and -1 for every override. Colors are read on a 0–255 scale and stored as 0–1,
	 * so r=128 becomes about 0.50.
	 */
	private BrickInfo makePrototypeBrick(Hashtable dict)
	{
		BrickInfo b = new BrickInfo();
		b.x = getInt(dict.get("x"), 0);
		b.y = getInt(dict.get("y"), 0);
		b.z = getInt(dict.get("z"), 0);
		b.width = getInt(dict.get("width"), 1);
		b.height = getInt(dict.get("height"), 1);
		b.depth = getInt(dict.get("depth"), 1);
		b.texScaleX = getInt(dict.get("texScaleX"), 1);
		b.texScaleY = getInt(dict.get("texScaleY"), 1);
		b.texScaleZ = getInt(dict.get("texScaleZ"), 1);
		b.initialHP = getInt(dict.get("HP"), 100);
		b.maxHP = getInt(dict.get("maxHP"), 100);
		b.r = getInt(dict.get("r"), 255)/255f;
		b.g = getInt(dict.get("g"), 255)/255f;
		b.b = getInt(dict.get("b"), 255)/255f;
		b.a = getInt(dict.get("a"), 255)/255f;
		b.type = getInt(dict.get("type"), 0);
		b.switchID = getInt(dict.get("switchMask"), 0);
		b.switchingID = getInt(dict.get("switchableMask"), 0);
		// Any non-zero value means hidden; a Boolean true also counts, because getInt turns it
		// into 1.
		b.initiallyHidden = (getInt(dict.get("initiallyHidden"), 0) != 0);
		b.specialProbabilityOverride = getFloat(dict.get("specialProbabilityOverride"), -1);
		b.specialOverride = getInt(dict.get("specialOverride"), -1);
		b.itemProbabilityOverride = getFloat(dict.get("itemProbabilityOverride"), -1);
		b.keyProbabilityOverride = getFloat(dict.get("keyProbabilityOverride"), -1);
		b.itemOverride = getInt(dict.get("itemOverride"), -1);
		Hashtable textureTable = (Hashtable) dict.get("textures");
		if (textureTable != null)
		{
			b.textures = new String[textureTable.size()][];
			b.textureHPs = new int[b.textures.length];
			loadTextures(textureTable, b.textures, b.textureHPs);
		}
		textureTable = (Hashtable) dict.get("selectedTextures");
		if (textureTable != null)
		{
			b.selectedTextures = new String[textureTable.size()][];
			b.selectedTextureHPs = new int[b.selectedTextures.length];
			loadTextures(textureTable, b.selectedTextures, b.selectedTextureHPs);
		}

		Object soundInfo = dict.get("sound");
		b.soundInfo = BrickInfo.SoundInfo.makeSoundInfo(soundInfo);
		if (b.soundInfo == null)
		{
			b.soundInfo = defaultSound;
		}

		return b;
	}

	/**
	 * Fills arrays the caller has already sized to the table's entry count. Each key is a decimal
	 * HP value; a non-numeric key makes Integer.parseInt throw. Each entry becomes five names in
	 * the order front, top, bottom, left, right. A single string fills all five, a dictionary
	 * leaves any missing side null, and any other type leaves all five null.
	 */
	private void loadTextures(Hashtable textureTable, String[][] textures, int[] textureHPs)
	{
		int i;
		Enumeration keys = textureTable.keys();
		i = 0;
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			int hp = Integer.parseInt(key);
			textureHPs[i] = hp;
			textures[i] = new String[5];
			Object storedTexture = textureTable.get(key);
			if (storedTexture instanceof String)
			{
				String tex = (String) storedTexture;
				for (int j = 0; j < 5; j++) textures[i][j] = tex;
			} else if (storedTexture instanceof Hashtable)
			{
				Hashtable sides = (Hashtable) storedTexture;
				textures[i][0] = (String)sides.get("front");
				textures[i][1] = (String)sides.get("top");
				textures[i][2] = (String)sides.get("bottom");
				textures[i][3] = (String)sides.get("left");
				textures[i][4] = (String)sides.get("right");
			}
			i++;
		}
		// reorder textures
		for (i = 0; i < textures.length; i++)
		{
			// Hashtable enumeration order is unspecified, so the rows are sorted by HP from
			// highest to lowest. Each pass swaps slot i with any later slot holding more HP, and
			// swaps the HP and its texture row together so they stay paired. For example, keys
			// "30", "100" and "60" end as HPs [100, 60, 30].
			for (int j = i; j < textures.length; j++)
			{
				if (textureHPs[i] < textureHPs[j])
				{
					int tempi = textureHPs[j];
					textureHPs[j] = textureHPs[i];
					textureHPs[i] = tempi;

					String[] temps = textures[j];
					textures[j] = textures[i];
					textures[i] = temps;
				}
			}
		}

	}

	/**
	 * A missing or empty "style" means the default style. An unknown style logs a warning and
	 * falls back to the default prototype. IllegalStateException is thrown only when the default
	 * style is also missing.
	 */
	public BrickInfo makeBrick(Hashtable dict)
	{
		Object style = dict.get("style");
		if (style == null || ((String)style).length() == 0)
		{
			style = defaultStyle;
		}
		BrickInfo protoBrick = (BrickInfo) styles.get(style);
		if (protoBrick == null)
		{
			System.err.println("Warning: style (\"" + style + "\") not found.");
			protoBrick = (BrickInfo) styles.get(defaultStyle);

			// try to get default style just in case.
			if (protoBrick == null)
			{
				throw new IllegalStateException("The default style (\"" + defaultStyle + "\") is missing!");
			}
		}

		BrickInfo b = new BrickInfo();
		// Records the requested name even when the prototype came from the default style after an
		// unknown-style fallback.
		b.style = (String)style;
		b.x = getInt(dict.get("x"), protoBrick.x);
		b.y = getInt(dict.get("y"), protoBrick.y);
		b.z = getInt(dict.get("z"), protoBrick.z);
		b.texScaleX = getInt(dict.get("texScaleX"), protoBrick.texScaleX);
		b.texScaleY = getInt(dict.get("texScaleY"), protoBrick.texScaleY);
		b.texScaleZ = getInt(dict.get("texScaleZ"), protoBrick.texScaleZ);
		b.width = getInt(dict.get("width"), protoBrick.width);
		b.height = getInt(dict.get("height"), protoBrick.height);
		b.depth = getInt(dict.get("depth"), protoBrick.depth);
		b.initialHP = getInt(dict.get("HP"), protoBrick.initialHP);
		b.maxHP = getInt(dict.get("maxHP"), protoBrick.maxHP);
		// The prototype color is turned back into the 0–255 integer scale so that a level value
		// and the fallback both go through the same division by 255.
		b.r = getInt(dict.get("r"), (int) (protoBrick.r * 255)) / 255f;
		b.g = getInt(dict.get("g"), (int) (protoBrick.g * 255)) / 255f;
		b.b = getInt(dict.get("b"), (int) (protoBrick.b * 255)) / 255f;
		b.a = getInt(dict.get("a"), (int) (protoBrick.a * 255)) / 255f;
		b.type = getInt(dict.get("type"), protoBrick.type);
		b.switchID = getInt(dict.get("switchMask"), protoBrick.switchID);
		b.switchingID = getInt(dict.get("switchableMask"), protoBrick.switchingID);
		b.initiallyHidden = (getInt(dict.get("initiallyHidden"), protoBrick.initiallyHidden ? 1 : 0) != 0);
		b.specialProbabilityOverride = getFloat(dict.get("specialProbabilityOverride"), protoBrick.specialProbabilityOverride);
		b.specialOverride = getInt(dict.get("specialOverride"), protoBrick.specialOverride);
		b.itemProbabilityOverride = getFloat(dict.get("itemProbabilityOverride"), protoBrick.itemProbabilityOverride);
		b.keyProbabilityOverride = getFloat(dict.get("keyProbabilityOverride"), protoBrick.keyProbabilityOverride);
		b.itemOverride = getInt(dict.get("itemOverride"), protoBrick.itemOverride);

		Hashtable textureTable = (Hashtable) dict.get("textures");
		if (textureTable != null)
		{
			b.textures = new String[textureTable.size()][];
			b.textureHPs = new int[b.textures.length];
			loadTextures(textureTable, b.textures, b.textureHPs);
		}else{
			// Without its own "textures", the brick shares the prototype's arrays rather than
			// copies. A change to them reaches the prototype and every brick of that style.
			b.textures = protoBrick.textures;
			b.textureHPs = protoBrick.textureHPs;
		}
		textureTable = (Hashtable) dict.get("selectedTextures");
		if (textureTable != null)
		{
			b.selectedTextures = new String[textureTable.size()][];
			b.selectedTextureHPs = new int[b.selectedTextures.length];
			loadTextures(textureTable, b.selectedTextures, b.selectedTextureHPs);
		}else{
			b.selectedTextures = protoBrick.selectedTextures;
			b.selectedTextureHPs = protoBrick.selectedTextureHPs;
		}
		Object soundInfo = dict.get("sound");
		b.soundInfo = BrickInfo.SoundInfo.makeSoundInfo(soundInfo);
		if (b.soundInfo == null)
		{
			b.soundInfo = protoBrick.soundInfo;
		}
		return b;
	}

	/**
	 * Narrowing follows Java casts: a Long keeps its low 32 bits, and Float or Double truncate
	 * toward zero, so 2.9 gives 2 and -2.9 gives -2. Strings must be whole numbers, since "2.5"
	 * makes parseInt throw. Booleans give 1 or 0, and any other type gives the default.
	 */
	private int getInt(Object o, int defaultValue)
	{
		return o == null ? defaultValue :
		o instanceof Byte ? ((Byte)o).byteValue() :
		o instanceof Short ? ((Short)o).shortValue() :
		o instanceof Integer ? ((Integer)o).intValue() :
		o instanceof Long ?  (int) ((Long) o).longValue() :
		o instanceof Float ? ((Float)o).intValue() :
		o instanceof Double ? ((Double)o).intValue() :
		o instanceof String ? Integer.parseInt((String)o) :
		o instanceof Boolean ?( ((Boolean)o).booleanValue() ? 1 : 0) :
		defaultValue;
	}

	/**
	 * Unlike getInt, there is no Boolean branch here, so a Boolean value yields the default.
	 */
	private float getFloat(Object o, float defaultValue)
	{
		return o == null ? defaultValue :
		o instanceof Byte ? ((Byte)o).byteValue() :
		o instanceof Short ? ((Short)o).shortValue() :
		o instanceof Integer ? ((Integer)o).intValue() :
		o instanceof Long ?  ((Long) o).longValue() :
		o instanceof Float ? ((Float)o).floatValue() :
		o instanceof Double ? ((Double)o).floatValue() :
		o instanceof String ? Float.parseFloat((String)o) :
		defaultValue;
	}

	/**
	 * A null style means the default one. An unknown name returns null, with no fallback as in
	 * makeBrick.
	 */
	public BrickInfo getPrototypeBrick(String style)
	{
		if (style == null) style = defaultStyle;
		return (BrickInfo) styles.get(style);
	}

	public AmbientElement getAmbientElement(String name){
		return (AmbientElement) ambientElements.get(name);
	}

	public String getName(){ return name; }

	public String getIdentifier() { return identifier; }

	public String getLeftImage(){return leftImage;}
	public String getRightImage(){return rightImage;}
	public String getCeilingImage(){return ceilingImage;}
	public String getFloorImage(){return floorImage;}
	public String getRearImage(){return rearImage;}
	public Enumeration getBrickStyles(){ return styles.keys(); }

	public String getDefaultStyle()
	{
		return defaultStyle;
	}

	public String getWallGlowTexture()
	{
		return wallGlowImage;
	}

	public String getBallTexture()
	{
		return ballTexture;
	}

	public RGBAColor getShadowColor()
	{
		return shadowColor;
	}

	public TextureAtlas getBrickAtlas()
	{
		if (brickAtlas == null) createBrickAtlas();
		return brickAtlas;
	}

	/**
	 * Collects every distinct non-null texture name, normal and selected, across all styles, so
	 * each image appears once in the atlas. The names reach the atlas in the set's iteration
	 * order.
	 */
	private void createBrickAtlas()
	{
		Set imagesUsed = new Set();
		Enumeration styleBrickInfos = styles.elements();
		while (styleBrickInfos.hasMoreElements())
		{
			BrickInfo info = (BrickInfo) styleBrickInfos.nextElement();
			for (int i = 0; i < info.textures.length; i++)
			{
				for (int j = 0; j < info.textures[i].length; j++)
				{
					if (info.textures[i][j] != null)
					{
						imagesUsed.add(info.textures[i][j]);
					}
				}
			}
			if (info.selectedTextures != null) {
				for (int i = 0; i < info.selectedTextures.length; i++) {
					for (int j = 0; j < info.selectedTextures[i].length; j++) {
						if (info.selectedTextures[i][j] != null) {
							imagesUsed.add(info.selectedTextures[i][j]);
						}
					}
				}
			}
		}
		Vector namesVector = new Vector(imagesUsed.size());
		Enumeration namesEnumeration = Collections.enumeration(imagesUsed);
		while (namesEnumeration.hasMoreElements())
		{
			namesVector.addElement(namesEnumeration.nextElement());
		}

		brickAtlas = new TextureAtlas(namesVector, 4);
	}

	/**
	 * Gathers the union of the theme's default sounds and the sounds of every style's prototype;
	 * the set keeps each name once.
	 */
	public Set getAllSounds()
	{
		Set sounds = new Set();
		addSoundsToSet(defaultSound.getAllSounds(), sounds);
		Enumeration styleBrickInfos = styles.elements();
		while (styleBrickInfos.hasMoreElements())
		{
			BrickInfo info = (BrickInfo) styleBrickInfos.nextElement();
			addSoundsToSet(info.soundInfo.getAllSounds(), sounds);
		}
		return sounds;
	}

	private void addSoundsToSet(String[] sounds, Set set)
	{
		for (int i = 0; i < sounds.length; i++)
		{
			set.add(sounds[i]);
		}
	}

}
