import java.applet.Applet;
import java.applet.AudioClip;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Audio playback with preloaded clips, looping tracks and replay throttling.
 * 
 * - All clips are loaded on a background thread
 * - Clips from a given index on are looping tracks
 * - Each clip is only active while the tick counter is at most its busy limit
 * - A clip is not replayed within the given delay of its last start
 */
public class SoundManager implements Runnable {

	/**
	 * When true, extra diagnostic output is meant to be printed; it is false here.
	 */
	public static final boolean VERBOSE = false;
	
	// Loading
	private static Applet applet;
	private static boolean loaded;
	private static int playCount;
	private static boolean muted;
	private static String[] soundNames;
	private static int loopFrom;
	private static int clipCount;
	private static SoundManager[] players;
	
	private static Thread thread;
	private static boolean stopRequested;
	
	private static boolean disabled;
	
	private static int tick;
	private static int period;
	
	private AudioClip clip;
	private boolean looping;
	private int lastPlayTime;
	/**
	 * Read when each player is constructed, so period must already be set; with 20 ticks every
	 * clip starts active up to tick 18.
	 */
	private int busyUntil = (period - 2);

	/**
	 * Starts loading all audio clips on a background thread.
	 * 
	 * Each sound preloads by playing and immediately stopping (forces loading).
	 * 
	 * @param app Applet for getAudioClip calls
	 * @param names sound file names (without .au extension)
	 * @param firstLoop index where looping sounds begin (music vs sfx split)
	 * @param tickCount number of ticks in one tick cycle
	 */
	public static void init(Applet app, String[] names, int firstLoop, int tickCount) {
		applet = app;
		// This must come before the players are created below, because each one copies period
		// minus 2 into busyUntil.
		period = tickCount;
		int ci;
		soundNames = names;
		loopFrom = firstLoop;
		clipCount = names.length;
		tick = 0;
		muted = false;
		players = new SoundManager[clipCount];
		for (ci = 0; ci < clipCount; ci++) {
			players[ci] = new SoundManager();
		}
		// The instance passed in does not matter, since run works only on the static arrays and
		// loads every clip.
		thread = new Thread(players[0]);
		stopRequested = false;
		thread.start();
	
	}
	
	public static void stop() {
		stopRequested = true;
		// Spins until the loader has checked stopRequested after its current clip and exited, so
		// its final loaded = true cannot land after the reset below.
		while (thread.isAlive()) {
		}
		thread = null;
		SoundManager player;
		for (int ci = 0; ci < clipCount; ci++) {
			player = players[ci];
			if (player.clip != null) {
				player.clip.stop();
			}
			player.looping = false;
		}
		loaded = false;
	}
	
	/** Plays a sound */
	public static void play(int r) {
		playDelayed(r, 0);
	}

	public static void playDelayed(int r, int delay) {
		int now = (int) GameLoop.elapsedMillis();
		if (loaded && !muted && !disabled
				&& GameLoop.getState() == GameLoop.STATE_PLAY) {
			SoundManager player = players[r];
			// A clip past its busy limit for the current tick is skipped without playing.
			if (player.busyUntil < tick) {
				return;
			}
			// lastPlayTime holds game-clock milliseconds. A negative gap counts as
			// zero, so it blocks any positive delay.
			int gap = now - player.lastPlayTime;
			if (gap < 0) {
				gap = 0;
			}
			if (gap < delay) {
				return;
			}
			// A looping track starts only once; later calls do nothing until stopSound clears the
			// flag.
			if (r >= loopFrom) {
				if (!player.looping) {
					player.clip.loop();
					player.lastPlayTime = now;
					player.looping = true;
				}
			} else {
				player.clip.play();
				player.lastPlayTime = now;
			}
		}
	}

	public static void advanceTick() {
		tick += 1;
		if (tick == period) {
			tick = 0;
		}
		updateLoops(!muted);
	}

	/** Start or stop looping tracks */
	private static void updateLoops(boolean playing) {
		if (!loaded) {
			return;
		}
		for (int ci = 0; ci < clipCount; ci++) {
			SoundManager player = players[ci];
			// Each unmuted tick calls loop() again on active looping tracks and stops every clip
			// whose busy limit is below the tick. Passing false stops all clips.
			if (playing && player.busyUntil >= tick) {
				if (ci >= loopFrom && player.looping) {
					player.clip.loop();
				}
			} else {
				player.clip.stop();
			}
		}
	}

	public static void setBusyUntil(int track, int tickCount) {
		players[track].busyUntil = tickCount;
	}

	/** Muting stops all clips; unmuting resumes the looping tracks */
	public static void setMuted(boolean flag) {
		// Before loading finishes, the request is dropped rather than stored.
		if (!loaded) {
			return;
		}
		muted = flag;
		updateLoops(!flag);
	}

	public static void stopSound(int r) {
		if (loaded) {
			SoundManager player = players[r];
			player.clip.stop();
			player.looping = false;
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Background thread loads all sound files into memory.
	 */
	public void run() {
		int ci;
		for (ci = 0; ci < clipCount; ci++) {
			try {
				// A malformed URL leaves this clip null, and loading goes on with the next name.
				players[ci].clip = applet.getAudioClip(new URL(applet.getCodeBase(), soundNames[ci] + ".au"));
				players[ci].clip.play();
				players[ci].clip.stop();
			} catch (MalformedURLException _ex) {
			}
			if (stopRequested) {
				break;
			}
		}
		// Set even after an early stop; stop() clears it only once this thread has ended.
		loaded = true;
	}
}
