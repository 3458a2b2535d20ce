import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Entry point (applet) for the game.
 */
public class ARain extends Applet implements Runnable, KeyListener, Updatable {

	/** Reference to the game loop. */
	protected GameLoop loop;
	/** Reference to graphics manager. */
	protected DirtyRectRenderer screen;
	/** Reference to sound manager. */
	protected SoundManager sound;
	/** Unused. */
	private int spare;
	/** Reference to Heads Up Display instance. */
	private Hud hud;

	/** Width of playfield area. */
	public static final int PLAY_WIDTH = 392;
	/** Height of playfield area. */
	public static final int PLAY_HEIGHT = 434;
	/** Maximum playfield coordinate (x), in fixed-point units. */
	public static final int MAX_X = 802816;
	/** Playfield height in fixed-point units. */
	public static final int WORLD_LIMIT = 888832;

	/** Game state: title screen. */
	public static final int STATE_TITLE = 1;
	/** Game state: play. */
	public static final int STATE_PLAY = 2;

	/** Instance of `digit` font. */
	public TextRenderer digitFont;
	/** Instance of `text` font. */
	public TextRenderer textFont;
	/** Slot 0 is set while a frame is being painted. */
	private QuadSlots paintLock;

	/** Names of sounds. */
	private static final String soundNames[] = { "shoot", "explode", "damage", "cleared", "newship", "shipexp", "wave" };

	/** ID for `shoot` (SFX) sound. */
	public static final int SOUND_SHOOT = 0;
	/** ID for `explode` (SFX) sound. */
	public static final int SOUND_EXPLODE = 1;
	/** ID for `damage` (SFX) sound. */
	public static final int SOUND_DAMAGE = 2;
	/** ID for `cleared` (SFX) sound. */
	public static final int SOUND_CLEARED = 3;
	/** ID for `newship` (SFX) sound. */
	public static final int SOUND_NEWSHIP = 4;
	/** ID for `shipexp` (SFX) sound. */
	public static final int SOUND_SHIPEXP = 5;
	/** ID for `wave` (SFX) sound. */
	public static final int SOUND_WAVE = 6;
	/** Number of unique sounds. */
	protected static int soundCount = 7;
	/** Copy of the number of unique sounds. */
	public static final int SOUND_CHANNELS = soundCount;

	/** Identifier compared against in the ship spawn timing. */
	public static final int VERSION_ID = 751;

	/** Instance of the player ship. */
	public Ship2 ship;

	// phases
	/** Phase: idle. */
	public static final int PHASE_IDLE = 0;
	/** Phase: play. */
	public static final int PHASE_PLAY = 1;
	/** Phase: over. */
	public static final int PHASE_OVER = 2;

	/** Current phase. */
	private int phase;
	/** Phase of the previous update. */
	private int prevPhase;
	/** Milliseconds spent in the current phase. */
	private int phaseTime;
	/** Pending phase plus one (0 when none is pending). */
	private int pendingPhase;

	/** Set of score milestones to achieve extra-lives. */
	private static final int[] extraLifeScores = { 20000, 50000, 100000, -100000 };

	/** Unused. */
	private int tick;

	/**
	 * advancePhase runs first, so every subsystem below sees this update's phase, with phaseTime 0
	 * on the update where a change was applied.
	 */
	public void updateGame() {
		advancePhase();
		ship.update();
		AlienGrid.tick();
		RainRenderer.advance();
		ExplosionPool.update();
		ParticleSystem.updateAll();
	}

	/**
	 * Gets current phase
	 * 
	 * @return
	 */
	public int getPhase() {
		return phase;
	}

	/**
	 * Gets previous phase
	 * 
	 * @return
	 */
	public int getPrevPhase() {
		return prevPhase;
	}

	/**
	 * Checks if specified phase has just been entered
	 * 
	 * @param p phase to check
	 * @return
	 */
	public boolean isPhase(int p) {
		// True during exactly one update per change: advancePhase zeroes phaseTime when it applies
		// a change and adds 32 at the start of the next call.
		return (phase == p && phaseTime == 0);
	}

	/**
	 * Gets time (in milliseconds) in current phase
	 * 
	 * @return
	 */
	public int getPhaseTime() {
		return phaseTime;
	}

	/**
	 * Sets the next (pending) phase (it will not immediately jump there).
	 * 
	 * @param p
	 */
	public void setPendingPhase(int p) {
		// Stored plus one so that 0 can mean nothing pending while PHASE_IDLE (0) can still be
		// requested. A later call before advancePhase applies it replaces an earlier one.
		pendingPhase = p + 1;
	}

	/**
	 * Advances the phase timer and applies any pending phase change.
	 */
	private void advancePhase() {

		// Each update counts as a fixed 32 ms.
		phaseTime += 32;

		switch (phase) {

		case PHASE_IDLE:
			// First true at 2016 ms, the 63rd update after entering idle.
			if (phaseTime > 2000) {
				setPendingPhase(PHASE_PLAY);
			}
			break;

		case PHASE_PLAY:
			// Play goes back to idle only while the game state is STATE_TITLE.
			if (GameLoop.getState() == STATE_TITLE && phase == PHASE_PLAY && phaseTime > 20000) {
				setPendingPhase(PHASE_IDLE);
			}
			break;

		case PHASE_OVER:

			// Waits until no ship is in any non-idle state, returning ones included, and then for
			// 3000 ms more.
			if (!Ship.hasActiveShips()) {
				if (phaseTime > 3000) {
					setPendingPhase(PHASE_PLAY);

					if (GameLoop.getShips() == 0) {
						GameLoop.setState(GameLoop.STATE_OVER);
					}
				}
			}

			break;
		}

		// Checked after the phase rules, so this request to go idle overrides any set above. The
		// generator is reseeded with a fixed value at the same time.
		if (GameLoop.isReady()) {
			setPendingPhase(PHASE_IDLE);
			GameLoop.seedRandom(1999);
		}

		// Taken before the switch, so prevPhase differs from phase only on the update that changed
		// it.
		prevPhase = phase;

		if (pendingPhase > 0) {
			phase = pendingPhase - 1;
			phaseTime = 0;
			pendingPhase = 0;
		}

	}

	/**
	 * Thread entry point; delegates to the game loop.
	 */
	public void run() {
		loop.onThreadTick();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// APPLET & COMPONENT interface
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Initializes applet
	 */
	public void init() {

		// The game loop is built first because its generator goes to Angle and its statics are
		// configured below. ship is created before AlienGrid and Hud, which take it.
		loop = new GameLoop(this);
		loop.init();

		GameLoop.setSequence(extraLifeScores);
		GameLoop.setHighScore(2000);

		// add key listener
		addKeyListener(this);

		screen = new DirtyRectRenderer(this);
		sound = new SoundManager();

		Angle.setRandom(GameLoop.random);

		ship = new Ship2(screen, this);

		AlienGrid.init(screen, this, ship);
		RainRenderer.init(this, screen);
		ExplosionPool.initialize(screen, this);
		ParticleSystem.init(screen);

		hud = new Hud(screen, this, ship);

		digitFont = new TextRenderer(screen, new Sprite("charset0", 0, 0), 8, 12, 1, 1, "0123456789");
		textFont = new TextRenderer(screen, new Sprite("charset1", 0, 0), 15, 17, 1, 1,
				"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!<>^~:%()?");
		// The drawing advance becomes 15 - 4 = 11 pixels, so glyphs overlap. Atlas lookup still
		// uses the spacing given to the constructor.
		textFont.setSpacing(-4);
	}

	/** Disposes applet */
	public void destroy() {
		screen = null;
		loop.dispose();

	}

	/** Starts applet */
	public void start() {
		// initialize sounds
		SoundManager.init(this, soundNames, soundCount, 2);

		screen.init();

		loop.start();

		ship.deactivate();

		AlienGrid.restart();

		ExplosionPool.reset();

		// Created last. paint returns at once while paintLock is null, so no frame is drawn before
		// start completes or after stop clears it.
		paintLock = new QuadSlots();

	}

	/**
	 * Stops applet, waiting for a running paint to finish first.
	 */
	public void stop() {

		// Polls every 100 ms until no paint holds slot 0, then holds it so no paint starts. An
		// interrupt does not end the wait.
		while (true) {

			synchronized (paintLock) {
				if (paintLock.get(0) == 0) {
					paintLock.set(0, 1);
					break;
				}
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {

			}
		}

		// From here on, paint returns before touching the screen.
		paintLock = null;

		loop.stop();

		screen.reset();

		// stop sounds
		SoundManager.stop();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// GRAPHICS interface
	// ////////////////////////////////////////////////////////////////////////////////

	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Paints a new frame.
	 */
	public void paint(Graphics g) {

		final QuadSlots lock = paintLock;
		if (lock == null) {
			return;
		}

		if (!GameLoop.hasNewFrame()) {
			return;
		}

		// The test and the set happen under one lock, so two paints never render at once. A second
		// caller returns rather than waits.
		synchronized (lock) {

			if (lock.get(0) != 0) {
				return;
			}
			lock.set(0, 1);
		}

		screen.allocateIfNeeded();

		// render board (into background surface)
		Graphics sg = screen.beginFrame(1);
		// The board goes into surface 1 before surface 0 is drawn, and the overlay goes onto
		// surface 0 after flush.
		drawPlayfield(sg);
		sg.dispose();

		// active surface
		sg = screen.beginFrame(0);
		// select board region
		screen.applyRect(sg, 2);

		RainRenderer.drawIfDirty(sg);
		screen.flush();

		drawOverlay(sg);
		sg.dispose();

		screen.present(g);

		loop.unlock();

		synchronized (lock) {
			lock.set(0, 0);

		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// EVENT interface
	// ////////////////////////////////////////////////////////////////////////////////

	/** Key typed */
	public void keyTyped(KeyEvent e) {
	}

	/** Key pressed */
	public void keyPressed(KeyEvent e) {
		loop.onKey(e, true);
	}

	/** Key released */
	public void keyReleased(KeyEvent e) {
		loop.onKey(e, false);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// PRIVATE
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Draw board into background buffer; the regions are only set up and cleared
	 * while the buffer is not ready yet.
	 * 
	 * @param g
	 */
	private void drawPlayfield(Graphics g) {

		// isBufferReady is read once, so the region setup here and the board clear below happen in
		// the same frame or not at all.
		final boolean load = screen.isBufferReady();

		if (!load) {

			// Regions are defined before the first applyRect uses them. The board is 392 x 434 at
			// the origin, and the hud is 236 wide starting at x = 392.
			screen.fillClipWith(g, Color.red);

			// sets region - board
			screen.setRect(2, 0, 0, PLAY_WIDTH, PLAY_HEIGHT);
			// sets region - hud
			screen.setRect(1, PLAY_WIDTH, 0, 236, PLAY_HEIGHT);
		}

		// select hud region
		screen.applyRect(g, 1);

		// draw hud
		hud.draw(g, load);

		// select board region
		screen.applyRect(g, 2);

		if (!load) {
			screen.clear(g);
		}

		AlienGrid.draw(g, true, true);
		AlienGrid.draw(g, true, false);

	}

	/**
	 * Render other graphics in active/real buffer.
	 * 
	 * @param g
	 */
	private void drawOverlay(Graphics g) {
		screen.applyRect(g, 2);

		RainRenderer.render(g);
		ParticleSystem.drawAll(g);
		ship.draw(g);

		AlienGrid.draw(g, false, false);

		ExplosionPool.drawAll(g);

	}

}
