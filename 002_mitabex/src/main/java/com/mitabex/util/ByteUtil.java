/*
 * Finds a byte pattern inside a byte array using Knuth-Morris-Pratt matching. It also converts
 * between strings and bytes with a named charset, or the platform default when the name is null.
 */
package com.mitabex.util;

import java.io.UnsupportedEncodingException;

public class ByteUtil {
	public int indexOf(byte[] ss, byte[] t) {
		return indexOf(ss, 0, t);
	}
	
	public int indexOf(byte[] ss, int start, byte[] t) {
		int[] failure = computeFailure(t);
		int j = 0;
		if (ss.length == 0) {
			return -1;
		}
		for (int i = start; i < ss.length; i++) {
			// On a mismatch, fall back to the longest prefix of t that is also a suffix of the
			// bytes matched so far, so i never moves backward.
			while (j > 0 && t[j] != ss[i]) {
				j = failure[j - 1];
			}
			if (t[j] == ss[i]) {
				j++;
			}
			if (j == t.length) {
				// i is the match's last byte, so the match starts t.length - 1 earlier.
				return i - t.length + 1;
			}
		}
		return -1;
	}
	
	/**
	 * Computes the failure function using a boot-strapping process,
	 * where the pattern is matched against itself.
	 */
	private int[] computeFailure(byte[] t) {
		int[] failure = new int[t.length];
		int j = 0;
		for (int i = 1; i < t.length; i++) {
			while (j > 0 && t[j] != t[i]) {
				j = failure[j - 1];
			}
			if (t[j] == t[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}
	
	public String getString(byte[] byteval, String encoding) throws UnsupportedEncodingException {
		if (encoding != null) {
			return new String(byteval, encoding);
		} else {
			return new String(byteval);
		}
	}
	
	public byte[] getBytes(String strval, String encoding) throws UnsupportedEncodingException {
		if (encoding != null) {
			return strval.getBytes(encoding);
		} else {
			return strval.getBytes();
		}
	}
}
