/*
 * Holds the resource name and required PCM format of one WAV sound and loads its samples lazily,
 * because getBuffer and getDuration call preload on first use. preload parses the RIFF header and
 * accepts only uncompressed PCM whose channel count, rate and bits per sample equal the required
 * ones. On a read failure or missing resource it stores a short zeroed buffer, so callers get an
 * array. The one-argument constructor reads the static defaults when it runs, so changing them
 * affects only sounds created afterward.
 */
package com.welronix.brickbreaker_demobuynow.util;

import com.welronix.system.ResourceLoader;
import com.welronix.util.LittleEndianDataInputStream;

import java.io.IOException;
import java.io.InputStream;

public class PreloadedSound {

	/**
	 * Defaults used when no format is given: 11025 Hz, one channel, 16 bits per sample.
	 */
	static int defaultSampleRate = 11025;
	static int defaultChannelCount = 1;
	static int defaultSampleSize = 16; // in bits

	public static void setDefaultSampleRate(int newRate) {
		defaultSampleRate = newRate;
	}

	public static int getDefaultSampleRate() {
		return defaultSampleRate;
	}

	public static void setDefaultChannelCount(int newCount) {
		defaultChannelCount = newCount;
	}

	public static int getDefaultChannelCount() {
		return defaultChannelCount;
	}

	public static void setDefaultSampleSize(int size) {
		defaultSampleSize = size;
	}

	public static int getDefaultSampleSize() {
		return defaultSampleSize;
	}


	private byte buffer[];
	private String filename;
	private int sampleRate;
	private int sampleSize;
	private int channelCount;

	public PreloadedSound(String filename) {
		this(filename, defaultSampleRate, defaultSampleSize, defaultChannelCount);
	}

	public PreloadedSound(String filename, int sampleRate, int sampleSize, int channelCount) {
		this.filename = filename;
		this.sampleRate = sampleRate;
		this.sampleSize = sampleSize;
		this.channelCount = channelCount;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	/**
	 * Preloads the sound. Note that this will be done automatically when the buffer is first needed.
	 */
	public void preload() {
		InputStream is = null;
		LittleEndianDataInputStream elis = null;
		try {
			try {
				is = openInputStream(filename);
				// A missing resource gets defaultSampleSize/8 bytes (2 at the defaults) instead of
				// an exception.
				if (is == null){
					System.err.println("Unable to find sound file: " + filename);
					buffer = new byte[defaultSampleSize / 8];
					return;
				}
				elis = new LittleEndianDataInputStream(is);

				// Parse the RIFF/WAVE header; only uncompressed PCM data in the
				// required format is accepted, and a data chunk must be present.
				if (elis.read() != 'R' || elis.read() != 'I'
				        || elis.read() != 'F' || elis.read() != 'F') {
					System.err.println(filename + " is not in WAV format (no RIFF wrapper)");
					throw new IOException();
				}
				// Skips the four-byte RIFF size field.
				elis.skip(4);
				if (elis.read() != 'W' || elis.read() != 'A'
				        || elis.read() != 'V' || elis.read() != 'E') {
					System.err.println(filename + " is not in WAV format (RIFF format but missing WAVE)");
					throw new IOException();
				}
				if (elis.read() != 'f' || elis.read() != 'm'
				        || elis.read() != 't' || elis.read() != ' ') {
					System.err.println(filename + " is not a valid WAV file (missing fmt chunk)");
					throw new IOException();
				}

				// The standard PCM fmt body is 16 bytes; anything beyond that is skipped after
				// bits per sample, e.g. 2 bytes for a chunk size of 18.
				int formatChunkSize = elis.readInt() - 16;

				if (elis.readShort() != 1) {
					System.err.println(filename + " is not PCM encoded (maybe it's a compressed wav?)");
					throw new IOException();
				}

				int channelCount = elis.readShort();
				if (!canConvertChannels(channelCount, this.channelCount)) {
					System.err.println(filename + " has " + channelCount
					        + " channels which cannot be converted to the required count of "
					        + this.channelCount);
					throw new IOException();
				}

				int sampleRate = elis.readInt();
				if (!canConvertSampleRate(sampleRate, this.sampleRate)) {
					System.err.println(filename + " is at " + sampleRate
					        + " hz which cannot be converted to the required rate of "
					        + this.sampleRate + " hz");
					throw new IOException();
				}

				// Skips the byte rate (4 bytes) and block align (2 bytes).
				elis.skip(4 + 2);

				int sampleSize = elis.readShort();
				if (!canConvertSampleSize(sampleSize, this.sampleSize)) {
					System.err.println(filename + " is stored with " + sampleSize
					        + " bits per sample which cannot be converted to the required size of "
					        + this.sampleSize + " bits per sample");
					throw new IOException();
				}


				elis.skip(formatChunkSize);

				// The data chunk must follow the fmt chunk directly; any other chunk in between
				// fails this check.
				if (elis.read() != 'd' || elis.read() != 'a'
				        || elis.read() != 't' || elis.read() != 'a') {
					System.err.println(filename + " is missing data chunk");
					throw new IOException();
				}

				int length = elis.readInt();

				buffer = new byte[length];

				elis.read(buffer);
			} catch (IOException e) {
				// If it can't be read as expected, just produce some
				// silence, to avoid NullPointerExceptions shortly.
				System.err.println("Unable to load "
				        + filename + ". It will be replaced with a single sample of silence.");
				// Sized from the static defaults rather than this instance's format: 1 * 16 / 8 =
				// 2 zero bytes at the defaults.
				buffer = new byte[defaultChannelCount * defaultSampleSize / 8];
			}
		} finally {
			// Closes the wrapper when one was made, otherwise only the raw stream.
			try {
				if (elis != null) {
					elis.close();
				} else if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// there's no one we can tell about this, anyway.
			}
		}
	}

	/**
	 * Each of these format checks accepts only an exact match with the required value.
	 */
	private boolean canConvertChannels(int fileChannelCount, int channelCount) {
		return fileChannelCount == channelCount;
	}

	private boolean canConvertSampleRate(int fileSampleRate, int sampleRate) {
		return fileSampleRate == sampleRate;
	}

	private boolean canConvertSampleSize(int fileSampleSize, int sampleSize) {
		return fileSampleSize == sampleSize;
	}

	/**
	 * The first call loads the file on the calling thread.
	 */
	public byte[] getBuffer() {
		if (buffer == null)
			preload();
		return buffer;
	}

	public float getDuration() {
		if (buffer == null)
			preload();
		// Uses this instance's format, including channel count:
		// 22050 bytes / (11025 * 1 * 16 / 8) = 1.0 second.
		return ((float)buffer.length) / ((sampleRate * channelCount * sampleSize) / 8);
	}

	public String getName() {
		return filename;
	}

	/**
	 * Looks the name up in Sound.soundNameTable and falls back to the name itself; preload handles
	 * a null stream from ResourceLoader.
	 */
	private static InputStream openInputStream(String name) {
		String filename = (String)Sound.soundNameTable.get(name);
		if (filename == null)
			filename = name;
		return ResourceLoader.getInstance().loadResource(filename);
	}

}
