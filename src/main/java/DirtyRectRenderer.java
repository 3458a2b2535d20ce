import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Drawing helper that combines clip rectangles, sprite rendering, coordinate scaling, double buffering and dirty-rectangle
 * tracking into a single utility.
 */
public class DirtyRectRenderer {

	private static final boolean DEBUG_ENABLED = false;

	public static final int MODE_NONE = 0;
	public static final int MODE_FRONT = 1;
	public static final int MODE_BACK = 2;

	public static final int FLUSH_FLAG = 11;
	public static final int MAX_DIRTY_BITS = 1 << 11;
	public static final int DIRTY_BLOCK_FLAG = 8;
	public static final int MODE_SHIFT = 4;

	// ---------------- Clipping ----------------

	public Rectangle clip; // Current clipping rectangle

	// ---------------- Configuration constants ----------------

	private static final int DEFAULT_CAPACITY = 16;

	// ---------------- Clip collections ----------------

	private int validMask; // Bitset of valid clip slots
	private int[] rects; // Stored clipping rectangles (4 ints per entry)

	// ---------------- Bootstrapping configuration ----------------

	private Component target; // AWT component used to allocate heavyweight buffers
	private Applet applet;

	// ---------------- Frame buffers ----------------

	private Dimension bufferSize; // Current offscreen buffer dimensions
	private Image[] buffers; // [0] is presented on screen, [1] is copied into [0] on flush
	private int activeBuffer; // Slot currently being drawn into (+1 encoding, 0 = none)
	private int bufferReady; // Validation flags for rendered buffers
	private int stateFlags; // Flags recording which lazy allocations have been made

	// ---------------- Dirty block tracking ----------------

	private int blockCols;
	private int blockRows;
	private int[] blockDirty;

	// ---------------- Dirty rectangle queue ----------------

	private short[] dirtyQueue;
	private int maxDirty;
	private int dirtyCount;

	// ---------------- Suspension flags ----------------

	private int suspendDepth; // Reference counter for suspend requests
	private boolean initialized;

	public Graphics beginFrame(int mode) {
		switch (mode) {
			case MODE_NONE:
				// Here activeBuffer 2 means buffers[1] is being drawn. If it is not, its block map
				// is reset first so the queued rectangles replay onto a clean map.
				if (activeBuffer != MODE_BACK)
					beginFrame(MODE_FRONT).dispose();
				replayDirty();
				break;
			case MODE_FRONT:
				resetBlockMap();
				break;
		}

		if (activeBuffer != MODE_NONE)
			bufferReady |= (1 << (activeBuffer - 1));

		activeBuffer = 1 + mode;

		Graphics graphics = bufferGraphics(mode);
		applyRect(graphics, MODE_NONE);
		return graphics;
	}

	// ---------------- Public API - Rendering lifecycle ----------------

	public boolean isBufferReady() {
		// With no active buffer the shift count is -1, which Java masks to 31. Only bits 0 to 2
		// are ever set, so the result is false.
		return (bufferReady & (1 << (activeBuffer - 1))) != 0;
	}

	public void present(Graphics g) {
		// Value 1 means buffers[0] is active. Otherwise a MODE_NONE frame runs first to replay
		// pending dirty areas.
		if (activeBuffer != MODE_FRONT)
			beginFrame(MODE_NONE).dispose();
		g.drawImage(buffers[MODE_NONE], 0, 0, target);
		bufferReady |= 1;
		activeBuffer = MODE_NONE;
	}

	public void fillRegion(Graphics g, int x, int y, int w, int h) {
		// x and y are relative to the clip origin. markDirty adds that origin itself.
		g.fillRect(x + clip.x, y + clip.y, w, h);
		markDirty(x, y, w, h);
	}

	/**
	 * Creates a renderer that draws onto the given applet.
	 *
	 * @param applet The drawable component
	 */
	public DirtyRectRenderer(Applet applet) {
		this.applet = applet;
		target = applet;
		Sprite.init(this);
	}

	// ---------------- Factory and lifecycle management ----------------

	/**
	 * Creates the offscreen buffers if they do not exist yet.
	 */
	public void allocateIfNeeded() {
		if (buffersMissing())
			createBuffers();
	}

	/**
	 * Fills the current clip with black.
	 */
	public void clear(Graphics g) {
		fillClipWith(g, Color.black);
	}

	/**
	 * Fills the current clip with the given color.
	 */
	public void fillClipWith(Graphics g, Color color) {
		g.setColor(color);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
	}

	public Applet getApplet() {
		return applet;
	}

	// ---------------- Coordinate transformations ----------------

	public void toPoint(int x, int y, Point out) {
		// Inputs carry 11 fractional bits: 4096 >> 11 is 2. Negative values round down, and y
		// grows upward from the clip origin.
		out.x = clip.x + (x >> 11);
		out.y = clip.y - (y >> 11);
	}

	public void toCell(int x, int y, Point out) {
		out.x = x >> 11;
		out.y = y >> 11;
	}

	// ---------------- Sprite rendering ----------------

	/**
	 * Draws a sprite and marks the area as dirty.
	 */
	public void drawSprite(Graphics g, Sprite sprite, int x, int y) {
		int dx = x - sprite.offsetX;
		int dy = y - sprite.offsetY;

		boolean visible = dx < clip.width && dx + sprite.width > 0 && dy < clip.height
				&& dy + sprite.height > 0;

		if (!visible)
			return;

		sprite.draw(g, x, y);

		if (suspendDepth == 0)
			markDirty(dx, dy, sprite.width, sprite.height);
	}

	// ---------------- Suspension and dirty region tracking ----------------

	public void adjustSuspend(int delta) {
		// Calls must balance. Any positive depth stops dirty marking.
		suspendDepth += delta;
	}

	public void markDirty(int x, int y, int w, int h) {
		if (suspendDepth > 0)
			return;

		// Rectangles drawn into buffers[1] go straight into the block map. All others are queued
		// in absolute coordinates and replayed at the next MODE_NONE frame.
		if (activeBuffer == MODE_BACK)
			addDirtyRect(x + clip.x, y + clip.y, w, h);
		else
			queueDirty(x, y, w, h);
	}

	public void flush() {
		flushBlocks();
	}

	// ---------------- Rect management ----------------

	/**
	 * Makes the stored rectangle in the given slot the current clip.
	 */
	public void applyRect(Graphics g, int slot) {
		int base = slot * 4;
		clip.setBounds(rects[base], rects[base + 1], rects[base + 2], rects[base + 3]);
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Stores a rectangle in the given slot.
	 */
	public void setRect(int slot, int x, int y, int w, int h) {
		int base = slot * 4;
		rects[base] = x;
		rects[base + 1] = y;
		rects[base + 2] = w;
		rects[base + 3] = h;
		validMask |= (1 << slot);
	}

	public void init() {
		initialized = true;
		buffers = new Image[2];
		clip = new Rectangle();
		// 16 slots of 4 ints each. Slot 0 covers the whole target and is the clip each frame
		// starts with.
		rects = new int[16 << 2];
		validMask = 1;
		rects[0] = 0;
		rects[1] = 0;
		rects[2] = target.getSize().width;
		rects[3] = target.getSize().height;

		maxDirty = 30;
	}

	public void reset() {
		initialized = false;
		buffers = null;
		clip = null;
		rects = null;
		suspendDepth = 0;
		activeBuffer = 0;
		bufferReady = 0;
		stateFlags = 0;
		blockDirty = null;
		dirtyQueue = null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	// ---------------- Internal helpers ----------------

	private Graphics bufferGraphics(int mode) {
		return buffers[mode].getGraphics();
	}

	private boolean buffersMissing() {
		return buffers[MODE_NONE] == null;
	}

	private void createBuffers() {
		// Buffer size comes from slot 0, so setRect(0, ...) before allocation changes it.
		bufferSize = new Dimension(rects[2], rects[3]);

		for (int n = 0; n < 2; n++)
			buffers[n] = target.createImage(bufferSize.width, bufferSize.height);

		// Clears the lazy-allocation flags so the block map and queue are rebuilt for the new
		// buffer size.
		stateFlags = 0;
		bufferReady = 0;
	}

	private void resetBlockMap() {
		if ((stateFlags & MODE_BACK) == 0) {
			// The buffer is split into 32x32 pixel blocks, one bit per block column
			blockCols = bufferSize.width + 32 - 1 >> 5;
			blockRows = bufferSize.height + 32 - 1 >> 5;

			blockDirty = new int[blockRows];

			// A new map starts fully dirty, so the first flush copies the whole back image.
			for (int y = 0; y < blockRows; y++)
				for (int x = 0; x < blockCols; x++)
					blockDirty[y] |= (1 << x);

			stateFlags |= MODE_BACK;
		} else {
			for (int y = 0; y < blockRows; y++)
				blockDirty[y] = 0;
		}
	}

	private void replayDirty() {
		if ((stateFlags & MODE_FRONT) == 0) {
			dirtyQueue = new short[maxDirty << 2];
			dirtyCount = 0;
			stateFlags |= MODE_FRONT;
		}

		int stored = Math.min(dirtyCount, maxDirty);
		int offset = (stored - 1) << 2;

		while (offset >= 0) {
			addDirtyRect(dirtyQueue[offset], dirtyQueue[offset + 1], dirtyQueue[offset + 2], dirtyQueue[offset + 3]);
			offset -= 4;
		}

		dirtyCount = 0;
	}

	private void flushBlocks() {
		int regionX = 0;
		int regionY = 0;
		int regionW = 0;
		int pending = 0;

		Graphics g = bufferGraphics(MODE_NONE);

		for (int y = 0; y < blockRows; y++) {
			int bits = blockDirty[y];
			if (bits == 0)
				continue;

			for (int x = 0; x < blockCols; x++) {
				boolean seamEnd = (bits & (1 << x)) == 0;

				if (!seamEnd) {
					if (pending++ == 0) {
						regionX = x;
						regionY = y;
					}

					if (x + 1 == blockCols)
						seamEnd = true; // Handle region running into the right edge
				}

				if (seamEnd && pending != 0) {
					int mask = 0;

					// Generate mask covering the rectangle currently being flushed
					for (int k = regionX + pending - 1; k >= regionX; k--)
						mask |= (1 << k);

					// Clear the mask across all rows that the region spans
					int row = regionY;
					// Grows the region downward while the next rows hold the whole run. The first
					// row always does, so at least one row is cleared and copied.
					while ((blockDirty[row] & mask) == mask) {
						blockDirty[row] &= ~mask;
						row++;
						if (row >= blockRows)
							break;
					}

					int px = regionX << 5;
					int py = regionY << 5;
					// Clamps the last block to the buffer edge. With width 650, column 20 starts
					// at 640 and copies only 10 pixels.
					int pw = Math.min(pending << 5, bufferSize.width - px);
					int ph = Math.min((row - regionY) << 5, bufferSize.height - py);

					g.setClip(px, py, pw, ph);
					g.drawImage(buffers[MODE_FRONT], 0, 0, target);

					pending = 0;
				}
			}

			blockDirty[y] = 0;
		}

		g.dispose();
	}

	private void addDirtyRect(int x, int y, int w, int h) {
		int right = x + w;
		int bottom = y + h;

		if (x < 0)
			x = 0;

		if (y < 0)
			y = 0;

		if (right > bufferSize.width)
			right = bufferSize.width;

		if (bottom > bufferSize.height)
			bottom = bufferSize.height;

		// Rectangles with nothing left inside the buffer after clamping add no blocks.
		if (right <= x || bottom <= y)
			return;

		int mask = 0;
		// Example: x 30, width 10 gives columns 0 and 1, mask 0b11.
		for (int c = x >> 5; c <= right - 1 >> 5; c++)
			mask |= (1 << c);

		for (int r = y >> 5; r <= bottom - 1 >> 5; r++)
			blockDirty[r] |= mask;
	}

	private void queueDirty(int x, int y, int w, int h) {
		// Only the first maxDirty rectangles are stored. The count keeps rising, and replay reads
		// just min(dirtyCount, maxDirty) entries.
		if (dirtyCount < maxDirty) {
			int offset = dirtyCount << 2;
			// Stored as shorts, so coordinates outside -32768..32767 wrap.
			dirtyQueue[offset] = (short) (x + clip.x);
			dirtyQueue[offset + 1] = (short) (y + clip.y);
			dirtyQueue[offset + 2] = (short) w;
			dirtyQueue[offset + 3] = (short) h;
		}
		dirtyCount++;
	}

	private final int tileShift = 5;
	private final int tileSize = 32;
	private static int sharedCount;
	private static int sharedIndex;
}
