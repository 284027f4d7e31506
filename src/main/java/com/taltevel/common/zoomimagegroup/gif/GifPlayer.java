/*
 * play reads the whole file, lets GifDecoder index its frames, and starts a thread that rewinds
 * the decoder, composes each frame in turn and posts it to the main thread. playThread is the
 * shared token of the current playback: stop clears it and interrupts the thread, and post checks
 * it both before posting and again on the main thread, so frames from a stopped run are dropped.
 * GifDecoder draws each frame onto a canvas of the full logical screen after applying the previous
 * frame's disposal, so frames must be read in order after rewind.
 */
package com.taltevel.common.zoomimagegroup.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a GIF file: decodes its frames one by one on a thread of its own and hands each to the
 * listener on the main thread, waiting each frame's delay. Only one file plays at a time.
 */
public class GifPlayer {

	public interface GifFrameListener {

		void onNextBitmapReady(Bitmap bitmap, int bitmapIndex, int count);

		void onPlayFinish();

		/**
		 * @param count how many times the animation has been shown so far
		 */
		void onLoop(int count);
	}

	/** Browsers show delays under 20 ms as 100 ms. */
	private static final int MIN_DELAY_MS = 20;
	private static final int DEFAULT_DELAY_MS = 100;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * These fields are volatile because the play thread reads them while the main thread changes
	 * them in play, stop and setListener.
	 */
	private volatile GifFrameListener listener;
	private volatile Thread playThread;

	public void setListener(GifFrameListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts playing the file; false when it is not a GIF or cannot be read.
	 */
	public boolean play(String path, final boolean loop) {
		// Stopping first means a new play replaces the previous playback instead of running beside
		// it.
		stop();
		final GifDecoder decoder;
		try {
			decoder = GifDecoder.read(FileUtils.readFileToByteArray(new File(path)));
		} catch (IOException e) {
			return false;
		}
		if (decoder == null || decoder.getFrameCount() == 0) {
			return false;
		}
		Thread thread = new Thread("GifPlayer") {
			@Override
			public void run() {
				playFrames(this, decoder, loop);
			}
		};
		playThread = thread;
		thread.start();
		return true;
	}

	public void stop() {
		Thread thread = playThread;
		// The token is cleared before the interrupt, so any Runnable already queued for this run
		// does nothing on the main thread.
		playThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void playFrames(Thread self, GifDecoder decoder, boolean loop) {
		final int count = decoder.getFrameCount();
		int loops = 0;
		try {
			while (true) {
				// Each pass starts from a blank canvas, so a loop does not draw over the last
				// frame of the previous pass.
				decoder.rewind();
				for (int i = 0; i < count; i++) {
					final Bitmap frame = decoder.nextFrame();
					final int index = i;
					post(self, new Runnable() {
						@Override
						public void run() {
							listener.onNextBitmapReady(frame, index, count);
						}
					});
					int delay = decoder.getDelay(i);
					// Example: a stored delay of 0 or 10 ms plays at 100 ms, while delays of 20 ms
					// and above are used as given.
					Thread.sleep(delay < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delay);
				}
				// A single frame is shown once.
				if (!loop || count == 1) {
					break;
				}
				final int shown = ++loops;
				post(self, new Runnable() {
					@Override
					public void run() {
						listener.onLoop(shown);
					}
				});
			}
			// onPlayFinish is posted only after a non-looping run or a single frame; a looping run
			// ends only through stop.
			post(self, new Runnable() {
				@Override
				public void run() {
					listener.onPlayFinish();
				}
			});
		} catch (InterruptedException ignored) {
			// stopped
		}
	}

	/**
	 * Runs on the main thread unless this playback was stopped in the meantime.
	 */
	private void post(final Thread self, final Runnable r) throws InterruptedException {
		if (playThread != self) {
			throw new InterruptedException();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The token is checked again here because stop can run after this Runnable was
				// queued.
				if (playThread == self && listener != null) {
					r.run();
				}
			}
		});
	}

	/**
	 * GIF87a/89a decoder: frames with their delays, composed the way browsers show them
	 * (transparency, disposal methods, interlacing).
	 */
	static class GifDecoder {

		/**
		 * LZW codes are at most 12 bits, so 4096 table entries are enough.
		 */
		private static final int MAX_STACK_SIZE = 4096;

		private final byte[] data;
		private final int width, height;
		private final int[] globalColors;
		private final int backgroundIndex;
		private final List<Frame> frames = new ArrayList<Frame>();

		private int[] canvas;
		private int[] previousCanvas;
		private int current;

		static class Frame {
			int x, y, w, h;
			boolean interlace;
			int[] colors;
			int delay;
			int dispose;
			int transparent = -1;
			int dataStart;
		}

		private GifDecoder(byte[] data, int width, int height, int[] globalColors, int backgroundIndex) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.globalColors = globalColors;
			this.backgroundIndex = backgroundIndex;
		}

		/**
		 * Reads the file's structure; null when it is not a GIF.
		 */
		static GifDecoder read(byte[] data) {
			// The 13 bytes are the header plus the logical screen descriptor read unconditionally
			// below. Only the three signature bytes are checked, so both 87a and 89a pass.
			if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
				return null;
			}
			int[] pos = {6};
			int width = readShort(data, pos);
			int height = readShort(data, pos);
			int packed = data[pos[0]++] & 0xff;
			int bg = data[pos[0]++] & 0xff;
			pos[0]++; // pixel aspect ratio
			int[] global = null;
			if ((packed & 0x80) != 0) {
				// The low 3 bits give the table size as 2 to the power n + 1: n = 7 gives 2 << 7 =
				// 256 colours of 3 bytes each.
				global = readColors(data, pos, 2 << (packed & 7));
			}
			GifDecoder decoder = new GifDecoder(data, width, height, global, bg);
			int delay = 0, dispose = 0, transparent = -1;
			// Running past the end of a truncated file ends parsing through the catch, which keeps
			// only frames whose blocks were read in full.
			try {
				while (pos[0] < data.length) {
					int code = data[pos[0]++] & 0xff;
					if (code == 0x21) {
						int label = data[pos[0]++] & 0xff;
						if (label == 0xf9) {
							pos[0]++; // block size
							int flags = data[pos[0]++] & 0xff;
							// Delays are stored in hundredths of a second, so 5 becomes 50 ms.
							delay = readShort(data, pos) * 10;
							int index = data[pos[0]++] & 0xff;
							dispose = (flags >> 2) & 7;
							transparent = (flags & 1) != 0 ? index : -1;
						}
						skipBlocks(data, pos);
					} else if (code == 0x2c) {
						Frame frame = new Frame();
						frame.x = readShort(data, pos);
						frame.y = readShort(data, pos);
						frame.w = readShort(data, pos);
						frame.h = readShort(data, pos);
						int flags = data[pos[0]++] & 0xff;
						frame.interlace = (flags & 0x40) != 0;
						frame.colors = (flags & 0x80) != 0 ? readColors(data, pos, 2 << (flags & 7)) : global;
						frame.delay = delay;
						frame.dispose = dispose;
						frame.transparent = transparent;
						frame.dataStart = pos[0];
						pos[0]++; // LZW minimum code size
						skipBlocks(data, pos);
						// An image with neither a local nor a global colour table is skipped
						// because it cannot be coloured.
						if (frame.colors != null) {
							decoder.frames.add(frame);
						}
						delay = 0;
						dispose = 0;
						transparent = -1;
					} else {
						break; // trailer, or bytes we do not know
					}
				}
			} catch (ArrayIndexOutOfBoundsException truncated) {
				// keep the frames read so far
			}
			return decoder;
		}

		int getFrameCount() {
			return frames.size();
		}

		int getDelay(int index) {
			return frames.get(index).delay;
		}

		void rewind() {
			canvas = new int[width * height];
			previousCanvas = null;
			current = 0;
		}

		/**
		 * The next frame composed over what the earlier frames left.
		 */
		Bitmap nextFrame() {
			if (current > 0) {
				// The previous frame's disposal is applied just before the next frame is drawn,
				// not right after that frame is shown.
				dispose(frames.get(current - 1));
			}
			Frame frame = frames.get(current++);
			if (frame.dispose == 3) {
				// This snapshot is taken before drawing, so disposal 3 can bring back the canvas
				// as it was before this frame.
				previousCanvas = canvas.clone();
			}
			byte[] pixels = decodePixels(frame);
			int[] passStart = {0, 4, 2, 1};
			int[] passStep = {8, 8, 4, 2};
			int pass = 0, line = 0;
			for (int row = 0; row < frame.h; row++) {
				int y = row;
				if (frame.interlace) {
					// This is a while and not an if because a short frame can skip a whole pass:
					// with h = 3, pass 1 would start at row 4 and is passed over, so rows come out
					// as 0, 2, 1.
					while (line >= frame.h) {
						pass++;
						line = passStart[pass];
					}
					y = line;
					line += passStep[pass];
				}
				y += frame.y;
				if (y >= height) {
					continue;
				}
				for (int col = 0; col < frame.w; col++) {
					int x = frame.x + col;
					if (x >= width) {
						break;
					}
					int index = pixels[row * frame.w + col] & 0xff;
					if (index != frame.transparent && index < frame.colors.length) {
						canvas[y * width + x] = frame.colors[index];
					}
				}
			}
			return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
		}

		/**
		 * 2 clears the frame's area, 3 puts back what was there before it.
		 */
		private void dispose(Frame frame) {
			if (frame.dispose == 2) {
				for (int y = frame.y; y < Math.min(height, frame.y + frame.h); y++) {
					for (int x = frame.x; x < Math.min(width, frame.x + frame.w); x++) {
						canvas[y * width + x] = 0;
					}
				}
			} else if (frame.dispose == 3 && previousCanvas != null) {
				canvas = previousCanvas;
				previousCanvas = null;
			}
		}

		/**
		 * LZW-decodes one frame's color indexes; missing data leaves index 0.
		 */
		private byte[] decodePixels(Frame frame) {
			int npix = frame.w * frame.h;
			byte[] pixels = new byte[npix];
			int pos = frame.dataStart;
			int dataSize = data[pos++] & 0xff;
			int clear = 1 << dataSize;
			int endOfInfo = clear + 1;
			int available = clear + 2;
			int oldCode = -1;
			// Codes start one bit wider than the minimum code size: size 2 gives 3-bit codes,
			// clear 4, end 5 and a first new entry of 6.
			int codeSize = dataSize + 1;
			int codeMask = (1 << codeSize) - 1;
			short[] prefix = new short[MAX_STACK_SIZE];
			byte[] suffix = new byte[MAX_STACK_SIZE];
			byte[] stack = new byte[MAX_STACK_SIZE + 1];
			for (int code = 0; code < clear; code++) {
				suffix[code] = (byte) code;
			}
			int datum = 0, bits = 0, first = 0, top = 0, pi = 0;
			int blockRemaining = 0;
			while (pi < npix) {
				if (top == 0) {
					// Bytes come in sub-blocks, each led by its length. A zero length or the end
					// of the data stops decoding and leaves the remaining pixels at 0.
					while (bits < codeSize) {
						if (blockRemaining == 0) {
							if (pos >= data.length) {
								return pixels;
							}
							blockRemaining = data[pos++] & 0xff;
							if (blockRemaining == 0) {
								return pixels;
							}
						}
						if (pos >= data.length) {
							return pixels;
						}
						datum |= (data[pos++] & 0xff) << bits;
						bits += 8;
						blockRemaining--;
					}
					int code = datum & codeMask;
					datum >>= codeSize;
					bits -= codeSize;
					if (code > available || code == endOfInfo) {
						break;
					}
					if (code == clear) {
						codeSize = dataSize + 1;
						codeMask = (1 << codeSize) - 1;
						available = clear + 2;
						oldCode = -1;
						continue;
					}
					if (oldCode == -1) {
						stack[top++] = suffix[code];
						oldCode = code;
						first = code;
						continue;
					}
					int inCode = code;
					// A code equal to the entry being defined stands for the previous string plus
					// that string's own first pixel.
					if (code == available) {
						stack[top++] = (byte) first;
						code = oldCode;
					}
					// Walks the prefix chain back to a literal while pushing suffixes, so the
					// string comes out reversed on the stack.
					while (code > clear) {
						stack[top++] = suffix[code];
						code = prefix[code];
					}
					first = suffix[code] & 0xff;
					if (available >= MAX_STACK_SIZE) {
						break;
					}
					stack[top++] = (byte) first;
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// Example: with 3-bit codes, once available reaches 8 the codes grow to 4 bits
					// and the mask goes from 7 to 15.
					if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
						codeSize++;
						codeMask += available;
					}
					oldCode = inCode;
				}
				// Emits one pixel per iteration from the top of the stack; a new code is read only
				// once the stack is empty.
				top--;
				pixels[pi++] = stack[top];
			}
			return pixels;
		}

		private static int readShort(byte[] data, int[] pos) {
			// GIF numbers are little-endian, so bytes 0x40 0x01 read as 320.
			int value = (data[pos[0]] & 0xff) | ((data[pos[0] + 1] & 0xff) << 8);
			pos[0] += 2;
			return value;
		}

		private static int[] readColors(byte[] data, int[] pos, int count) {
			int[] colors = new int[count];
			for (int i = 0; i < count; i++) {
				int p = pos[0] + i * 3;
				colors[i] = 0xff000000 | ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff);
			}
			pos[0] += count * 3;
			return colors;
		}

		private static void skipBlocks(byte[] data, int[] pos) {
			int size;
			while ((size = data[pos[0]++] & 0xff) != 0) {
				pos[0] += size;
			}
		}
	}
}
