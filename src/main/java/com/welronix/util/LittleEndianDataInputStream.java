package com.welronix.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads little-endian values. read(byte[]) and skip keep going until done or at the end. */
public class LittleEndianDataInputStream extends FilterInputStream {
	
	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}
	
	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
	
	public int readInt() throws IOException {
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}
	
	public short readShort() throws IOException {
		return (short) (readByte() | readByte() << 8);
	}
	
	/** Fills the buffer unless the stream ends first. Returns the count read, or -1 at the end. */
	public int read(byte[] b) throws IOException {
		int total = 0;
		for (int n; total < b.length && (n = in.read(b, total, b.length - total)) >= 0;) {
			total += n;
		}
		return total == 0 && b.length > 0 ? -1 : total;
	}
	
	/** Skips n bytes unless the stream ends first. Returns the count skipped. */
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			if (s <= 0) {
				if (in.read() < 0) {
					break;
				}
				s = 1;
			}
			skipped += s;
		}
		return skipped;
	}
}
