/*
 * Streams a sequence of PreloadedSound PCM buffers through one streaming AudioTrack, repeating
 * each sound a set number of times. The constructor checks that all sounds share one format,
 * builds a template queue of sound/loop-count pairs and sizes the track. play() copies that queue
 * into playingSoundInfo and starts a background thread that writes chunks to the track, calling
 * gotoNextSource whenever a buffer is used up. pause, resume, stop and release coordinate with
 * that thread through the paused flag, the object's monitor and the bufferThread field. A static
 * registry of playing instances lets the application pause them all before it pauses and resume
 * the same ones afterward on the main thread.
 */
package com.welronix.brickbreaker_demobuynow.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;

import java.util.Vector;

public class CompositeSound extends Sound {
	/**
	 * Template queue of alternating PreloadedSound and Integer loop count, filled once by the
	 * constructor; the base copyQueue clones it, so playback never consumes it.
	 */
	private Vector queuedSounds = new Vector();
	// playingSoundInfo represents all of the sounds contained in this composite, with
	// their loop counts (so you have, e.g. [PreloadedSound, ZERO, PreloadedSound, COUNT, ...])
	private Vector playingSoundInfo = new Vector();
	/**
	 * Shared boxes returned by getInteger; every negative loop count is collapsed to MINUS_ONE.
	 */
	private static final Integer ZERO = new Integer(0);
	private static final Integer MINUS_ONE = new Integer(-1);
	private PreloadedSound currentSound;
	private int sourceOffset;
	private byte []sourceBytes;
	/**
	 * Remaining repeats of currentSound: zero moves on to the next queued sound, a positive count
	 * is decremented and the sound replays, and a negative count replays it without end.
	 */
	private int currentLoopCount;
	private int sampleRate;
	private int sampleSize;
	private int channelCount;
	/**
	 * Total sample frames across all sounds, each sound counted once whatever its loop count;
	 * getDuration divides this by the rate.
	 */
	private int samplesLong;

	// Replaces the list of sounds to play with a copy of the source's queue
	protected void copyQueue(CompositeSound c){
		playingSoundInfo = (Vector)c.queuedSounds.clone();
	}

	/**
	 * Builds a name listing each sound with its loop count, e.g. sounds "a" looped 2 and "b"
	 * looped 0 give "CompositeSound:a x 2;b x 0;".
	 */
	private static String makeName(PreloadedSound sounds[], int loopCounts[]) {
		StringBuffer nameBuffer = new StringBuffer("CompositeSound:");

		for (int i = 0; i < sounds.length; i++){
			nameBuffer.append(sounds[i].getName());
			nameBuffer.append(" x ");
			nameBuffer.append(String.valueOf(loopCounts[i]));
			nameBuffer.append(";");
		}
		return nameBuffer.toString();
	}

	private static final int DEFAULT_BUFFER_LENGTH = 1000;

	private boolean paused, writing, reset;
	private Thread bufferThread;
	AudioTrack track;
	private int bufferLength;
	private int writeLength;

	private static Integer getInteger(int i) {
		if (i == 0)
			return ZERO;
		if (i < 0)
			return MINUS_ONE;
		return new Integer(i);
	}

	/**
	 * The first sound fixes the format, so the array needs at least one element and loopCounts
	 * needs at least as many entries as sounds; a mismatch in rate, bits or channels throws
	 * IllegalArgumentException, and a track that fails to initialize throws
	 * CompositeSoundException.
	 */
	public CompositeSound(PreloadedSound[] sounds,
	        int[] loopCounts,
	        int bufferSizeInMillis) throws CompositeSoundException {
		super(makeName(sounds, loopCounts));

		bufferLength = bufferSizeInMillis;

		sampleRate = sounds[0].getSampleRate();
		sampleSize = sounds[0].getSampleSize();
		channelCount = sounds[0].getChannelCount();

		// Frames per sound are bytes*8/(channels*bits), computed while sampleSize is still in
		// bits: a 22050-byte mono 16-bit buffer adds 11025 frames.
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i].getSampleRate() != sampleRate
			        || sounds[i].getSampleSize() != sampleSize
			        || sounds[i].getChannelCount() != channelCount) {
				System.err.println("Incompatible formats for provided sounds.");
				System.err.println("The first sound (" + sounds[0].getName() + ") has properties: "
				        + "sampleRate = " + sampleRate
				        + "; sampleSize = " + sampleSize
				        + "; channelCount = " + channelCount
				        + ", but sound " + i + " (" + sounds[i].getName() + ") has properties "
				        + "sampleRate = " + sounds[i].getSampleRate()
				        + "; sampleSize = " + sounds[i].getSampleSize()
				        + "; channelCount = " + sounds[i].getChannelCount());
				throw new IllegalArgumentException("All preloaded sounds must be in the same format");
			}
			queuedSounds.addElement(sounds[i]);
			queuedSounds.addElement(getInteger(loopCounts[i]));
			// sampleSize is still in bits here
			samplesLong += sounds[i].getBuffer().length * 8 / (channelCount * sampleSize);
		}

		sampleSize /= 8; // samplesSize is the number of bytes in a sample. preloadedSound's getSampleSize uses the number of bits;

		int channels;
		int format;
		if (channelCount > 2 || channelCount < 1)
			throw new IllegalArgumentException("Unsupported number of channels: " + channelCount);
		if (sampleSize > 2 || sampleSize < 1)
			throw new IllegalArgumentException("Unsupported sample size: " + sampleSize);

		if (channelCount == 1)
			channels = AudioFormat.CHANNEL_OUT_MONO;
		else
			channels = AudioFormat.CHANNEL_OUT_STEREO;

		if (sampleSize == 2)
			format = AudioFormat.ENCODING_PCM_16BIT;
		else
			format = AudioFormat.ENCODING_PCM_8BIT;

		// The buffer is the larger of the platform minimum and bufferLength milliseconds of audio:
		// 11025 Hz mono 16-bit with the default 1000 ms gives 11025*1*2*1000/1000 = 22050 bytes.
		int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, channels, format),
		        (sampleRate * channelCount * sampleSize * bufferLength) / 1000);
		// Each write covers half the buffer's duration, so with 1000 ms the thread writes at most
		// 500 ms at a time, which is 11025 bytes in the example above.
		writeLength = bufferLength / 2;

		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, format,
		        size, AudioTrack.MODE_STREAM);
		if (track.getState() != AudioTrack.STATE_INITIALIZED)
			throw new CompositeSoundException("AudioTrack initialization failed.");

	}

	public CompositeSound(PreloadedSound[] sounds,
	        int[] loopCounts) throws CompositeSoundException {
		this(sounds, loopCounts, DEFAULT_BUFFER_LENGTH);
	}

	/**
	 * Instances currently playing, guarded by the vector's own monitor; play and resume add to it,
	 * while pause, stop and release remove from it.
	 */
	private static Vector playingSounds = new Vector();
	private static Vector resumeOnResume;
	static {
		// Snapshots the registry before pausing, because each pause() removes its sound from
		// playingSounds while the loop is still running.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				synchronized (CompositeSound.playingSounds) {
					int count = CompositeSound.playingSounds.size();
					if (count > 0) {
						CompositeSound.resumeOnResume = (Vector)CompositeSound.playingSounds.clone();
						for (int i=0; i<count; i++) {
							Sound sound = (Sound)resumeOnResume.elementAt(i);
							sound.pause();
						}
					}
				}
			}
		});
		final Runnable doResume = new Runnable() {
			public void run() {
				if (resumeOnResume != null) {
					// This is much like Sound.runOnResume, except that we need to do our resuming in the
					// main thread so that we keep the same order of things as in pause()
					int count = resumeOnResume.size();
					for (int i=0; i<count; i++) {
						Sound sound = (Sound)resumeOnResume.elementAt(i);
						sound.resume();
					}
				}
				resumeOnResume = null;
			}
		};

		// Resuming is posted to the main thread so the sounds resume in the same order in which
		// the pause hook paused them.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run(){
				Director.runOnMainThread(doResume);
			}
		});
	}
	
	/**
	 * Reads the AudioTrack's own play state rather than the paused flag.
	 */
	public boolean isPlaying() {
		return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	/**
	 * Starts at most one writer thread. The thread ends when its loop sees that bufferThread no
	 * longer points to it (stop and release set it to null) or when the queue runs out.
	 */
	private synchronized void runBufferThread() {
		if (bufferThread == null) {
			bufferThread = new Thread(new Runnable() {
				final int MAX_WRITE_SIZE = (sampleRate * sampleSize * channelCount * writeLength) / 1000;

				public void run() {
					Thread thisThread = Thread.currentThread();
					while (bufferThread == thisThread && sourceBytes != null) {
						int len = Math.min(sourceBytes.length - sourceOffset,
						        MAX_WRITE_SIZE);
						synchronized (this) {
							writing = true;
							reset = false;
						}
						// The write may block until the track has room. Meanwhile play() can
						// restart the queue and set reset, so the returned count is not added to
						// the new source's offset.
						int actual = track.write(sourceBytes, sourceOffset,
						        len);
						synchronized (this) {
							writing = false;
						}
						if (!reset) {
							sourceOffset += actual;
							if (sourceOffset == sourceBytes.length) {
								gotoNextSource();
							}
						} else { // the source was restarted while writing
							reset = false;
						}
						// The thread parks on the CompositeSound monitor while paused; resume,
						// stop and release clear the flag and call notify to wake it.
						synchronized (CompositeSound.this) {
							while (paused) {
								try {
									CompositeSound.this.wait();
								} catch (InterruptedException e) {
									// ignore
								}
							}
						}
					}
					// The track is stopped only when the queue ran dry, and bufferThread is
					// cleared only if no newer thread has replaced this one.
					synchronized (CompositeSound.this) {
						if (sourceBytes == null) {
							track.stop();
						}
						if (bufferThread == thisThread)
							bufferThread = null;
					}
				}
			}, soundName + " buffer thread");
			bufferThread.start();
		}
	}

	/**
	 * Writes as much of the current and following sources as the track accepts, stopping at the
	 * first partial write, at the end of the queue or when paused.
	 */
	private void fillBuffer() {
		boolean done = false;

		do {
			if (sourceBytes == null) {
				done = true;
			} else {
				int len = sourceBytes.length - sourceOffset;
				int actual = track.write(sourceBytes, sourceOffset, len);
				if (actual == len) {
					gotoNextSource();
				} else {
			        sourceOffset += actual;
			        done = true;
				}
			}
		} while (!done && !paused);
	}

	/**
	 * Trace for a loop count of 2: the sound is loaded with count 2, then at each end the count
	 * drops to 1 and then 0 and the sound replays, and the next end advances, so it plays three
	 * times. Once the queue is empty, sourceBytes becomes null, which ends the writer thread.
	 */
	private void gotoNextSource() {
		if (currentLoopCount == 0) {
			// Go to the next source
			if (playingSoundInfo.size() > 1) {
				currentLoopCount = ((Integer)playingSoundInfo.elementAt(1)).intValue();
				currentSound = (PreloadedSound)playingSoundInfo.elementAt(0);
				playingSoundInfo.removeElementAt(1);
				playingSoundInfo.removeElementAt(0);
			} else {
				currentSound = null;
			}
		} else if (currentLoopCount > 0) {
			currentLoopCount--;
		}
		sourceOffset = 0;
		if (currentSound != null) {
			sourceBytes = currentSound.getBuffer();
		} else
			sourceBytes = null;
	}

	/**
	 * When the track is already playing, the queue restarts from its first sound without flushing.
	 * Otherwise buffered data is flushed, and the thread and track start only when sounds are
	 * enabled, though the instance is registered as playing either way.
	 */
	public void play() {
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			synchronized (this) {
				copyQueue(this);
				sourceOffset = 0;
				currentLoopCount = 0;
				gotoNextSource();
				runBufferThread();
				if (writing)
					reset = true;
			}
		} else {
			synchronized (this) {
				paused = false;
				sourceOffset = 0;
				currentLoopCount = 0;
				track.flush();
				copyQueue(this);
				gotoNextSource();
				if (writing)
					reset = true;
				if (getSoundsEnabled()) {
					runBufferThread();
					track.play();
				}
			}
			synchronized (playingSounds) {
				playingSounds.addElement(this);
			}
		}
	}

	/**
	 * Setting bufferThread to null lets the writer loop exit, and notify wakes the thread if it is
	 * waiting while paused.
	 */
	public void stop() {
		synchronized (this) {
			bufferThread = null;
			track.flush();
			track.stop();
			paused = false;
			notify();
		}
		synchronized (playingSounds) {
			playingSounds.removeElement(this);
		}
	}

	/**
	 * Replaces the remaining queue with a copy made through copyQueue from c's template, and
	 * zeroes the offset and loop count, so that once the current bytes run out playback moves to
	 * c's first sound; flush discards audio already queued in the track.
	 */
	public void swapTo(CompositeSound c) {
		synchronized (this) {
			currentLoopCount = 0;
			sourceOffset = 0;
			copyQueue(c);
			track.flush();
		}
	}

	public void release() {
		synchronized (this) {
			bufferThread = null;
			track.release();
			paused = false;
			notify();
		}
		synchronized (playingSounds) {
			playingSounds.removeElement(this);
		}
	}

	public void pause() {
		synchronized (this) {
			paused = true;
			track.pause();
		}
		synchronized (playingSounds) {
			playingSounds.removeElement(this);
		}
	}

	/**
	 * Without a prior pause this falls back to play(), which restarts from the first sound.
	 */
	public void resume() {
		if (!paused) {
			System.out.println("Resume called on a CompositeSound that was not paused; playing from beginning instead.");
			play();
		} else {
			synchronized (this) {
				paused = false;
				notify();
				track.play();
			}
			synchronized (playingSounds) {
				playingSounds.addElement(this);
			}
		}
	}

	public boolean isPaused() {
		return track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
	}

	/**
	 * Example: 11025 frames at 11025 Hz give 1.0 seconds.
	 */
	public float getDuration() {
		return ((float)samplesLong) / sampleRate;
	}

	protected void resetVolume() {
		// TODO Implement this
	}

	public static class CompositeSoundException extends Exception {
		public CompositeSoundException(String message) {
			super(message);
		}
	}

	/**
	 * copyQueue shares the template vector instead of cloning it, so playback removes pairs from
	 * queuedSounds itself. Later plays find the queue empty until reset() restores a clone of the
	 * pairs captured at construction.
	 */
	public static class OnceOnly extends CompositeSound {
		Vector originalSounds;
		public OnceOnly(PreloadedSound sounds[], int loopCounts[], int priority) throws CompositeSoundException {
			super(sounds, loopCounts);
			originalSounds = (Vector)super.queuedSounds.clone();
		}

		protected void copyQueue(CompositeSound c) {
			super.playingSoundInfo = c.queuedSounds;
		}

		public void reset() {
			super.queuedSounds = (Vector)originalSounds.clone();
		}
	}

}
