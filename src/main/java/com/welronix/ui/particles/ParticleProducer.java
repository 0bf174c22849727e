package com.welronix.ui.particles;

import com.welronix.system.PropertyListFetcher;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ParticleProducer implements Movable 
{
	/**
	 * This flag bit is ORed onto a 2D style to make its 3D form. For example, DIRECTIONAL_3D is 1
	 * | 0x8000. is3D and setAnimationStyle test only this bit.
	 */
	private static final int ANIMATION_STYLE_3D = 0x8000;
	/**
	 * Particles start at the producer and radiate outwards from there.
	 */
	public static final int ANIMATION_STYLE_EXPLOSIVE_2D = 0;
	
	/**
	 * Particles are produced in a directional spread controlled by the direction
	 * and spread angle
	 */
	public static final int ANIMATION_STYLE_DIRECTIONAL_2D = 1;
	
	/**
	 * Particles start at the producer and radiate outwards from there.
	 * Values are 3D.
	 */
	public static final int ANIMATION_STYLE_EXPLOSIVE_3D = ANIMATION_STYLE_EXPLOSIVE_2D | ANIMATION_STYLE_3D;
	
	/**
	 * Particles are produced in a directional spread controlled by the direction
	 * and spread angle. Values are 3D.
	 */
	public static final int ANIMATION_STYLE_DIRECTIONAL_3D = ANIMATION_STYLE_DIRECTIONAL_2D | ANIMATION_STYLE_3D;

	/**
	 * A particle producer produces lines.
	 */
	public static final int PARTICLE_TYPE_LINE = 0;
	
	/**
	 * A particle producer produces sprites.
	 */
	public static final int PARTICLE_TYPE_SPRITE = 1;
	
	/**
	 * Particles from this producer are composited with the background.
	 */
	public static final int BLENDING_MODE_COMPOSITE = 0;
	
	/**
	 * Particles from this producer will blend with the background using additive blending.
	 */
	public static final int BLENDING_MODE_ADD = 1;
	
	/**
	 * These ids are consecutive from 0 and index MINIMUM_VALUES, MAXIMUM_VALUES and PROPERTY_TYPES
	 * in the same order. They are also passed to the native side, so reordering or inserting one
	 * shifts every table row.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_X 				= 0;
	public static final int PROPERTY_PRODUCER_POSITION_Y 				= PROPERTY_PRODUCER_POSITION_X + 1;
	public static final int PROPERTY_PRODUCER_POSITION_Z				= PROPERTY_PRODUCER_POSITION_Y + 1;
	public static final int PROPERTY_PRODUCER_RADIUS_X					= PROPERTY_PRODUCER_POSITION_Z + 1;
	public static final int PROPERTY_PRODUCER_RADIUS_Y					= PROPERTY_PRODUCER_RADIUS_X + 1;
	public static final int PROPERTY_PRODUCER_RADIUS_Z					= PROPERTY_PRODUCER_RADIUS_Y + 1;
	public static final int PROPERTY_PRODUCER_SPREAD_ANGLE				= PROPERTY_PRODUCER_RADIUS_Z + 1;
	public static final int PROPERTY_PRODUCER_DIRECTION_THETA			= PROPERTY_PRODUCER_SPREAD_ANGLE + 1;
	public static final int PROPERTY_PRODUCER_DIRECTION_PHI				= PROPERTY_PRODUCER_DIRECTION_THETA + 1;
	public static final int PROPERTY_PARTICLE_BIRTH_SIZE				= PROPERTY_PRODUCER_DIRECTION_PHI + 1;
	public static final int PROPERTY_PARTICLE_DEATH_SIZE				= PROPERTY_PARTICLE_BIRTH_SIZE + 1;
	public static final int PROPERTY_PARTICLE_SIZE_VARIATION			= PROPERTY_PARTICLE_DEATH_SIZE + 1;
	public static final int PROPERTY_GRAVITY							= PROPERTY_PARTICLE_SIZE_VARIATION + 1;
	public static final int PROPERTY_RESISTANCE							= PROPERTY_GRAVITY + 1;
	public static final int PROPERTY_PARTICLE_VELOCITY					= PROPERTY_RESISTANCE + 1;
	public static final int PROPERTY_PRODUCER_RATE						= PROPERTY_PARTICLE_VELOCITY + 1;
	public static final int PROPERTY_PARTICLE_LIFESPAN					= PROPERTY_PRODUCER_RATE + 1;
	public static final int PROPERTY_PARTICLE_LIFESPAN_VARIATION		= PROPERTY_PARTICLE_LIFESPAN + 1;
	public static final int PROPERTY_PARTICLE_BIRTH_COLOR				= PROPERTY_PARTICLE_LIFESPAN_VARIATION + 1;
	public static final int PROPERTY_PARTICLE_DEATH_COLOR				= PROPERTY_PARTICLE_BIRTH_COLOR + 1;
	public static final int PROPERTY_PARTICLE_INITIAL_ROTATION			= PROPERTY_PARTICLE_DEATH_COLOR + 1;
	public static final int PROPERTY_PARTICLE_ROTATION_SPEED			= PROPERTY_PARTICLE_INITIAL_ROTATION + 1;
	
	/**
	 * The private ids continue after the public ones and have no rows in the range or type tables.
	 * They are used only to choose a branch in configureNonAnimatibleSetting.
	 */
	private static final int PROPERTY_PRODUCER_SEED						= PROPERTY_PARTICLE_ROTATION_SPEED + 1;
	private static final int PROPERTY_RANDOMIZE_VELOCITY				= PROPERTY_PRODUCER_SEED + 1;
	private static final int PROPERTY_PARTICLE_TYPE						= PROPERTY_RANDOMIZE_VELOCITY + 1;
	private static final int PROPERTY_SORT_ORDER						= PROPERTY_PARTICLE_TYPE + 1;
	private static final int PROPERTY_BLENDING_MODE						= PROPERTY_SORT_ORDER + 1;
	private static final int PROPERTY_TEXTURE							= PROPERTY_BLENDING_MODE + 1;
	
	/**
	 * Declared in a static context, so the destroyer holds no reference to any producer. It needs
	 * only the native handle.
	 */
	private static final NativeObjectDestroyer PARTICLE_PRODUCER_DESTROYER = new NativeObjectDestroyer()
	{
		@Override
		public void destroy(long nativeObject)
		{
			destroyNativeObject(nativeObject);
		}
	};

	/**
	 * Particles are sorted from youngest to oldest, so younger particles show on
	 * top of older particles.
	 */
	public static final int SORT_ORDER_YOUNGEST_ON_TOP = 1;
	
	/**
	 * Particles are sorted from oldest to youngest, so older particles show on
	 * top of younger particles.
	 */
	public static final int SORT_ORDER_OLDEST_ON_TOP = 2;
	
	/**
	 * Particles are sorted so that particles with the least Z come on top of particles
	 * with more Z.
	 */
	public static final int SORT_ORDER_LEAST_Z_ON_TOP = 3;
	
	/**
	 * Particles won't be sorted.
	 */
	public static final int SORT_ORDER_NONE = 0;
	
	/**
	 * A seed of zero means that the ParticleProducer should use a shared
	 * random number generator.
	 */
	public static final int RANDOM_SEED_USE_SHARED_GENERATOR = 0;
	
	/**
	 * Maps a resource path to its parsed root table. The same table instance is handed to every
	 * producer built from that path.
	 */
	static final Hashtable<String, Hashtable> cache = new Hashtable<String, Hashtable>();
	
	private static native void addKeyFrame(long context, int property, float time, float value);
	private static native void addKeyFrame(long context, int property, float time, byte red, byte green, byte blue, byte alpha);
	private static native long createNativeObject();
	private static native void destroyNativeObject(long nativeObject);
	
	/**
	 * Clears the cache of loaded particle configurations.
	 */
	public static void clearCache() {
		// Producers already built keep their native settings. Only later loads parse the resource
		// again.
		cache.clear();
	}
	
	@SuppressWarnings("unchecked")
	private static Hashtable fetchConfigDataFromCacheOrLoad(String resourcePath) throws IOException {
		Hashtable data = cache.get(resourcePath);
		if (data == null) {
			// The path is mapped through the universal file map before loading. The cache key
			// stays the unmapped path.
			data = (Hashtable) new PropertyList(ResourceLoader.getInstance().loadResource((String) Layout.getUniversalFileMap().get(resourcePath))).getRootObject();
			cache.put(resourcePath, data);
		}
		return data;
	}
	
	private static native int getAnimationStyle(long context);
	private static native int getBlendingMode(long context);
	private static native RGBAColor getColorProperty(long context, int property, float time);
	private static native float getCurrentTime(long context);
	private static native float getFloatProperty(long context, int property, float time);
	private static native boolean getLoops(long context);
	private static native float getNextKeyFrame(long context, int property, float time);
	private static native int getParticleType(long context);
	private static native void getPosition(long context, Point3D point);
	private static native int getRandomSeed(long context);
	private static native boolean getRandomizesVelocity(long context);
	private static native float getSequenceLength(long context);
	private static native int getSortOrder(long context);
	private static native String getTextureName(long context);
	
	private static native boolean removeKeyFrame(long context, int property, float time);
	
	private static native void setAnimationStyle(long context, int animationStyle);
	private static native void setBlendingMode(long context, int blendingMode);

	private static native void setCurrentTime(long context, float time);

	private static native void setLoops(long context, boolean loops);
	private static native void setParticleType(long context, int type);
	private static native void setPosition(long context, float x, float y, float z);
	private static native void setProperty(long context, int property, float time, float value);
	private static native void setProperty(long context, int property, float time, byte red, byte green, byte blue, byte alpha);
	private static native void setRandomizesVelocity(long context, boolean randomizes);
	private static native void setRandomSeed(long context, int seed);
	private static native void setSequenceLength(long context, float sequenceLength);
	
	private static native void setSortOrder(long context, int sortOrder);
	private static native void setTextureName(long context, String textureName);

	private static final String CSSettingNameProducerPositionX = "posx";
	private static final String CSSettingNameProducerPositionY = "posy";
	private static final String CSSettingNameProducerPositionZ = "posz";
	private static final String CSSettingNameProducerRadiusX = "radx";
	private static final String CSSettingNameProducerRadiusY = "rady";
	private static final String CSSettingNameProducerRadiusZ = "radz";
	private static final String CSSettingNameProducerSpreadAngle = "spread";
	private static final String CSSettingNameProducerDirectionTheta = "dirt";
	private static final String CSSettingNameProducerDirectionPhi = "dirp";
	private static final String CSSettingNameBirthSize = "birthSize";
	private static final String CSSettingNameDeathSize = "deathSize";
	private static final String CSSettingNameSizeVariation = "sizeVariation";
	private static final String CSSettingNameGravity = "gravity";
	private static final String CSSettingNameResistance = "resistance";
	private static final String CSSettingNameVelocity = "velocity";
	private static final String CSSettingNameBirthrate = "birthrate";
	private static final String CSSettingNameLifespan = "lifespan";
	private static final String CSSettingNameLifespanVariation = "variation";
	private static final String CSSettingNameInitialRotation = "rotation";
	private static final String CSSettingNameRotationSpeed = "rotationSpeed";
	private static final String CSSettingNameBirthColor = "birthColor";
	private static final String CSSettingNameDeathColor = "deathColor";
	private static final String CSSettingNameRandomizeVelocity = "randomizeVelocity";
	private static final String CSSettingNameSeed = "seed";
	private static final String CSSettingNameParticleType = "particleType";
	private static final String CSSettingNameParticleTextureName = "textureName";
	private static final String CSSettingNameParticleSortOrder = "sorting";
	private static final String CSSettingNameBlendingMode = "blendingMode";
	
	private static final int CSParticleProducerPropertyTypeFloat = 0;
	private static final int CSParticleProducerPropertyTypeColor = 1;
	private static final int CSParticleProducerPropertyTypeInt = 2;
	private static final int CSParticleProducerPropertyTypeString = 3;

	/**
	 * There is one entry per public property id, and the index equals the id.
	 */
	private static final float[] MINIMUM_VALUES = new float[] {
		Float.NEGATIVE_INFINITY, // Position X
		Float.NEGATIVE_INFINITY, // Position Y
		Float.NEGATIVE_INFINITY, // Position Z
		0, // Producer radius X
		0, // Producer radius Y
		0, // Producer radius Z
		0, // Spread angle
		Float.NEGATIVE_INFINITY, // Producer direction theta
		Float.NEGATIVE_INFINITY, // Producer direction phi
		0, // Particle birth size
		0, // Particle death size
		0, // Particle size variation
		Float.NEGATIVE_INFINITY, // Particle gravity
		0, // Particle resistance
		0, // Particle velocity
		0, // Producer rate
		0, // Particle lifespan
		0, // Particle lifespan variation
		Float.NaN, // Particle birth color (not used)
		Float.NaN, // Particle death color (not used)
		Float.NEGATIVE_INFINITY, // Particle initial rotation
		Float.NEGATIVE_INFINITY, // Particle rotation speed
	};
	
	private static final float[] MAXIMUM_VALUES = new float[] {
		Float.POSITIVE_INFINITY, // Position X
		Float.POSITIVE_INFINITY, // Position Y
		Float.POSITIVE_INFINITY, // Position Z
		Float.POSITIVE_INFINITY, // Producer radius X
		Float.POSITIVE_INFINITY, // Producer radius Y
		Float.POSITIVE_INFINITY, // Producer radius Z
		(float) Math.PI, // Spread angle
		Float.POSITIVE_INFINITY, // Producer direction theta
		Float.POSITIVE_INFINITY, // Producer direction phi
		Float.POSITIVE_INFINITY, // Particle birth size
		Float.POSITIVE_INFINITY, // Particle death size
		1, // Particle size variation
		Float.POSITIVE_INFINITY, // Particle gravity
		Float.POSITIVE_INFINITY, // Particle resistance
		Float.POSITIVE_INFINITY, // Particle velocity
		Float.POSITIVE_INFINITY, // Producer rate
		Float.POSITIVE_INFINITY, // Particle lifespan
		1, // Particle lifespan variation
		Float.NaN, // Particle birth color (not used)
		Float.NaN, // Particle death color (not used)
		Float.POSITIVE_INFINITY, // Particle initial rotation
		Float.POSITIVE_INFINITY, // Particle rotation speed
	};
	
	private static final int[] PROPERTY_TYPES = new int[] {
		CSParticleProducerPropertyTypeFloat, // Position X
		CSParticleProducerPropertyTypeFloat, // Position Y
		CSParticleProducerPropertyTypeFloat, // Position Z
		CSParticleProducerPropertyTypeFloat, // Producer radius X
		CSParticleProducerPropertyTypeFloat, // Producer radius Y
		CSParticleProducerPropertyTypeFloat, // Producer radius Z
		CSParticleProducerPropertyTypeFloat, // Spread angle
		CSParticleProducerPropertyTypeFloat, // Producer direction theta
		CSParticleProducerPropertyTypeFloat, // Producer direction phi
		CSParticleProducerPropertyTypeFloat, // Particle birth size
		CSParticleProducerPropertyTypeFloat, // Particle death size
		CSParticleProducerPropertyTypeFloat, // Particle size variation
		CSParticleProducerPropertyTypeFloat, // Particle gravity
		CSParticleProducerPropertyTypeFloat, // Particle resistance
		CSParticleProducerPropertyTypeFloat, // Particle velocity
		CSParticleProducerPropertyTypeFloat, // Producer rate
		CSParticleProducerPropertyTypeFloat, // Particle lifespan
		CSParticleProducerPropertyTypeFloat, // Particle lifespan variation
		CSParticleProducerPropertyTypeColor, // Particle birth color
		CSParticleProducerPropertyTypeColor, // Particle death color
		CSParticleProducerPropertyTypeFloat, // Particle initial rotation
		CSParticleProducerPropertyTypeFloat, // Particle rotation speed
	};
	
	private long context;
	private ParticleSystem system;
	
	/**
	 * One scratch point is shared by every producer. Each position method fills it and reads it
	 * before returning. Methods that return a point copy it, so callers never receive the shared
	 * instance.
	 */
	private static final Point3D tempPoint = new Point3D();
	
	public ParticleProducer() {
		context = createNativeObject();
		// Ties the native context to this producer through PARTICLE_PRODUCER_DESTROYER. The
		// reference object is not kept in any field here.
		new NativeObjectDestructionReference(this, context, PARTICLE_PRODUCER_DESTROYER);
	}
	
	public ParticleProducer(String resourcePath) throws IOException {
		this(fetchConfigDataFromCacheOrLoad(resourcePath));
	}
	
	@SuppressWarnings("unchecked")
	public ParticleProducer(Hashtable configData) {
		// The native object must exist before any setting is applied. The producer has no system
		// yet, so the restrictions on switching style, type or blending mode cannot fire here.
		this();
		
		setAnimationStyle(PropertyListFetcher.convertToInt(configData.get("animationStyle")));
		setSequenceLength(PropertyListFetcher.convertToFloat(configData.get("duration")));
		// The config data must contain a "settings" table. Each individual setting may be absent,
		// in which case the native default remains.
		Hashtable settings = (Hashtable) configData.get("settings");
		configureSetting(settings, CSSettingNameProducerPositionX, PROPERTY_PRODUCER_POSITION_X, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerPositionY, PROPERTY_PRODUCER_POSITION_Y, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerPositionZ, PROPERTY_PRODUCER_POSITION_Z, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRadiusX, PROPERTY_PRODUCER_RADIUS_X, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRadiusY, PROPERTY_PRODUCER_RADIUS_Y, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerSpreadAngle, PROPERTY_PRODUCER_SPREAD_ANGLE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerDirectionTheta, PROPERTY_PRODUCER_DIRECTION_THETA, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerDirectionPhi, PROPERTY_PRODUCER_DIRECTION_PHI, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameBirthSize, PROPERTY_PARTICLE_BIRTH_SIZE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameDeathSize, PROPERTY_PARTICLE_DEATH_SIZE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameSizeVariation, PROPERTY_PARTICLE_SIZE_VARIATION, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameGravity, PROPERTY_GRAVITY, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameResistance, PROPERTY_RESISTANCE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameVelocity, PROPERTY_PARTICLE_VELOCITY, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameBirthrate, PROPERTY_PRODUCER_RATE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameLifespan, PROPERTY_PARTICLE_LIFESPAN, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameLifespanVariation, PROPERTY_PARTICLE_LIFESPAN_VARIATION, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameInitialRotation, PROPERTY_PARTICLE_INITIAL_ROTATION, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameRotationSpeed, PROPERTY_PARTICLE_ROTATION_SPEED, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameBirthColor, PROPERTY_PARTICLE_BIRTH_COLOR, CSParticleProducerPropertyTypeColor);
		configureSetting(settings, CSSettingNameDeathColor, PROPERTY_PARTICLE_DEATH_COLOR, CSParticleProducerPropertyTypeColor);
		// Non-animatable settings run after all keyframed ones and read only their first frame.
		// Any frame time is ignored.
		configureNonAnimatibleSetting(settings, CSSettingNameSeed, PROPERTY_PRODUCER_SEED, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameRandomizeVelocity, PROPERTY_RANDOMIZE_VELOCITY, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameParticleType, PROPERTY_PARTICLE_TYPE, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameParticleSortOrder, PROPERTY_SORT_ORDER, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameBlendingMode, PROPERTY_BLENDING_MODE, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameParticleTextureName, PROPERTY_TEXTURE, CSParticleProducerPropertyTypeString);
	}
	
	@SuppressWarnings("unchecked")
	private void configureNonAnimatibleSetting(Hashtable settings, String settingName, int propertyId,
			int propertyType) {
		// A setting with an empty frame list is skipped like a missing one.
		Hashtable setting = (Hashtable) settings.get(settingName);
		if (setting != null) {
			Vector frames = PropertyListFetcher.convertToVector(setting.get("frames"));
			if (frames.size() >= 1) {
				Hashtable frame = (Hashtable) frames.elementAt(0);
				int value;
				String valueStr;
				if (propertyType == CSParticleProducerPropertyTypeString) {
					// Placeholder only; the texture branch uses valueStr.
					value = 0;
					valueStr = PropertyListFetcher.convertToString(frame.get("value"));
				} else {
					value = PropertyListFetcher.convertToInt(frame.get("value"));
					valueStr = null;
				}
				switch (propertyId) {
				case PROPERTY_PRODUCER_SEED:
					setRandomSeed(context, value);
					break;
				case PROPERTY_RANDOMIZE_VELOCITY:
					// Any nonzero int counts as true.
					setRandomizesVelocity(context, value != 0);
					break;
				case PROPERTY_PARTICLE_TYPE:
					// Particle type, sort order and blending mode go through the public setters,
					// so invalid values throw IllegalArgumentException. Seed, velocity randomizing
					// and texture go straight to the native side.
					setParticleType(value);
					break;
				case PROPERTY_SORT_ORDER:
					setSortOrder(value);
					break;
				case PROPERTY_BLENDING_MODE:
					setBlendingMode(value);
					break;
				case PROPERTY_TEXTURE:
					setTextureName(context, valueStr);
					break;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void configureSetting(Hashtable settings, String settingName, int propertyId, int propertyType) {
		Hashtable setting = (Hashtable) settings.get(settingName);
		if (setting != null) {
			// Every frame becomes a keyframe, in list order. One bad time or value throws partway
			// through, after earlier frames were already added.
			Vector frames = PropertyListFetcher.convertToVector(setting.get("frames"));
			if (frames.size() >= 1) {
				Iterator i = frames.iterator();
				while (i.hasNext()) {
					Hashtable frame = (Hashtable) i.next();
					float time = PropertyListFetcher.convertToFloat(frame.get("time"));
					// Keyframe times must be at least 0.
					validateTime(time);
					if (propertyType == CSParticleProducerPropertyTypeFloat) {
						float value = PropertyListFetcher.convertToFloat(frame.get("value"));
						// Only float values are range-checked. Color frames are stored as given.
						validateValue(propertyId, value);
						addKeyFrame(context, propertyId, time, value);
					} else {
						// premultiply components by alpha here!
						float alpha = PropertyListFetcher.convertToFloat(frame.get("alpha"));
						// Color components are premultiplied by alpha before being stored as
						// bytes. For example, red 1.0 with alpha 0.5 gives 127.5, which the cast
						// truncates to 127. Full intensity, 255, is stored as byte -1, which has
						// the same bit pattern 0xFF. Components are expected in 0..1.
						byte red = (byte) (PropertyListFetcher.convertToFloat(frame.get("red")) * alpha * 255);
						byte green = (byte) (PropertyListFetcher.convertToFloat(frame.get("green")) * alpha * 255);
						byte blue = (byte) (PropertyListFetcher.convertToFloat(frame.get("blue")) * alpha * 255);
						byte a = (byte) (alpha * 255);
						addKeyFrame(context, propertyId, time, red, green, blue, a);
					}
				}
			}
		}
	}

	/**
	 * Ids above PROPERTY_PARTICLE_ROTATION_SPEED are the non-animatable settings, which have no
	 * entry in PROPERTY_TYPES. With both flags false, any id up to rotation speed passes whatever
	 * its type.
	 */
	private static void validateProperty(int property, boolean floatProperty, boolean colorProperty) {
		if (property > PROPERTY_PARTICLE_ROTATION_SPEED)
			throw new IllegalArgumentException("Invalid property");
		if (floatProperty && PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeFloat)
			throw new IllegalArgumentException("Invalid property; type of property must be float");
		if (colorProperty && PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeColor)
			throw new IllegalArgumentException("Invalid property; type of property must be color");
	}
	
	private static void validateTime(float time) {
		if (time < 0)
			throw new IllegalArgumentException("time " + time + " is below minimum allowed time (0)");
	}
	
	/**
	 * Only float properties reach this. The color rows of the range tables hold NaN and would
	 * reject every value.
	 */
	private void validateValue(int property, float value) {
		// The check is written as minimum <= value so that a NaN value fails it and is rejected.
		// Ranges come from the tables: spread angle 0..PI, size and lifespan variation 0..1,
		// radii, sizes, velocity, rate and lifespan at least 0.
		if (MINIMUM_VALUES[property] <= value)
			;	// valid value
		else
			throw new IllegalArgumentException("Value must be at least " + MINIMUM_VALUES[property] + ", but it is " + value);
		if (value <= MAXIMUM_VALUES[property])
			;	// valid value
		else
			throw new IllegalArgumentException("Value must be at most " + MAXIMUM_VALUES[property] + ", but it is " + value);
	}

	/**
	 * The time is not checked here, unlike frames loaded from config data.
	 */
	public void addKeyFrame(int property, float time, float value) {
		validateProperty(property, true, false);
		addKeyFrame(context, property, time, value);
	}
	
	/**
	 * Add a color key frame to the particle producer timeline.
	 */
	public void addKeyFrame(int property, float time, RGBAColor color) {
		validateProperty(property, false, true);
		// Unlike the keyframes loaded from config data, these components are not multiplied by
		// alpha here. Each one is scaled by 255 and cast, so 1.0 is stored as byte -1 (0xFF).
		addKeyFrame(context, property, time, (byte) (color.getRed() * 255), (byte) (color.getGreen() * 255), (byte) (color.getBlue() * 255), (byte) (color.getAlpha() * 255));
	}

	/**
	 * Determines the animation style. One of the ANIMATION_STYLE_* constants.
	 */
	public final int getAnimationStyle() {
		return getAnimationStyle(context);
	}
	
	public int getBlendingMode() {
		return getBlendingMode(context);
	}
	
	public RGBAColor getColorProperty(int property, float time) {
		validateProperty(property, false, true);
		return getColorProperty(context, property, time);
	}
	
	/**
	 * Package access only, giving the raw native handle.
	 */
	long getContext() {
		return context;
	}
	
	public float getCurrentTime() {
		return getCurrentTime(context);
	}

	public float getFloatProperty(int property, float time) {
		validateProperty(property, true, false);
		return getFloatProperty(context, property, time);
	}
	
	public boolean getLoops() {
		return getLoops(context);
	}
	
	/**
	 * Checks only that the id is an animatable property. Either float or color properties are
	 * accepted.
	 */
	public float getNextKeyFrame(int property, float afterTime) {
		validateProperty(property, false, false);
		return getNextKeyFrame(context, property, afterTime);
	}
	
	/**
	 * Determines what kind of particle this producer produces, either line or sprite.
	 * @return either PARTICLE_TYPE_LINE or PARTICLE_TYPE_SPRITE
	 */
	public final int getParticleType() {
		return getParticleType(context);
	}
	
	public Point getPosition() {
		getPosition(context, tempPoint);
		// Copies out x and y so the caller does not hold the shared scratch point.
		return new Point.Float(tempPoint.x, tempPoint.y);
	}
	
	/**
	 * Same as getPosition, but includes the Z value.
	 */
	public Point3D getPosition3D() {
		getPosition(context, tempPoint);
		return new Point3D(tempPoint);
	}
	
	public int getRandomSeed() {
		return getRandomSeed(context);
	}
	
	public boolean getRandomizesVelocity() {
		return getRandomizesVelocity(context);
	}
	
	public float getSequenceLength() {
		return getSequenceLength(context);
	}
	
	public int getSortOrder() {
		return getSortOrder(context);
	}
	
	public String getTextureName() {
		return getTextureName(context);
	}
	
	/**
	 * The cast truncates toward zero: 2.7 gives 2, and -2.7 gives -2.
	 */
	public int getX() {
		getPosition(context, tempPoint);
		return (int) tempPoint.x;
	}
	
	/**
	 * Returns the X value of the position as a float, without allocating a Point.
	 */
	public float getXf() {
		getPosition(context, tempPoint);
		return tempPoint.x;
	}
	
	public int getY() {
		getPosition(context, tempPoint);
		return (int) tempPoint.y;
	}
	
	/**
	 * Returns the Y value of the position as a float, without allocating a Point.
	 */
	public float getYf() {
		getPosition(context, tempPoint);
		return tempPoint.y;
	}
	
	/**
	 * Gets the Z value of the particle producer's position.
	 */
	public float getZ() {
		getPosition(context, tempPoint);
		return tempPoint.z;
	}
	
	/**
	 * Returns whether this producer uses a 3D animation style.
	 */
	public final boolean is3D() {
		return (getAnimationStyle(context) & ANIMATION_STYLE_3D) != 0;
	}
	
	public boolean removeKeyFrame(int property, float time) {
		validateProperty(property, false, false);
		return removeKeyFrame(context, property, time);
	}

	/**
	 * Only the four listed styles are accepted.
	 */
	public void setAnimationStyle(int style) {
		if (!(style == ANIMATION_STYLE_EXPLOSIVE_2D ||
				style == ANIMATION_STYLE_DIRECTIONAL_2D ||
				style == ANIMATION_STYLE_EXPLOSIVE_3D ||
				style == ANIMATION_STYLE_DIRECTIONAL_3D))
			throw new IllegalArgumentException("Invalid animation style: " + style);
		
		// check if we would switch between the 3D and 2D style
		if (system != null && (style & ANIMATION_STYLE_3D) != (getAnimationStyle(context) & ANIMATION_STYLE_3D))
			throw new IllegalStateException("Cannot switch from 2D to 3D animation style once added to a system.");
		setAnimationStyle(context, style);
	}

	/**
	 * Sets how this ParticleProducer will blend with the background.  Values are
	 * BLENDING_MODE_ADD and BLENDING_MODE_COMPOSITE.
	 */
	public void setBlendingMode(int mode) {
		if (mode != BLENDING_MODE_ADD && mode != BLENDING_MODE_COMPOSITE)
			throw new IllegalArgumentException("Invalid blending mode: " + mode);
		// Re-setting the current mode is allowed even while in a system. Only an actual change is
		// refused.
		if (mode != getBlendingMode(context)) {
			if (system != null) {
				throw new IllegalStateException("Cannot change blending mode after adding producer to system.");
			}
			setBlendingMode(context, mode);
		}
	}

	public void setCurrentTime(float time) {
		validateTime(time);
		setCurrentTime(context, time);
	}

	/**
	 * Specifies whether the producer loops.
	 */
	public void setLoops(boolean loops) {
		setLoops(context, loops);
	}
	
	/**
	 * Sets the particle type to either PARTICLE_TYPE_LINE or 
	 * PARTICLE_TYPE_SPRITE.
	 */
	public void setParticleType(int type) {
		if (type != PARTICLE_TYPE_LINE && type != PARTICLE_TYPE_SPRITE)
			throw new IllegalArgumentException("Invalid particle type: " + type);
		// Re-setting the current type is allowed even while in a system.
		if (type != getParticleType(context)) {
			if (system != null) {
				throw new IllegalStateException("Cannot change particle type after adding producer to a system.");
			}
			setParticleType(context, type);
		}
	}

	/**
	 * Sets the X and Y position of this ParticleProducer, keeping its Z value.
	 */
	public void setPosition(float x, float y) {
		// Z is read back first so that only x and y change.
		getPosition(context, tempPoint);
		setPosition(context, x, y, tempPoint.z);
	}
	
	/**
	 * Sets the position of this ParticleProducer.
	 */
	public void setPosition(float x, float y, float z) {
		setPosition(context, x, y, z);
	}
	
	/**
	 * Sets the X and Y position of this ParticleProducer, keeping its Z value.
	 */
	public void setPosition(int x, int y) {
		getPosition(context, tempPoint);
		// Int coordinates are widened to float without loss within the float range.
		setPosition(context, x, y, tempPoint.z);
	}
	
	/**
	 * Sets the position of this ParticleProducer.
	 */
	public void setPosition(Point3D position) {
		setPosition(context, position.x, position.y, position.z);
	}
	
	/**
	 * Sets the X and Y position of this ParticleProducer, keeping its Z value.
	 */
	public void setPosition(Point position) {
		getPosition(context, tempPoint);
		setPosition(context, position.getXf(), position.getYf(), tempPoint.z);
	}
	
	/**
	 * Sets a property to the given value at the given time.
	 * @param property One of the PROPERTY_ constants
	 */
	public void setProperty(int property, float time, float value) {
		validateProperty(property, true, false);
		setProperty(context, property, time, value);
	}
	
	/**
	 * Sets a color property to the given value at the given time.
	 * @param property One of the PROPERTY_ constants
	 */
	public void setProperty(int property, float time, RGBAColor color) {
		validateProperty(property, false, true);
		// As in addKeyFrame with an RGBAColor, the components are scaled by 255 without alpha
		// premultiplication.
		setProperty(context, property, time, (byte) (color.getRed() * 255), (byte) (color.getGreen() * 255), (byte) (color.getBlue() * 255), (byte) (color.getAlpha() * 255));
	}
	
	/**
	 * Sets the seed used to make this particle producer deterministic.
	 * RANDOM_SEED_USE_SHARED_GENERATOR indicates that this producer uses a
	 * shared random number generator instead of its own seed.
	 */
	public void setRandomSeed(int seed) {
		// RANDOM_SEED_USE_SHARED_GENERATOR (0) makes the producer use the shared generator instead
		// of its own.
		setRandomSeed(context, seed);
	}
	
	public void setRandomizesVelocity(boolean randomizesVelocity) {
		setRandomizesVelocity(context, randomizesVelocity);
	}

	public void setSequenceLength(float sequenceLength) {
		// A sequence length must be at least 0, the same rule as keyframe times.
		validateTime(sequenceLength);
		setSequenceLength(context, sequenceLength);
	}
	
	/**
	 * Sets the sort order of the particle producer. The value must be one of
	 * the SORT_ORDER_* constants.
	 */
	public void setSortOrder(int sortOrder) {
		// Unlike type and blending mode, the sort order may change while the producer is in a
		// system.
		if (!(sortOrder == SORT_ORDER_NONE ||
				sortOrder == SORT_ORDER_YOUNGEST_ON_TOP ||
				sortOrder == SORT_ORDER_OLDEST_ON_TOP ||
				sortOrder == SORT_ORDER_LEAST_Z_ON_TOP))
			throw new IllegalArgumentException("Invalid sort order");
		setSortOrder(context, sortOrder);
	}

	/**
	 * Sets the ParticleSystem this producer belongs to.
	 */
	void setSystem(ParticleSystem system) {
		// Passing null detaches the producer and lifts the restrictions on style, type and
		// blending mode changes.
		this.system = system;
		
	}
	
	/**
	 * Sets the texture name used to fill in particles produced by this producer.
	 */
	public void setTextureName(String textureName) {
		setTextureName(context, textureName);
	}

	/**
	 * Sets the X value of the particle producer's position.
	 */
	public void setX(float x) {
		// Each single-axis setter reads the whole position and writes it back with one axis
		// replaced.
		getPosition(context, tempPoint);
		setPosition(context, x, tempPoint.y, tempPoint.z);
	}

	/**
	 * Sets the X value of the particle producer's position.
	 */
	public void setX(int x) {
		getPosition(context, tempPoint);
		setPosition(context, x, tempPoint.y, tempPoint.z);
	}

	/**
	 * Sets the Y value of the particle producer's position.
	 */
	public void setY(float y) {
		getPosition(context, tempPoint);
		setPosition(context, tempPoint.x, y, tempPoint.z);
	}

	/**
	 * Sets the Y value of the particle producer's position.
	 */
	public void setY(int y) {
		getPosition(context, tempPoint);
		setPosition(context, tempPoint.x, y, tempPoint.z);
	}

	/**
	 * Sets the Z value of the particle producer's position.
	 */
	public void setZ(float z) {
		getPosition(context, tempPoint);
		setPosition(context, tempPoint.x, tempPoint.y, z);
	}
}
