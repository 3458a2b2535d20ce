/*
 * Draws rain streaks over the play area in XOR mode, so drawing the same streaks again at the same
 * spots restores the pixels underneath. advance seeds 60 drops as (x, y) pairs on its first call,
 * moves them down, and rotates the palette offset. render adds the renderer's clip origin to each
 * drop, draws the drops, and records the color offset used. drawIfDirty then repeats that exact
 * drawing once, which cancels it. render draws nothing until advance has run at least once.
 */
import java.awt.Color;
import java.awt.Graphics;

public class RainRenderer {
	private static ARain rain;

	private static DirtyRectRenderer world;

	private static int[]			baseCoords;

	private static final int COORD_COUNT = 120;

	private static boolean			initialized;

	private static int				wrapHeight;

	private static int[]			screenCoords;

	private static boolean			dirty;

	private static final int COORD_STRIDE = 2;

	private static final int TIME_STEP = 256;

	private static final int COLOR_COUNT = 8;

	private static Color[]			palette;

	private static int				colorIndex;
	private static int				drawnColorIndex;

	private static int				timer;

	public static void init(ARain game, DirtyRectRenderer screen) {
		rain = game;
		world = screen;
		baseCoords = new int[240];
		screenCoords = new int[240];
		palette = new Color[COLOR_COUNT];
		int rgbIndex = 0, ci = 0;
		int[] rgb = { 250, 80, 40, 80, 250, 120, 40, 60, 250, 200, 200, 70, 70, 200, 200, 200, 70, 200, 160, 180, 230, 230, 160, 180 };
		for (; ci < COLOR_COUNT; ci++, rgbIndex += 3) {
			palette[ci] = new Color(rgb[rgbIndex], rgb[rgbIndex + 1],
					rgb[rgbIndex + 2]);
		}
		initialized = false;
	}

	/**
	 * This must run before the next render, while screenCoords and drawnColorIndex still match the
	 * last drawn frame; otherwise the XOR pass would not cancel that frame's streaks.
	 */
	public static void drawIfDirty(Graphics g) {
		if (!dirty) {
			return;
		}
		drawStreaks(g, drawnColorIndex);
		dirty = false;
	}

	private static void drawStreaks(Graphics g, int ci) {
		g.setColor(Color.white);
		g.setXORMode(Color.black);
		int[] dv = new int[96];
		dv[0] = -4;
		dv[1] = -3;
		dv[4] = -4;
		dv[5] = -4;
		dv[6] = -1;
		dv[8] = -3;
		dv[9] = -3;
		dv[10] = -2;
		dv[11] = -2;
		dv[12] = -4;
		dv[13] = -4;
		dv[14] = -1;
		dv[15] = -1;
		dv[16] = -4;
		dv[17] = -3;
		dv[20] = -4;
		dv[21] = -4;
		dv[22] = -1;
		dv[24] = -3;
		dv[25] = -3;
		dv[26] = -2;
		dv[27] = -2;
		dv[28] = -4;
		dv[29] = -4;
		dv[30] = -1;
		dv[31] = -1;
		dv[32] = -5;
		dv[33] = -4;
		dv[36] = -4;
		dv[37] = -4;
		dv[38] = -1;
		dv[40] = -5;
		dv[41] = -4;
		dv[44] = -4;
		dv[45] = -4;
		dv[46] = -1;
		dv[48] = -5;
		dv[49] = -4;
		dv[52] = -4;
		dv[53] = -4;
		dv[54] = -1;
		dv[56] = -5;
		dv[57] = -4;
		dv[60] = -4;
		dv[61] = -4;
		dv[62] = -1;
		dv[64] = -5;
		dv[65] = -3;
		dv[66] = -1;
		dv[68] = -5;
		dv[69] = -5;
		dv[70] = -3;
		dv[71] = -1;
		dv[72] = -5;
		dv[73] = -4;
		dv[74] = -2;
		dv[76] = -5;
		dv[77] = -3;
		dv[80] = -5;
		dv[81] = -3;
		dv[82] = -1;
		dv[84] = -5;
		dv[85] = -5;
		dv[86] = -3;
		dv[87] = -1;
		dv[88] = -5;
		dv[89] = -4;
		dv[90] = -2;
		dv[92] = -5;
		dv[93] = -3;
		for (int i = 0; i < COLOR_COUNT; i++) {
			// ci rotates the palette. Indices 3 and 7 are skipped, so six of the eight slots draw;
			// for example, ci = 2 and i = 1 give x = 3, which is skipped.
			int x = (i + ci) & 7;
			if ((x & 3) != 3) {
				g.setColor(palette[x]);
				// Each color has four dv entries: the y ends of two vertical segments.
				int y = x * 4;
				// Slot i draws every eighth drop: for i = 1, j runs 2, 18, ..., 114, which is 8
				// drops.
				for (int j = i * 2; j < COORD_COUNT; j += 16) {
					x = screenCoords[j];
					int z = screenCoords[j + 1];
					g.drawLine(x, z + dv[y], x, z + dv[y + 1]);
					g.drawLine(x, z + dv[y + 2], x, z + dv[y + 3]);
				}
			}
		}
		g.setPaintMode();
	}

	public static void render(Graphics g) {
		if (!initialized) {
			return;
		}
		for (int i = 0; i < COORD_COUNT; i += 2) {
			screenCoords[i] = baseCoords[i] + world.clip.x;
			screenCoords[i + 1] = baseCoords[i + 1] + world.clip.y;
		}
		drawStreaks(g, colorIndex);
		drawnColorIndex = colorIndex;
		dirty = true;
	}

	public static void advance() {
		if (!initialized) {
			initialized = true;
			wrapHeight = 446;
			for (int i = 0; i < COORD_COUNT; i += 2) {
				baseCoords[i] = GameLoop.nextRandom(ARain.PLAY_WIDTH);
				baseCoords[i + 1] = GameLoop.nextRandom(wrapHeight);
			}
		}
		for (int i = 0; i < COORD_COUNT; i += 2) {
			int y = baseCoords[i + 1];
			y += 2;
			// A drop that passes wrapHeight wraps to the top by the overshoot and gets a fresh
			// random column.
			if (y >= wrapHeight) {
				y -= wrapHeight;
				baseCoords[i] = GameLoop.nextRandom(ARain.PLAY_WIDTH);
			}
			baseCoords[i + 1] = y;
		}
		// At 256 per call, timer reaches 1024 on every fourth call, so colorIndex steps once per
		// four calls and wraps after 7.
		timer += TIME_STEP;
		if (timer >= 1024) {
			timer = 0;
			colorIndex = (colorIndex + 1) & 7;
		}
	}
}
