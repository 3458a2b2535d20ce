import java.awt.Graphics;

/**
 * Fixed pool of five rising score labels. Each shows its points until its timer runs out.
 */
public class ExplosionPool {

	private static DirtyRectRenderer screen;
	private static ARain game;
	private static ExplosionPool[] explosions;

	private static final int POOL_SIZE = 5;
	private static final int RISE_SPEED = 1200;

	private Point position = new Point();
	private boolean active;
	private int timer;
	private int points;

	/**
	 * Initializes the class
	 * 
	 * @param screen
	 * @param game
	 */
	public static void initialize(DirtyRectRenderer screen, ARain game) {
		ExplosionPool.screen = screen;
		ExplosionPool.game = game;

		explosions = new ExplosionPool[POOL_SIZE];

		for (int i = 0; i < POOL_SIZE; i++) {
			explosions[i] = new ExplosionPool();
		}

	}

	/**
	 * Resets the class (all explosions inactive by default)
	 */
	public static void reset() {
		deactivateAll();
	}

	/**
	 * Deactivates all defined explosions
	 */
	private static void deactivateAll() {
		for (int i = 0; i < POOL_SIZE; i++) {
			explosions[i].active = false;
		}
	}

	/**
	 * Updates all defined explosions
	 */
	public static void update() {

		// Clears every label on the one update in which the idle phase is entered.
		if (game.isPhase(ARain.PHASE_IDLE)) {
			deactivateAll();
		}

		for (int i = 0; i < POOL_SIZE; i++) {

			ExplosionPool exp = explosions[i];

			if (!exp.active) {
				continue;
			}

			// advance timer
			exp.timer -= 32;

			// The timer drops before the test, so a label spawned with 32 or less vanishes at its
			// first update without rising.
			if (exp.timer <= 0) {
				exp.active = false;
			} else {
				// y decreases, so labels move up the screen by 1200 units per update.
				exp.position.y -= RISE_SPEED;
			}

		}

	}

	/**
	 * Draws the points of all active explosions
	 * 
	 * @param g
	 */
	public static void drawAll(Graphics g) {

		final Point pos = new Point();

		for (int i = 0; i < POOL_SIZE; i++) {

			final ExplosionPool exp = explosions[i];

			// ignore inactive explosions
			if (!exp.active) {
				continue;
			}

			// convert to screen position
			screen.toCell(exp.position.x, exp.position.y, pos);

			String text = Integer.toString(exp.points);

			// digitFont holds only digits, so any other character, such as a minus sign, is left
			// blank.
			game.digitFont.drawCentered(g, text, pos.x, pos.y);
		}

	}

	/**
	 * Inserts a new explosion into the first free slot, or else the one with the least
	 * time left
	 * 
	 * @param points
	 * @param position
	 * @param timer
	 */
	public static void spawn(int points, Point position, int timer) {

		ExplosionPool oldest = explosions[0];

		for (int i = 0; i < POOL_SIZE; i++) {
			final ExplosionPool exp = explosions[i];

			if (oldest.active && (!exp.active || exp.timer < oldest.timer)) {
				oldest = exp;
			}

		}

		// Copied into the slot's own Point, so the caller's object is not kept.
		position.copyTo(oldest.position);

		oldest.active = true;
		oldest.timer = timer;
		oldest.points = points;

	}

}
