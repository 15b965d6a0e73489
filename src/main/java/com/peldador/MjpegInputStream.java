/*
 * Splits a multipart MJPEG byte stream into decoded Bitmaps. readMjpegFrame skips a part's headers
 * up to the JPEG start marker. It then takes the frame's size from a Content-Length header found
 * in those skipped bytes, or else scans on to the end marker, and decodes the rebuilt JPEG.
 * readThrough is the one byte scanner both paths share.
 */
package com.peldador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what an IP webcam sends, a multipart/x-mixed-replace stream of JPEG parts, each behind
 * its own headers, and decodes one frame at a time.
 */
public class MjpegInputStream extends DataInputStream {
	private static final byte[] SOI = { (byte) 0xFF, (byte) 0xD8 };
	private static final byte[] EOI = { (byte) 0xFF, (byte) 0xD9 };
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length:\\s*(\\d+)");

	public MjpegInputStream(InputStream in) {
		// Frames are read one byte at a time through read(), so the buffer underneath keeps each
		// call from going to the source stream.
		super(new BufferedInputStream(in));
	}

	// Reads up to and including the marker; null when the stream ends first.
	private byte[] readThrough(byte[] marker) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int matched = 0;
		// A two-byte marker is found by counting how many of its bytes have matched in a row;
		// every byte read, the marker included, is kept and returned.
		while (matched < marker.length) {
			int b = read();
			if (b < 0)
				return null;
			bytes.write(b);
			if (b == (marker[matched] & 0xFF))
				matched++;
			else
				matched = (b == (marker[0] & 0xFF)) ? 1 : 0;
		}
		return bytes.toByteArray();
	}

	/**
	 * The next frame of the stream, or null once the stream has ended. The part's Content-Length
	 * gives the frame's size; without it, the frame ends at the JPEG end marker.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] header = readThrough(SOI);
		if (header == null)
			return null;
		// ISO-8859-1 turns each byte into exactly one char, so header bytes of any value decode
		// and the search runs over everything read before the marker.
		Matcher length = CONTENT_LENGTH.matcher(new String(header, "ISO-8859-1"));
		byte[] rest;
		if (length.find()) {
			// Content-Length counts the whole JPEG, but its first two bytes were already consumed
			// with the headers, so a length of 1000 reads 998 more bytes; readFully throws
			// EOFException if the stream ends sooner.
			rest = new byte[Integer.parseInt(length.group(1)) - SOI.length];
			readFully(rest);
		} else {
			rest = readThrough(EOI);
			if (rest == null)
				return null;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The start marker is put back in front so the decoder gets a complete JPEG.
		frame.write(SOI);
		frame.write(rest);
		return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
	}
}
