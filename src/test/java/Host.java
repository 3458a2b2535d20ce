/*
 * Acts as the applet's browser: it is ARain's stub and context, puts it in a frame sized for the
 * play area plus the 236-pixel hud, and serves images and sounds from BASE. Tests get a host
 * through start, play or initialized, send keys with key, tap or steer, and poll with await; sound
 * plays are counted by wrapping each clip, and read reaches private fields by reflection.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/**
 * Applet host for the tests: shows ARain in a frame, serves its images and sounds from the
 * codebase folder the build fills (target/web), and feeds it key events.
 */
class Host implements AppletStub, AppletContext {

	static final URL BASE;

	static {
		try {
			// The folder comes from the web.dir system property, target/web when unset, and serves
			// as both document and code base.
			BASE = new File(System.getProperty("web.dir", "target/web")).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	final ARain game = new ARain();
	final Frame frame = new Frame();
	/** Number of sounds started, counted across all clips. */
	volatile int plays;
	/** Direction key held by steer, 0 for none. */
	private int held;

	Host() {
		// The stub must be set before init so the applet finds its bases and context.
		game.setStub(this);
		// A null layout keeps the bounds set just below.
		frame.setLayout(null);
		frame.add(game);
		game.setBounds(0, 0, ARain.PLAY_WIDTH + 236, ARain.PLAY_HEIGHT);
		frame.setSize(ARain.PLAY_WIDTH + 236, ARain.PLAY_HEIGHT);
		frame.setVisible(true);
	}

	/** Initializes and starts the applet, as its host does, and waits for the title screen. */
	static Host start() {
		Host host = new Host();
		host.game.init();
		host.game.start();
		host.expect(() -> GameLoop.getState() == GameLoop.STATE_TITLE, 10000, "title screen");
		return host;
	}

	/** Starts a game and waits until its first ship is in play. */
	static Host play() {
		Host host = start();
		host.tap(KeyEvent.VK_SPACE);
		// Waits for the ship itself, not just the play state, since the first launch comes later.
		host.expect(() -> host.game.ship.isActive(), 10000, "first ship");
		return host;
	}

	/** Shows an applet that is initialized but not started, for the tests of single parts. */
	static Host initialized() {
		Host host = new Host();
		host.game.init();
		return host;
	}

	/**
	 * Updates an initialized game, in the game-over state where no player acts, until a wave of
	 * the given number stands in the grid.
	 */
	void wave(int number) {
		AlienGrid.restart();
		// restart empties the grid; updates then run, at most 100, until the wave's aliens appear.
		GameLoop.setState(GameLoop.STATE_OVER);
		GameLoop.setWave(number);
		for (int i = 0; i < 100 && AlienGrid.getAliveCount() == 0; i++) {
			game.updateGame();
		}
	}

	void close() {
		game.stop();
		game.destroy();
		frame.dispose();
	}

	void key(int code, boolean pressed) {
		int id = pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED;
		// Dispatched straight to the applet, so no focus or real keyboard is needed.
		game.dispatchEvent(new KeyEvent(game, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	void tap(int code) {
		key(code, true);
		key(code, false);
	}

	/** Holds the arrow key that moves the ship toward x, or none once it is within one step. */
	void steer(int x) {
		int dx = x - game.ship.getPosition().x;
		// Within 9600 of x no key is wanted; e.g. dx 20000 wants RIGHT.
		int want = Math.abs(dx) < 9600 ? 0 : dx > 0 ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT;
		if (want != held) {
			// The old key is released before the new one is pressed, so at most one arrow is held.
			if (held != 0) {
				key(held, false);
			}
			if (want != 0) {
				key(want, true);
			}
			held = want;
		}
	}

	/** Polls the condition every 10 ms until it holds or the time runs out. */
	boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Checked first, so a condition already true returns at once without sleeping; the
		// deadline is tested only after a false check.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(10);
		}
		return true;
	}

	private void expect(BooleanSupplier condition, long millis, String what) {
		if (!await(condition, millis)) {
			// Closing first stops the loop and disposes the frame before the failure propagates.
			close();
			throw new AssertionError("no " + what);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Number of alien bullets in flight (a nonzero vertical speed marks a slot in use). */
	static int alienBullets() {
		int[] pool = (int[]) read(AlienGrid.class, "bullets");
		int n = 0;
		// Slots are four ints wide with vertical speed at offset 3, so indexes 3, 7, 11 and so on.
		for (int i = 3; i < pool.length; i += 4) {
			n += pool[i] != 0 ? 1 : 0;
		}
		return n;
	}

	/** Reads a private field of the game: owner is the object, or its class for a static field. */
	static Object read(Object owner, String name) {
		try {
			// A Class owner means a static field, read with a null instance.
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field;
			while (true) {
				try {
					field = type.getDeclaredField(name);
					break;
				} catch (NoSuchFieldException e) {
					// Inherited fields are searched up the superclass chain.
					type = type.getSuperclass();
				}
			}
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return BASE;
	}

	public URL getCodeBase() {
		return BASE;
	}

	public String getParameter(String name) {
		// No applet parameters are offered: every name gives null.
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		final AudioClip clip = Applet.newAudioClip(url);
		return new AudioClip() {
			public void play() {
				// Only play is counted; loop and stop pass straight through.
				plays++;
				clip.play();
			}

			public void loop() {
				clip.loop();
			}

			public void stop() {
				clip.stop();
			}
		};
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		// The game is the only applet in this context.
		return Collections.enumeration(Collections.singleton((Applet) game));
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
