/*
 * Draws the side panel's score, high score, wave, status line and spare-ship icons, redrawing only
 * what changed since the last call. Each drawn string is cached in shown and the icon count in
 * shipsShown; drawValue and the icon block compare against that cache, blacken the old pixels and
 * draw anew. A draw with load false wipes the region, draws the labels and empties the cache, so
 * every value is then drawn fresh.
 */
import java.awt.Color;
import java.awt.Graphics;

/**
 * Heads Up Display beside the board: score, high score, wave, spare ships and a status line.
 * Coordinates are relative to the hud region, and text is placed by its bottom edge.
 */
public class Hud {

	/** Left edge of every line. */
	private static final int LEFT = 16;
	/** Horizontal distance between two spare ship icons. */
	private static final int ICON_STEP = 28;
	/** Top edge of the spare ship icons. */
	private static final int ICON_Y = 230;

	/** Labels, each drawn above its value. */
	private static final String[] labels = { "SCORE", "HIGH SCORE", "WAVE", "SHIPS" };
	/** Bottom edges of the labels; values sit 20 pixels lower. */
	private static final int[] labelY = { 40, 100, 160, 220 };
	/** Bottom edge of the status line. */
	private static final int STATUS_Y = 320;

	private DirtyRectRenderer screen;
	private ARain game;
	private Ship2 ship;

	/** Score, high score, wave and status as last drawn (null when not drawn yet). */
	private String[] shown = new String[4];
	/** Spare ships last drawn (-1 when not drawn yet). */
	private int shipsShown;

	public Hud(DirtyRectRenderer screen, ARain game, Ship2 ship) {
		this.screen = screen;
		this.game = game;
		this.ship = ship;
	}

	/**
	 * Draws the hud into the current clip. When load is false the buffer is new, so the region is
	 * cleared and everything drawn; otherwise only changed values are erased and drawn again.
	 * 
	 * @param g
	 * @param load
	 */
	public void draw(Graphics g, boolean load) {

		if (!load) {
			screen.clear(g);
			for (int i = 0; i < labels.length; i++) {
				game.textFont.drawText(g, labels[i], LEFT, labelY[i]);
			}
			// Null slots make every drawValue below miss its comparison and draw, and skip erasing
			// pixels the clear already removed.
			shown = new String[4];
			shipsShown = -1;
		}

		drawValue(g, game.digitFont, 0, labelY[0] + 20, Integer.toString(GameLoop.getScore()));
		drawValue(g, game.digitFont, 1, labelY[1] + 20, Integer.toString(GameLoop.getHighScore()));
		// Waves count from zero, so wave 0 is shown as 1.
		drawValue(g, game.digitFont, 2, labelY[2] + 20, Integer.toString(GameLoop.getWave() + 1));
		drawValue(g, game.textFont, 3, STATUS_Y, getStatus());

		int ships = GameLoop.getShips();
		if (ships != shipsShown) {
			Sprite icon = ship.getSprite();
			g.setColor(Color.black);
			// The whole strip under the icons is blacked out across the clip width before
			// redrawing, so a lost ship leaves no stale icon; two ships start at x 16 and 44, plus
			// the sprite's offset.
			screen.fillRegion(g, 0, ICON_Y, screen.clip.width, icon.height);
			for (int i = 0; i < ships; i++) {
				screen.drawSprite(g, icon, LEFT + i * ICON_STEP + icon.offsetX, ICON_Y + icon.offsetY);
			}
			shipsShown = ships;
		}
	}

	/**
	 * Status line for the current game state.
	 * 
	 * @return
	 */
	private String getStatus() {
		// Pause outranks every state; states with no case, such as play, give an empty string,
		// which erases the old status.
		if (GameLoop.isPaused()) {
			return "PAUSED";
		}
		switch (GameLoop.getState()) {
		case GameLoop.STATE_LOADING:
			return "LOADING";
		case GameLoop.STATE_TITLE:
			return "PRESS SPACE";
		case GameLoop.STATE_OVER:
			return "GAME OVER";
		}
		return "";
	}

	/**
	 * Draws a value when it differs from the one last drawn in its slot, erasing that one first.
	 */
	private void drawValue(Graphics g, TextRenderer font, int slot, int y, String text) {
		if (text.equals(shown[slot])) {
			return;
		}
		if (shown[slot] != null) {
			g.setColor(Color.black);
			font.fillCells(g, LEFT, y, shown[slot].length());
		}
		font.drawText(g, text, LEFT, y);
		shown[slot] = text;
	}

}
