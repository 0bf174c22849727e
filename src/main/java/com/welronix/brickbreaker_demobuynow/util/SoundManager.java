/*
 * Loads, caches and plays game sound effects by file name, and manages one background-music track.
 * A static initializer fills the per-name priority, duration and brick-hit tables, builds the
 * two-part laser and end-of-level sounds, and then applies the saved music choice. play() goes
 * through load(), which caches each Sound in soundMap, and passes the priority looked up for that
 * name. Music is driven by currentMusic together with the musicPlaying flag: setBGMTrack swaps the
 * track and starts it only while playMusic is in effect. doLaserEnd relies on preloadLaser having
 * assigned laserEndSound first.
 */
package com.welronix.brickbreaker_demobuynow.util;

import com.welronix.system.Preferences;
import com.welronix.util.Set;
import com.welronix.util.ToIntHashtable;

import java.util.Hashtable;

public class SoundManager {
	/**
	 * Track that playMusic and stopMusic act on; null when music is set to BGM_OFF.
	 */
	private static Sound currentMusic;
	/**
	 * Records whether music should be audible, separately from which track is current, so a track
	 * chosen later through setBGMTrack starts by itself.
	 */
	private static boolean musicPlaying;

	/**
	 * Maps a sound file name to the Integer priority passed to Sound.play; play() falls back to
	 * BRICK_HIT_PRIORITY for any name missing here.
	 */
	private static final Hashtable priorityMap = new Hashtable();
	/**
	 * Cache filled by load(): a name's Sound is created once and reused for every later play.
	 */
	private static final Hashtable soundMap = new Hashtable();
	/**
	 * Maps a file name to its Float length in seconds, which load() hands to Sound.getSoundNamed
	 * when an entry exists.
	 */
	private static final Hashtable durationMap = new Hashtable();
	private static final ToIntHashtable volumeMap = new ToIntHashtable();
	/**
	 * Names that play() skips while another sound is already playing.
	 */
	private static final Set brickSoundSet = new Set();

	private static PreloadedSound laserStart;
	private static PreloadedSound laserLoop;
	private static PreloadedSound endLevelLeadIn;
	private static PreloadedSound endLevelLoop;
	/**
	 * The laser start clip followed by the laser loop; doLaserStart plays it and doLaserEnd halts
	 * it.
	 */
	private static CompositeSound laserSound;
	private static CompositeSound.OnceOnly endLevelMusic;

	/**
	 * Used only for the end-of-level music and the lowest value in this table.
	 */
	private static final int MUSIC_PRIORITY = -100;
	private static final int CHEAT_BEEP_PRIORITY = 0;
	private static final int PADDLE_HIT_PRIORITY = 100;
	private static final int WALL_HIT_PRIORITY = 110;
	private static final int BRICK_HIT_PRIORITY = 100;
	private static final int GUN_FIRE_PRIORITY = 80;
	private static final int ROCKET_FIRE_PRIORITY = 80;
	private static final int GUN_GET_PRIORITY = 70;
	private static final int ROCKET_GET_PRIORITY = 70;
	private static final int TREASURE_GET_PRIORITY = 90;
	
	private static final int EXPLOSION_PRIMARY_PRIORITY = 90;
	private static final int EXPLOSION_SECONDARY_PRIORITY = 91;
	private static final int LEVEL_END_PRIORITY = 0;
	private static final int BLACK_HOLE_PRIORITY = 90;
	private static final int POINTS_COUNT_PRIORITY = 60;
	private static final int SPECIAL_GET_PRIORITY = 85;
	private static final int ITEM_GET_PRIORITY = 94;
	private static final int KEY_GET_PRIORITY = 90;
	private static final int SWITCH_PRIORITY = 95;
	private static final int LEVEL_START_PRIORITY = 0;
	
	private static final int FORCE_FIELD_HIT_PRIORITY = 100;
	private static final int SPIKE_SHATTER_PRIORITY = 60;
	private static final int TRY_AGAIN_PRIORITY = 0;
	private static final int MISS_PRIORITY = 0;
	private static final int BUSH_PRIORITY = 110;
	
	// laser_start and laser_loop share the same priority.
	private static final int LASER_START_PRIORITY = 80;
	private static final int LASER_LOOP_PRIORITY = 80;
	private static final int LASER_GET_PRIORITY = 81;
	private static final int LASER_END_PRIORITY = 80;

	static {
		priorityMap.put("brick_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("chain_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("cheatbeep.ogg", new Integer(CHEAT_BEEP_PRIORITY));
		priorityMap.put("clay_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("explosion_primary.ogg", new Integer(EXPLOSION_PRIMARY_PRIORITY));
		priorityMap.put("explosion_secondary.ogg", new Integer(EXPLOSION_SECONDARY_PRIORITY));
		priorityMap.put("gun_fire.ogg", new Integer(GUN_FIRE_PRIORITY));
		priorityMap.put("gun_get.ogg", new Integer(GUN_GET_PRIORITY));
		priorityMap.put("ice_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("metal_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("paddle_hit.ogg", new Integer(PADDLE_HIT_PRIORITY));
		priorityMap.put("plastic_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("rocket_fire.ogg", new Integer(ROCKET_FIRE_PRIORITY));
		priorityMap.put("rocket_get.ogg", new Integer(ROCKET_GET_PRIORITY));
		priorityMap.put("sand_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("stone_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("switch.ogg", new Integer(SWITCH_PRIORITY));
		priorityMap.put("wall_hit.ogg", new Integer(WALL_HIT_PRIORITY));
		priorityMap.put("wood_hit.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("laser_get.ogg", new Integer(LASER_GET_PRIORITY));
		priorityMap.put("laser_start.wav", new Integer(LASER_START_PRIORITY));
		priorityMap.put("laser_loop.wav", new Integer(LASER_LOOP_PRIORITY));
		priorityMap.put("laser_end.ogg", new Integer(LASER_END_PRIORITY));
		priorityMap.put("level_end.ogg", new Integer(LEVEL_END_PRIORITY));
		priorityMap.put("points_count.ogg", new Integer(POINTS_COUNT_PRIORITY));
		priorityMap.put("special_get.ogg", new Integer(SPECIAL_GET_PRIORITY));
		priorityMap.put("gem_get.ogg", new Integer(ITEM_GET_PRIORITY));
		priorityMap.put("key_get.ogg", new Integer(KEY_GET_PRIORITY));
		// no_key.ogg is treated as a brick hit: it uses the brick priority here and is also listed
		// in brickSoundSet below.
		priorityMap.put("no_key.ogg", new Integer(BRICK_HIT_PRIORITY));
		priorityMap.put("treasure_get.ogg", new Integer(TREASURE_GET_PRIORITY));
		priorityMap.put("level_start.ogg", new Integer(LEVEL_START_PRIORITY));
		priorityMap.put("miss.ogg", new Integer(MISS_PRIORITY));
		priorityMap.put("try_again.ogg", new Integer(TRY_AGAIN_PRIORITY));
		priorityMap.put("blackhole_in.ogg", new Integer(BLACK_HOLE_PRIORITY));
		priorityMap.put("blackhole_out.ogg", new Integer(BLACK_HOLE_PRIORITY));
		priorityMap.put("bush_rustle.ogg", new Integer(BUSH_PRIORITY));
		priorityMap.put("force_field_hit.ogg", new Integer(FORCE_FIELD_HIT_PRIORITY));
		priorityMap.put("spike_shatter.ogg", new Integer(SPIKE_SHATTER_PRIORITY));
		
		brickSoundSet.add("brick_hit.ogg");
		brickSoundSet.add("chain_hit.ogg");
		brickSoundSet.add("clay_hit.ogg");
		brickSoundSet.add("ice_hit.ogg");
		brickSoundSet.add("metal_hit.ogg");
		brickSoundSet.add("plastic_hit.ogg");
		brickSoundSet.add("wood_hit.ogg");
		brickSoundSet.add("sand_hit.ogg");
		brickSoundSet.add("stone_hit.ogg");
		brickSoundSet.add("no_key.ogg");
		
		volumeMap.put("level_start.ogg", 700);
		
		durationMap.put("brick_hit.ogg", 0.3934694f);
		durationMap.put("chain_hit.ogg", 0.48063493f);
		durationMap.put("cheatbeep.ogg", 0.24f);
		durationMap.put("clay_hit.ogg", 0.44421768f);
		durationMap.put("drifted_main2.ogg", 34.25392f);
		durationMap.put("explosion_primary.ogg", 1.9987755f);
		durationMap.put("explosion_secondary.ogg", 0.2496145f);
		durationMap.put("gem_get.ogg", 0.4977778f);
		durationMap.put("gun_fire.ogg", 0.69950116f);
		durationMap.put("gun_get.ogg", 0.3735601f);
		durationMap.put("ice_hit.ogg", 0.40022677f);
		durationMap.put("key_get.ogg", 0.25405896f);
		durationMap.put("laser_end.ogg", 1.4317007f);
		durationMap.put("level_start.ogg", 1.7352381f);
		durationMap.put("metal_hit.ogg", 0.4999093f);
		durationMap.put("miss.ogg", 0.6075737f);
		durationMap.put("no_key.ogg", 0.38054422f);
		durationMap.put("paddle_hit.ogg", 0.35827664f);
		durationMap.put("plastic_hit.ogg", 0.6000453f);
		durationMap.put("points_count.ogg", 0.5002721f);
		durationMap.put("rocket_fire.ogg", 1.0000907f);
		durationMap.put("rocket_get.ogg", 1.2989116f);
		durationMap.put("sand_hit.ogg", 0.34984127f);
		durationMap.put("special_get.ogg", 1.1472563f);
		durationMap.put("stone_hit.ogg", 0.5001361f);
		durationMap.put("switch.ogg", 0.37061223f);
		durationMap.put("treasure_get.ogg", 0.8511111f);
		durationMap.put("try_again.ogg", 1.7231746f);
		durationMap.put("wood_hit.ogg", 0.6337415f);
		durationMap.put("blackhole_in.ogg", 0.19804989f);
		durationMap.put("blackhole_out.ogg", 0.19804989f);
		durationMap.put("bush_rustle.ogg", 0.7480499f);
		durationMap.put("force_field_hit.ogg", 0.2469161f);
		durationMap.put("spike_shatter.ogg", 1.2747619f);
		
		// Laser and end-of-level parts are wrapped as PreloadedSound; preloadLaser loads only the
		// two laser clips.
		laserStart = new PreloadedSound("laser_start.wav", 22050, 16, 1);
		laserLoop = new PreloadedSound("laser_loop.wav", 22050, 16, 1);
		endLevelLeadIn = new PreloadedSound("level_end_leadin.wav", 22050, 16, 1);
		endLevelLoop = new PreloadedSound("rocket_score.wav", 22050, 16, 1);
		// A construction failure is logged and initialization continues.
		try {
			laserSound = new CompositeSound(new PreloadedSound[] { laserStart, laserLoop }, new int[] { 0, -1 }, 400);
		} catch (CompositeSound.CompositeSoundException e) {
			System.err.println("Unable to create laser sound");
			e.printStackTrace();
		}

		try {
			endLevelMusic = new CompositeSound.OnceOnly(new PreloadedSound[] { endLevelLeadIn, endLevelLoop }, new int[] {
					0, -1 }, MUSIC_PRIORITY);
		} catch (CompositeSound.CompositeSoundException e) {
			// The end-of-level music is left null, and no message is printed.
			endLevelMusic = null;
		}
		restoreBackgroundMusic();
	}
	
	private static boolean isBrickSound(String soundName) {
		return brickSoundSet.contains(soundName);
	}
	
	public static void play(String soundName) {
		// Brick-type sounds are dropped whenever Sound.isSoundPlaying() reports true; any other
		// name always plays. Example: metal_hit.ogg requested during an explosion is skipped,
		// while gun_fire.ogg still plays.
		if(!isBrickSound(soundName) || !Sound.isSoundPlaying()) {
			Sound sound = load(soundName);
			int priority;
			Integer priorityInt = (Integer) priorityMap.get(soundName);
			// A missing priority is reported on stderr and treated as a brick hit, 100.
			if (priorityInt == null) {
				System.err.println("*** No priority specified for sound: " + soundName);
				priority = BRICK_HIT_PRIORITY;
			} else {
				priority = priorityInt.intValue();
			}
			sound.play(priority);	
		}
	}
	
	public static void doLaserStart() {
		laserSound.play();
	}

	public static void doLaserEnd() {
		// Pauses and stops the composite loop, then plays the separate end clip, which only
		// preloadLaser assigns.
		laserSound.pause();
		laserSound.stop();
		laserEndSound.play();
	}

	public static void playMusic() {
		// Starts the current track only if it is not already playing, so repeated calls don't
		// restart it.
		if (currentMusic != null && !currentMusic.isPlaying())
			currentMusic.play();
		// Set even when there is no current track, so a later setBGMTrack starts the chosen track
		// at once.
		musicPlaying = true;
	}

	public static void stopMusic() {
		if (currentMusic != null)
			currentMusic.stop();
		musicPlaying = false;
	}

	private static Sound laserEndSound;

	public static Sound load(String soundName) {
		// Checks the cache first. On a miss it creates the Sound, passing the listed duration when
		// durationMap has one, and stores the result under the name.
		Sound sound = (Sound) soundMap.get(soundName);
		if (sound == null) {
			Float duration = (Float) durationMap.get(soundName);
			if (duration == null) {
				System.err.println("Duration not specified for " + soundName + ". You should do that.");
				sound = Sound.getSoundNamed(soundName);
			} else {
				sound = Sound.getSoundNamed(soundName, duration.floatValue());
			}
			soundMap.put(soundName, sound);
		}
		return sound;
	}

	/**
	 * Loads the laser clips into memory and caches the end clip; this must run before doLaserEnd.
	 */
	public static void preloadLaser() {
		laserStart.preload();
		laserLoop.preload();
		laserEndSound = load("laser_end.ogg");
	}
	
	/**
	 * Saved preference values 0 and 1 select BGM_A and BGM_OFF; only a direct call to setBGMTrack
	 * selects BGM_END_LEVEL.
	 */
	public static final int BGM_A = 0, BGM_OFF = 1, BGM_END_LEVEL = 2;
	
	public static void setBGMTrack(int track) {
		switch (track) {
			case BGM_A:
				Sound music = Sound.getSoundNamed("drifted_main2.ogg");
				// Compares by identity, so choosing BGM_A while it is already current leaves it
				// running instead of stopping and restarting it.
				if (music != currentMusic) {
					if (currentMusic != null)
						currentMusic.stop();
					music.setLoops(true);
					currentMusic = music;
				}
				break;
			case BGM_OFF:
				if (currentMusic != null)
					currentMusic.stop();
				currentMusic = null;
				break;
			case BGM_END_LEVEL:
				if (currentMusic != null)
					currentMusic.stop();
				currentMusic = endLevelMusic;
				// The end-level composite is reset each time this track is selected, before the
				// shared play check below.
				endLevelMusic.reset();
				break;
		}
		// Shared by all cases: the new track starts only while musicPlaying is true, so choosing a
		// track while music is stopped just records it.
		if (musicPlaying && currentMusic != null && !currentMusic.isPlaying())
			currentMusic.play();
	}
	
	public static void restoreBackgroundMusic() {
		// Any saved id outside 0..1, e.g. 2 or -1, falls back to BGM_A, so the end-level track is
		// never restored from preferences.
		int track = Preferences.getSharedPreferences().getInt("bgmTrack");
		if (track < 0 || track > 1)
			track =  BGM_A;
		setBGMTrack(track);
	}
	
	public static boolean isLoaded(String name) {
		// True once load() has cached the name; the .wav laser clips and the music track don't
		// pass through soundMap.
		return soundMap.get(name) != null;
	}

}
