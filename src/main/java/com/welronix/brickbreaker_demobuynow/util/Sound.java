/*
 * Loads, caches and plays named game sounds on Android, and picks a SoundPool-backed short effect
 * or a MediaPlayer-backed long sound by clip length. A name is mapped through the "sounds.filemap"
 * dictionary to a file name, and the part of that name before the last dot is looked up as a raw
 * resource. Each resolved Sound is cached by name, so later lookups return the same object. Static
 * switches for sound, vibration and music are read from preferences when the class loads and are
 * written back when they change. Application pause and resume hooks pause the sounds that are
 * playing and later resume those same sounds on the main thread.
 */
package com.welronix.brickbreaker_demobuynow.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A sound is identified by its name and has a priority. The name is the key that is
 * used in the sounds file map.
 * 
 */
public abstract class Sound {
	/**
	 * Cache of Sound objects keyed by the name given to getSoundNamed; it is also the lock for
	 * lookups and for the sound and music switches.
	 */
	private static Hashtable soundTable = new Hashtable();
	private static boolean masterSoundsEnabled = false;
	private static boolean vibrateEnabled = true;
	private static boolean musicEnabled = true;

	private static Vibrator vibrator;

	// A master switch that can be used to prevent any future sounds from being played or vibration
	// events from happening
	public static boolean preventNewSoundsAndVibration = false;

	/**
	 * The cached sound used as background music; playingMusic records whether playMusic or
	 * stopMusic was called last, so enabling sound or music restarts the track only when it is
	 * true.
	 */
	private static Sound music;
	private static boolean playingMusic;

	static {
		Preferences prefs = Preferences.getSharedPreferences();

		prefs.setDefault("soundVolume", 0.8);
		prefs.setDefault("musicVolume", 1);

		// Preferences store "disabled" flags, so each enabled flag is the negation, and the
		// setters below write the negation back.
		masterSoundsEnabled = !prefs.getBoolean("soundDisabled");
		vibrateEnabled = !prefs.getBoolean("vibrateDisabled");
		musicEnabled = !prefs.getBoolean("musicDisabled");

		// Before a pause, the sounds playing at that moment are saved in resumeOnResume and each
		// is paused, so only those are restarted later.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				resumeOnResume = getPlayingSounds();
				if (resumeOnResume != null) {
					int count = resumeOnResume.size();
					for (int i = 0; i < count; i++) {
						Sound sound = (Sound) resumeOnResume.elementAt(i);
						sound.pause();
					}
				}
			}
		});
		final Runnable doResumeRunnable = new Runnable() {
			public void run() {
				if (resumeOnResume != null) {
					int count = resumeOnResume.size();
					for (int i = 0; i < count; i++) {
						Sound sound = (Sound) resumeOnResume.elementAt(i);
						sound.resume();
					}
				}
				// Cleared so that a second resume without a pause in between resumes nothing.
				resumeOnResume = null;
			}
		};
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				Director.runOnMainThread(doResumeRunnable);
			}
		});

		// Must be filled before any lookup, because getSoundNamed, the LongSound constructor and
		// SoundEffect.load all read this map.
		soundNameTable = Layout.getDefaultResources().getChildDictionary("sounds.filemap", true);
	}

	private static Vector resumeOnResume;

	protected String soundName;
	protected int priority;
	protected boolean loops;

	/**
	 * Returns the cached sound, or resolves and caches it. For example, "hit" mapped to "hit.ogg"
	 * gives the resource name "hit". A name with no mapping is used as the file name itself, and
	 * that file name must contain a '.'.
	 */
	public static Sound getSoundNamed(String name) {
		synchronized (soundTable) {
			Sound sound = (Sound) soundTable.get(name);
			if (sound == null) {
				String filename = (String) soundNameTable.get(name);
				if (filename == null)
					filename = name;
				String uniqueName = filename.substring(0, filename.lastIndexOf('.'));
				final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
				Context c = app.getApplicationContext();
				Resources res = c.getResources();
				// getIdentifier returns 0 when there is no raw resource with that name in the
				// application's package.
				int resId = res.getIdentifier(uniqueName, "raw", app.getPackage());
				if (resId == 0) {
					throw new RuntimeException("Couldn't find sound file named " + name + " (" + filename + ")");
				} else {
					try {
						// A MediaPlayer is created to measure the clip. Under 5000 ms (for example
						// 1200) it is released and a SoundEffect is made, which loads into
						// SoundPool later; otherwise the prepared player is kept by a LongSound.
						// Any exception, including a null player from create, is logged, nothing
						// is cached and null is returned, so a later call tries again.
						MediaPlayer player = MediaPlayer.create(c, resId);
						int duration = player.getDuration();
						if (duration < 5000) {
							player.release();
							sound = new SoundEffect(name, duration);
						} else {
							sound = new LongSound(name, player);
						}
						soundTable.put(name, sound);
					} catch (Exception e) {
						System.err.println("Error loading sound " + name + " (" + filename + ")");
						e.printStackTrace();
					}
				}
			}
			return sound;
		}
	}

	/**
	 * Skips measuring by taking a duration in seconds from the caller: 2.5 gives a SoundEffect of
	 * 2500 ms, and anything over 5 gives a LongSound, whose constructor throws if the resource is
	 * missing.
	 */
	public static Sound getSoundNamed(String name, float duration) {
		synchronized (soundTable) {
			Sound sound = (Sound) soundTable.get(name);
			if (sound == null) {
				if (duration <= 5)
					sound = new SoundEffect(name, (int) (1000 * duration));
				else
					sound = new LongSound(name);
				soundTable.put(name, sound);
			}
			return sound;
		}
	}

	/**
	 * Acts only on a real change: disabling stops every cached sound, music included, and enabling
	 * restarts the music if playMusic is in effect. The other setSoundsEnabled is called on every
	 * call, even when nothing changed.
	 */
	public static void setSoundsEnabled(boolean enabled) {
		if (enabled != masterSoundsEnabled) {
			synchronized (soundTable) {
				masterSoundsEnabled = enabled;
				if (!enabled) {
					Enumeration enumeration = soundTable.elements();
					while (enumeration.hasMoreElements()) {
						Sound sound = (Sound) enumeration.nextElement();
						sound.stop();
					}
				} else {
					ensureMusicPlaying();
				}
			}
			Preferences.getSharedPreferences().set("soundDisabled", !enabled);
		}
		com.welronix.system.Sound.setSoundsEnabled(enabled);
	}

	public static boolean getSoundsEnabled() {
		return masterSoundsEnabled;
	}

	public static void vibrate() {
		if (!preventNewSoundsAndVibration)
			vibrate(400);
	}

	/**
	 * The Vibrator service is fetched on first use and reused afterwards.
	 */
	public static void vibrate(int milliseconds) {
		if (vibrateEnabled) {
			if (vibrator == null)
				vibrator = (Vibrator) ConcreteApplication.getConcreteApplication().getApplicationContext()
						.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(milliseconds);
		}
	}

	public static boolean getVibrateEnabled() {
		return vibrateEnabled;
	}

	/**
	 * Unlike the other setters, this writes the preference on every call.
	 */
	public static void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
		Preferences.getSharedPreferences().set("vibrateDisabled", !enabled);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public boolean getLoops() {
		return loops;
	}

	public void setLoops(boolean loop) {
		loops = loop;
	}

	public void load() {

	}

	@Override
	public String toString() {
		return soundName;
	}

	public static boolean getMusicEnabled() {
		return musicEnabled;
	}

	/**
	 * Forces looping and starts the track only when it is not already playing, so repeated calls
	 * do not restart it. LongSound.play also checks masterSoundsEnabled, so while sounds are off
	 * this does nothing.
	 */
	public static void ensureMusicPlaying() {
		if (music != null && playingMusic && musicEnabled) {
			if (!music.isPlaying()) {
				music.setLoops(true);
				music.play();
			}
		}
	}

	public static void setMusicEnabled(boolean enabled) {
		if (enabled != musicEnabled) {
			synchronized (soundTable) {
				musicEnabled = enabled;
				if (enabled) {
					ensureMusicPlaying();
				} else {
					if (music != null)
						music.stop();
				}
			}
			Preferences.getSharedPreferences().set("musicDisabled", !enabled);
		}
	}

	/**
	 * The file name is treated as a sound name and goes through getSoundNamed. Passing the current
	 * track changes nothing, another name stops the old track and starts the new one, and null
	 * only stops and clears the music.
	 */
	public static void setMusic(String filename) {
		if (filename != null) {
			Sound tmp = getSoundNamed(filename);
			if (tmp != music) {
				// The old track, if any, is stopped. tmp is null here only when the lookup failed.
				if (music != null) {
					music.stop();
					music = null;
				}
				music = tmp;
				ensureMusicPlaying();
			}
		} else {
			if (music != null) {
				music.stop();
				music = null;
			}
		}
	}

	public static boolean isSoundPlaying() {
		return false;
	}

	/**
	 * Priority and loop flag are stored on the object, so they also apply to later plain play()
	 * calls.
	 */
	public void play(int priority, boolean loop, Listener listener) {
		setPriority(priority);
		setLoops(loop);
		play();
	}

	public void play(int priority) {
		setPriority(priority);
		play();
	}

	public abstract void play();

	public abstract void stop();

	public abstract void pause();

	public abstract void resume();

	public abstract boolean isPlaying();

	public abstract boolean isPaused();

	public abstract float getDuration();

	public static interface Listener {
		public void soundStopped(Sound sound);
	}

	protected Sound(String name) {
		this.soundName = name;
	}

	/**
	 * Base volume used by both subclasses for the left and right channels.
	 */
	protected float getPlayVolume() {
		return 1;
	}

	protected abstract void resetVolume();

	/**
	 * Returns the first playing sound other than the music, in the enumeration order of the cache,
	 * or null when none is playing.
	 */
	public static Sound getCurrentlyPlayingSound() {
		for (Object curSound : getPlayingSounds()) {
			if (curSound != music) {
				return (Sound) curSound;
			}
		}
		return null;
	}

	public static void playMusic() {
		playingMusic = true;
		ensureMusicPlaying();
	}

	public static void stopMusic() {
		playingMusic = false;
		if (music != null) {
			music.stop();
		}
	}

	/**
	 * Wraps one MediaPlayer for its whole life; paused records a pause made through pause() so
	 * that resume knows whether to start.
	 */
	private static class LongSound extends Sound {
		private MediaPlayer player;
		private boolean paused;

		protected LongSound(String name) {
			super(name);
			String filename = (String) soundNameTable.get(name);
			if (filename == null)
				filename = name;
			String uniqueName = filename.substring(0, filename.lastIndexOf('.'));
			final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
			Context c = app.getApplicationContext();
			Resources res = c.getResources();
			int resId = res.getIdentifier(uniqueName, "raw", app.getPackage());
			if (resId == 0) {
				throw new RuntimeException("Couldn't find sound file named " + name + " (" + filename + ")");
			} else {

				player = MediaPlayer.create(c, resId);
			}
		}

		protected LongSound(String name, MediaPlayer preparedPlayer) {
			super(name);
			player = preparedPlayer;
		}

		@Override
		public void play() {
			// Each play rewinds to the start and applies the current loop flag; a player in a bad
			// state is logged, not thrown.
			if (!preventNewSoundsAndVibration && masterSoundsEnabled) {
				float volumeFactor = getPlayVolume();
				try {
					player.setVolume(volumeFactor, volumeFactor);
					player.seekTo(0);
					player.setLooping(getLoops());
					player.start();
				} catch (IllegalStateException e) {
					System.out.println("Failed to play sound: " + soundName);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void stop() {
			try {
				paused = false;
				// After stop the MediaPlayer must be prepared again before start, so prepare puts
				// it back in a state where play's seekTo and start work.
				player.stop();
				player.prepare();
			} catch (Exception e) {
				System.out.println("Failed to stop sound: " + soundName);
				e.printStackTrace();
			}
		}

		@Override
		public void pause() {
			try {
				player.pause();
				paused = true;
			} catch (IllegalStateException e) {
				System.out.println("Failed to pause sound: " + soundName);
				e.printStackTrace();
			}
		}

		@Override
		public void resume() {
			// Restarts only a sound paused through pause() while sounds are enabled; paused is
			// cleared either way, so a skipped resume is not repeated later.
			if (masterSoundsEnabled) {
				try {
					if (paused)
						player.start();
				} catch (IllegalStateException e) {
					System.out.println("Failed to resume sound: " + soundName);
					e.printStackTrace();
				}
			}
			paused = false;
		}

		@Override
		public boolean isPlaying() {
			return player.isPlaying();
		}

		@Override
		public boolean isPaused() {
			return paused;
		}

		@Override
		public float getDuration() {
			return player.getDuration();
		}

		@Override
		protected void resetVolume() {
			float volumeFactor = getPlayVolume();
			if (this == music)
				volumeFactor *= 1;
			player.setVolume(volumeFactor, volumeFactor);
		}
	}

	/**
	 * Short clip played through one SoundPool shared by all effects. soundID is the loaded sample
	 * and playingStream the stream from the last play, with -1 meaning none.
	 */
	static class SoundEffect extends Sound {
		protected SoundEffect(String name, int duration) {
			super(name);
			this.duration = duration;
		}

		/**
		 * Created together in load; soundAssignments maps sample ids to effects for the load
		 * listener, and streamAssignments maps stream ids to the effect that last got them.
		 */
		private static SoundPool pool;
		private static Hashtable<Integer, SoundEffect> soundAssignments;
		private static Hashtable<Integer, SoundEffect> streamAssignments;

		int playingStream = -1;
		int soundID = -1;
		boolean loaded;
		private boolean paused;

		private static Method setOnLoadCompleteListener;
		static {
			// Looked up by reflection; when it is missing the field stays null, and play falls
			// back to retrying until SoundPool accepts the sample.
			try {
				setOnLoadCompleteListener = SoundPool.class.getMethod("setOnLoadCompleteListener",
						Class.forName("android.media.SoundPool$OnLoadCompleteListener"));
			} catch (Throwable e) {
				System.err
						.println("Sound: On load complete listener not available (expected on < 2.2). Using wait workaround.");
			}
		}

		@Override
		public void play() {
			if (!preventNewSoundsAndVibration && masterSoundsEnabled) {
				if (!loaded)
					load();
				float volumeFactor = getPlayVolume();
				int remappedPriority;
				// SoundPool treats larger numbers as higher priority, so 0 becomes MAX_VALUE and 3
				// becomes MAX_VALUE - 3; a negative value ranks the same as 0. A loop count of -1
				// repeats forever and 0 plays once.
				if (priority < 0)
					remappedPriority = Integer.MAX_VALUE;
				else
					remappedPriority = Integer.MAX_VALUE - priority;
				playingStream = pool.play(soundID, volumeFactor, volumeFactor, remappedPriority, loops ? -1 : 0, 1);

				// SoundPool.play returns 0 when the sample is not ready, so without a load
				// listener the call is retried every 15 ms.
				while (setOnLoadCompleteListener == null && (playingStream == 0)) {
					// The stream didn't properly load, so we have to get desperate.
					// sleep for a bit, then try again
					try {
						Thread.sleep(15);
					} catch (InterruptedException e) {
						// we don't really care if we're interrupted
					}
					playingStream = pool.play(soundID, volumeFactor, volumeFactor, remappedPriority, loops ? -1 : 0, 1);
				}

				startTime = System.currentTimeMillis();
				// The pool can hand the same stream id to another effect, so the earlier holder is
				// reset to -1 and no longer believes it is playing.
				SoundEffect oldEffect = streamAssignments.get(playingStream);
				if (oldEffect != this && oldEffect != null)
					oldEffect.playingStream = -1;
				streamAssignments.put(playingStream, this);
			}
		}

		@Override
		public void stop() {
			if (isPlaying()) {
				pool.stop(playingStream);
				playingStream = -1;
			}
		}

		long startTime;
		long pauseTime;
		int duration;

		@Override
		public boolean isPlaying() {
			if (!paused && playingStream != -1) {
				// Playing state is estimated from the start time plus the clip length. A looping
				// effect reads as playing until it is stopped.
				if (loops || System.currentTimeMillis() < startTime + duration)
					return true;
				// Once the clip time has passed, the stream is forgotten, so stop and pause do
				// nothing afterwards.
				playingStream = -1;
			}
			return false;
		}

		@Override
		public boolean isPaused() {
			if (paused) {
				// A paused effect whose stream went to another effect is reported as not paused
				// and clears its flag.
				if (playingStream == -1) {
					paused = false;
					return false;
				} else
					return true;
			} else
				return false;
		}

		@Override
		public void pause() {
			if (isPlaying()) {
				pool.pause(playingStream);
				pauseTime = System.currentTimeMillis();
				paused = true;
			}
		}

		@Override
		public void resume() {
			if (paused && playingStream != -1) {
				paused = false;
				pool.resume(playingStream);
				// The time played before the pause is kept. Started at 1000, paused at 1300 and
				// resumed at 5000 gives startTime 4700, so a 500 ms clip reads as playing until
				// 5200.
				startTime = System.currentTimeMillis() - (pauseTime - startTime);
			}
		}

		@Override
		public float getDuration() {
			return duration * 0.001f;
		}

		/**
		 * Synchronized on this because wait() below needs this monitor, and SoundLoadListener
		 * locks the same effect to set loaded and notify.
		 */
		@Override
		public synchronized void load() {
			if (soundID == -1) {
				final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
				Context c = app.getApplicationContext();
				synchronized (SoundEffect.class) {
				// Guarded by the class lock so that all effects share one pool of 5 streams on the
				// music stream.
				if (pool == null) {
					pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0); // source quality
					soundAssignments = new Hashtable();
					streamAssignments = new Hashtable();
					if (setOnLoadCompleteListener != null) {
						try {
							// The listener is created and installed only through reflection, so
							// SoundPool.OnLoadCompleteListener is touched only when the method
							// exists.
							Class listenerClass = Class
									.forName("com.welronix.brickbreaker_demobuynow.util.SoundLoadListener");
							SoundLoadListenerInterface listener = (SoundLoadListenerInterface) listenerClass
									.newInstance();
							listener.setSoundAssignments(soundAssignments);
							setOnLoadCompleteListener.invoke(pool, listener);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
				}

				String filename = (String) soundNameTable.get(soundName);
				if (filename == null)
					filename = soundName;
				String uniqueName = filename.substring(0, filename.lastIndexOf('.'));

				// Loading and recording the id happen under the lock the listener takes, so a
				// quick load callback waits until the id is in the table.
				synchronized (soundAssignments) {
					int resId = c.getResources().getIdentifier(uniqueName, "raw", app.getPackage());
					// A missing resource is only logged here.
					if (resId == 0)
						System.err.println("Couldn't find sound named " + soundName + " (" + filename
								+ "). Trouble ahead!");
					soundID = pool.load(c, resId, 1);
					soundAssignments.put(soundID, this);
				}
				if (setOnLoadCompleteListener != null) {
					// the load listener sets loaded and notifies once the sample is ready
					while (!loaded) {
						try {
							wait();
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				} else
					loaded = true;
			}
		}

		interface SoundLoadListenerInterface {
			public void setSoundAssignments(Hashtable<Integer, SoundEffect> sa);
		}

		@Override
		protected void resetVolume() {
			// Only applies when the effect still holds a stream.
			if (isPlaying() || isPaused()) {
				float volumeFactor = getPlayVolume();
				if (this == music)
					volumeFactor *= 1;
				pool.setVolume(playingStream, volumeFactor, volumeFactor);
			}
		}
	}

	/**
	 * Name-to-file map read from "sounds.filemap" by the static initializer.
	 */
	static Hashtable soundNameTable;

	/**
	 * Builds a new Vector on each call. For a SoundEffect, isPlaying may clear playingStream as a
	 * side effect.
	 */
	public static Vector getPlayingSounds() {
		Vector sounds = new Vector();
		Enumeration os = soundTable.elements();
		while (os.hasMoreElements()) {
			Sound s = (Sound) os.nextElement();
			if (s.isPlaying())
				sounds.addElement(s);
		}
		return sounds;
	}
}
