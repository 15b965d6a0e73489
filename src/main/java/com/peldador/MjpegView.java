/*
 * Shows a live MJPEG feed. setSource stops any current player and starts a thread that reads
 * frames into the frame field, asking for a redraw after each one. onDraw draws the latest frame
 * centred, scaled to fit in best-fit mode, with an optional frames-per-second label. The thread
 * field doubles as the stop signal: play keeps going only while thread still names its own thread.
 */
package com.peldador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * Plays an MjpegInputStream on a background thread and draws each decoded frame.
 */
public class MjpegView extends View {
	/** Display mode that fits the whole frame into the view, keeping its aspect ratio. */
	public static final int SIZE_BEST_FIT = 4;

	/**
	 * Volatile because the player thread writes these while the UI thread and callers of
	 * stopPlayback read them.
	 */
	private volatile MjpegInputStream source;
	private volatile Thread thread;
	private volatile Bitmap frame;
	private volatile int fps = 0;
	private int displayMode = SIZE_BEST_FIT;
	private boolean showFps = false;
	private final Paint fpsPaint = new Paint();
	private final Rect target = new Rect();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(24);
		fpsPaint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	/** Plays the source in place of the one playing; null shows nothing. */
	public void setSource(MjpegInputStream source) {
		stopPlayback();
		// With frame cleared, onDraw draws nothing until the new source's first frame arrives.
		frame = null;
		postInvalidate();
		if (source == null)
			return;
		this.source = source;
		thread = new Thread(new Runnable() {
			public void run() {
				// The parameter is captured rather than the field, because stopPlayback may null
				// the field while this thread is still reading.
				play(source);
			}
		});
		thread.start();
	}

	private void play(MjpegInputStream source) {
		Thread self = Thread.currentThread();
		long second = System.currentTimeMillis();
		int frames = 0;
		try {
			// setSource and stopPlayback replace or null thread, and the old loop then leaves
			// after its current read.
			while (thread == self) {
				Bitmap next = source.readMjpegFrame();
				// Checked again after the blocking read, so a frame that arrives after playback
				// was stopped or replaced is dropped.
				if (next == null || thread != self)
					break;
				frame = next;
				frames++;
				// fps is the count of frames decoded in the last window of at least one second,
				// e.g. 12 frames by 1000 ms gives 12; it changes only when a frame arrives.
				if (System.currentTimeMillis() - second >= 1000) {
					fps = frames;
					frames = 0;
					second = System.currentTimeMillis();
				}
				postInvalidate();
			}
		} catch (IOException e) {
			// A read error, including one from a stream that stopPlayback closed, ends playback
			// with the last frame left on screen.
			Log.i(PeldaDorActivity.LOG_TAG, "Webcam stream ended: " + e);
		}
	}

	/** Ends the playing thread and closes its stream. */
	public void stopPlayback() {
		// Cleared before the stream is closed so the loop already counts as stopped when its read
		// returns or fails.
		thread = null;
		if (source != null) {
			try {
				source.close();
			} catch (IOException ignore) {
			}
			source = null;
		}
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		postInvalidate();
	}

	public void showFps(boolean show) {
		showFps = show;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = frame;
		if (bitmap == null)
			return;
		float scale = 1;
		if (displayMode == SIZE_BEST_FIT)
			scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		int w = Math.round(bitmap.getWidth() * scale), h = Math.round(bitmap.getHeight() * scale);
		// The frame is centred; for the 800x600 example that gives left 100 and top 0.
		int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		target.set(left, top, left + w, top + h);
		canvas.drawBitmap(bitmap, null, target, null);
		if (showFps)
			canvas.drawText(fps + " fps", left + 8, top + h - 8, fpsPaint);
	}
}
