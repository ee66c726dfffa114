package com.jalrato.odial.util;

import java.io.Serializable;

/**
 * A byte buffer with an offset and a used length; the text form is the used bytes.
 */
public class ByteArray implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray(int capacity) {
		arr = new byte[capacity];
	}

	public ByteArray(String s) {
		// Uses the platform default charset, with offset 0 and length equal to the whole array.
		arr = s.getBytes();
		length = arr.length;
	}

	public void reset() {
		offset = 0;
		length = 0;
	}

	@Override
	public String toString() {
		// Decodes with the default charset; offset plus length must lie within arr.
		return new String(arr, offset, length);
	}
}
