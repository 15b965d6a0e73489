/*
 * Checks the webcam path from three sides. MjpegInputStream is run alone on an in-memory multipart
 * body. The launched activity is run against a loopback server that streams a red and then a blue
 * frame, until mv shows blue at its centre. An unauthorized reply must leave mv blank without
 * finishing the activity. multipart wraps frames with and without Content-Length so both framing
 * paths run, and centre renders mv to read its middle pixel.
 */
package com.peldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The webcam's MJPEG stream is split into frames and drawn in mv. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebcamTest {
	ServerSocket webcam;

	@Before
	public void open() throws IOException {
		// Up to 5 pending connections can wait on this port.
		webcam = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@After
	public void end() throws IOException {
		webcam.close();
	}

	static byte[] jpeg(int color) {
		// A 40x30 frame of one colour; JPEG at quality 90 keeps it well inside the red and blue
		// thresholds below.
		Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	// A multipart body: the first part gives its Content-Length, the second doesn't.
	static byte[] multipart(byte[] first, byte[] second) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The first part states its size, so its frame is read with readFully.
		body.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(first);
		// The second part has no length, so its frame is read by scanning for the end marker; the
		// CRLF and boundary before it are skipped with the next header search.
		body.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		body.write(second);
		// After the second frame only this trailer remains, so the next search for a start marker
		// hits end of stream and the third read gives null.
		body.write("\r\n--frame--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		return body.toByteArray();
	}

	// A webcam on 127.0.0.1 that gives every request this reply; returns its port.
	int serve(byte[] reply) throws IOException {
		new Thread(() -> {
			try {
				while (true) {
					try (Socket client = webcam.accept()) {
						InputStream in = client.getInputStream();
						// Reads the request until a blank line, stopping at the '\r' that follows
						// a '\n'; the reply is then written and the socket closed by the try
						// block.
						for (int last = 0, b; (b = in.read()) >= 0 && !(last == '\n' && b == '\r');)
							last = b;
						OutputStream out = client.getOutputStream();
						out.write(reply);
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		return webcam.getLocalPort();
	}

	PeldaDorActivity launch(int port) {
		// The door address is port 1, where the test runs no server; only the webcam setting
		// matters here.
		Start.save("127.0.0.1:1", "127.0.0.1:" + port, "tester");
		return Robolectric.buildActivity(PeldaDorActivity.class).setup().get();
	}

	static int centre(MjpegView mv) {
		Bitmap screen = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		// mv must already be laid out, since its width and height size the bitmap.
		mv.draw(new Canvas(screen));
		return screen.getPixel(mv.getWidth() / 2, mv.getHeight() / 2);
	}

	@Test
	public void webcamFramesAreShown() throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		reply.write(multipart(jpeg(Color.RED), jpeg(Color.BLUE)));
		MjpegView mv = (MjpegView) launch(serve(reply.toByteArray())).findViewById(R.id.mv);
		// The red frame is shown first and then replaced; when the stream ends the player stops
		// without clearing frame, so blue stays on screen.
		AppTest.until(() -> blue(centre(mv)));
	}

	@Test
	public void unauthorizedWebcamLeavesTheViewEmpty() throws Exception {
		PeldaDorActivity activity = launch(serve("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)));
		// Both WebCamStreams have returned once a later task on their executor runs.
		CountDownLatch streamsDone = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one after another, so this one counts down only after the
		// tasks queued before it have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(streamsDone::countDown);
		assertTrue(streamsDone.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		// A pixel value of 0 is fully transparent, meaning no frame was drawn.
		assertEquals(0, centre((MjpegView) activity.findViewById(R.id.mv)));
	}

	static boolean red(int color) {
		// Loose bounds absorb the small colour shift JPEG compression brings.
		return Color.red(color) > 200 && Color.blue(color) < 50;
	}

	static boolean blue(int color) {
		return Color.blue(color) > 200 && Color.red(color) < 50;
	}

	@Test
	public void multipartBodyIsSplitIntoFrames() throws IOException {
		MjpegInputStream frames = new MjpegInputStream(new ByteArrayInputStream(multipart(jpeg(Color.RED), jpeg(Color.BLUE))));
		// Pixel (20, 15) is the middle of the 40x30 frame.
		assertTrue(red(frames.readMjpegFrame().getPixel(20, 15)));
		assertTrue(blue(frames.readMjpegFrame().getPixel(20, 15)));
		assertNull(frames.readMjpegFrame());
	}
}
