package com.jalrato.odial.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib-compressed data, as the auth server sends a long answer.
 */
public class Compressor {

	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		// Starts at four times the input size and grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buffer = new byte[1024];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			// Zero output while more input or a dictionary is wanted means the stream ended early.
			// Without this check the loop would never end.
			if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				throw new DataFormatException("Truncated data.");
			out.write(buffer, 0, count);
		}
		inflater.end();
		return out.toByteArray();
	}

	public static String decompressToString(byte[] data) throws DataFormatException {
		// Decoded with the platform default charset.
		return new String(decompress(data));
	}
}
