/*
 * End-to-end tests that start ARain in a Host frame and drive it with synthetic keys while its own
 * loop runs, polling game state with Host.await. Helpers read private state by reflection: hunt
 * aims under the lowest alien and fires, seekBullet steers into the lowest bullet, and
 * liveParticles counts particles with life left. Each test closes its host afterwards, except the
 * one that stops and destroys the applet itself and clears host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * The game's jobs, each driven through ARain as its host drives it.
 */
public class GameTest {

	private Host host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
	}

	/** Index of the lowest alive alien, or -1 when none is. */
	private static int lowestAlien() {
		int best = -1;
		int bestY = Integer.MIN_VALUE;
		for (int i = 0; i < 70; i++) {
			AlienGrid a = AlienGrid.getCell(i);
			if ((Boolean) Host.read(a, "alive")) {
				int y = position(i).y;
				// Larger y is lower on the board; positions at or above 800000 are passed over.
				if (y > bestY && y < 800000) {
					best = i;
					bestY = y;
				}
			}
		}
		return best;
	}

	private static Point position(int cell) {
		Point p = new Point();
		AlienGrid.getCell(cell).getPosition(p);
		return p;
	}

	/** Steers under the lowest alien and fires once aligned. */
	private void hunt() {
		int target = lowestAlien();
		if (target >= 0) {
			int x = position(target).x;
			host.steer(x);
			// 9600 is the same one-step tolerance Host.steer uses, so the ship fires once steer
			// stops moving it.
			if (Math.abs(x - host.game.ship.getPosition().x) < 9600) {
				host.tap(KeyEvent.VK_F);
			}
		}
	}

	/** Steers into the alien bullet nearest the ship. */
	private void seekBullet() {
		int[] bullets = (int[]) Host.read(AlienGrid.class, "bullets");
		int x = -1;
		int y = Integer.MIN_VALUE;
		// Bullets take four ints each, x at 0, y at 1 and vertical speed at 3; ten slots fill 40
		// ints, and a nonzero speed marks one in flight. The largest y wins.
		for (int i = 0; i < 40; i += 4) {
			if (bullets[i + 3] != 0 && bullets[i + 1] > y) {
				x = bullets[i];
				y = bullets[i + 1];
			}
		}
		if (x >= 0) {
			host.steer(x);
		}
	}

	private static int liveParticles() {
		int n = 0;
		for (ParticleSystem p : (ParticleSystem[]) Host.read(ParticleSystem.class, "particles")) {
			if (p.life > 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void startsOnTheTitleScreenWithAWave() {
		host = Host.start();
		assertEquals(GameLoop.STATE_TITLE, GameLoop.getState());
		assertTrue(SoundManager.isLoaded());
		assertTrue(host.await(() -> AlienGrid.getAliveCount() > 0, 5000));
		// Ticks run only after a painted frame hands the loop back its lock.
		int ticks = GameLoop.getStateTicks();
		assertTrue(host.await(() -> GameLoop.getStateTicks() > ticks + 10, 5000));
	}

	@Test
	public void titleScreenPlaysByItselfAndBringsANewWaveEvery640Ticks() {
		host = Host.start();
		assertTrue(host.await(() -> Ship.hasActiveShips(), 15000));
		assertEquals(16, AlienGrid.getAliveCount());
		assertTrue(host.await(() -> GameLoop.getStateTicks() >= 640, 30000));
		assertTrue(GameLoop.getWave() >= 2 && GameLoop.getWave() <= 7);
		// The waves of those numbers all hold more aliens than the first wave's 16.
		assertTrue(host.await(() -> AlienGrid.getAliveCount() > 16, 10000));
	}

	@Test
	public void spaceStartsAGameWithThreeShips() {
		host = Host.start();
		host.tap(KeyEvent.VK_SPACE);
		assertTrue(host.await(() -> GameLoop.getState() == GameLoop.STATE_PLAY, 2000));
		assertEquals(0, GameLoop.getMax(0));
		// Three ships at the start, and launching the first takes one, leaving two spare.
		assertEquals(3, GameLoop.getShips());
		assertTrue(host.await(() -> host.game.ship.isActive(), 5000));
		assertEquals(2, GameLoop.getShips());
		assertEquals(ARain.MAX_X / 2, host.game.ship.getPosition().x);
	}

	@Test
	public void arrowsMoveTheShipInsideTheField() {
		host = Host.play();
		host.key(KeyEvent.VK_RIGHT, true);
		// Holding RIGHT stops at x 761856 and stays there for five more ticks, the field's right
		// limit.
		assertTrue(host.await(() -> host.game.ship.getPosition().x == 761856, 3000));
		int ticks = GameLoop.getStateTicks();
		host.await(() -> GameLoop.getStateTicks() > ticks + 5, 1000);
		assertEquals(761856, host.game.ship.getPosition().x);
		host.key(KeyEvent.VK_LEFT, true);
		// LEFT then moves the ship more than five steps of 9600.
		assertTrue(host.await(() -> host.game.ship.getPosition().x < 761856 - 5 * 9600, 1000));
	}

	@Test
	public void shotHitsAnAlienForPointsAndParticles() {
		host = Host.play();
		int alive = AlienGrid.getAliveCount();
		// Polled every 10 ms until an alien dies, aiming and firing each time.
		assertTrue(host.await(() -> {
			hunt();
			return AlienGrid.getAliveCount() < alive;
		}, 15000));
		assertTrue(host.game.ship.isActive());
		assertTrue(GameLoop.getMax(0) > 0);
		assertTrue(liveParticles() > 0);
	}

	@Test
	public void diveGroupFiresAndACollisionLosesTheShip() {
		host = Host.play();
		assertTrue(host.await(() -> Ship.isShipActive(0) || Ship.isShipActive(1) || Ship.isShipActive(2), 10000));
		assertTrue(host.await(() -> Host.alienBullets() > 0, 10000));
		// Steers into bullets until the ship is lost; one spare is left then, and the relaunch
		// takes it.
		assertTrue(host.await(() -> {
			seekBullet();
			return !host.game.ship.isActive();
		}, 20000));
		assertTrue(host.await(() -> host.game.getPhase() == ARain.PHASE_OVER, 1000));
		assertEquals(2, GameLoop.getShips());
		assertTrue(host.await(() -> host.game.ship.isActive(), 20000));
		assertEquals(1, GameLoop.getShips());
	}

	@Test
	public void clearingAWaveBringsTheNext() {
		host = Host.play();
		assertTrue(host.await(() -> {
			hunt();
			// Spare ships are kept up, so the wave is cleared before the game ends.
			GameLoop.setShips(3);
			return GameLoop.getWave() == 1;
		}, 90000));
		assertTrue(host.await(() -> AlienGrid.getAliveCount() > 0, 5000));
	}

	@Test
	public void scoreEarnsExtraShipsAndRaisesTheHighScore() {
		host = Host.play();
		// High score starts at 2000; 19990 is short of the 20000 checkpoint, and reaching it
		// exactly with 10 more earns a ship.
		assertEquals(2000, GameLoop.getMax(1));
		GameLoop.addScore(19990);
		assertEquals(2, GameLoop.getShips());
		assertEquals(19990, GameLoop.getMax(1));
		GameLoop.addScore(10);
		assertEquals(3, GameLoop.getShips());
		assertEquals(20000, GameLoop.getMax(1));
	}

	@Test
	public void losingTheLastShipEndsTheGame() {
		host = Host.play();
		GameLoop.setShips(0);
		assertTrue(host.await(() -> {
			seekBullet();
			return GameLoop.getState() == GameLoop.STATE_OVER;
		}, 30000));
		// SPACE this early on the game-over screen is ignored, so the title screen comes at 160.
		host.tap(KeyEvent.VK_SPACE);
		// One-element array so the lambda can record the last tick seen in game over.
		int[] last = new int[1];
		assertTrue(host.await(() -> {
			if (GameLoop.getState() != GameLoop.STATE_OVER) {
				return true;
			}
			last[0] = GameLoop.getStateTicks();
			return false;
		}, 10000));
		assertEquals(GameLoop.STATE_TITLE, GameLoop.getState());
		// At least 150, close to the 160 limit, so the early SPACE did not cut the screen short.
		assertTrue(last[0] >= 150);
	}

	@Test
	public void pPausesAndResumesPlay() {
		host = Host.play();
		host.tap(KeyEvent.VK_P);
		assertTrue(GameLoop.isPaused());
		int ticks = GameLoop.getStateTicks();
		// While paused, no ticks pass in 300 ms.
		Host.pause(300);
		assertEquals(ticks, GameLoop.getStateTicks());
		host.tap(KeyEvent.VK_P);
		assertFalse(GameLoop.isPaused());
		assertTrue(host.await(() -> GameLoop.getStateTicks() > ticks + 5, 1000));
	}

	/** Taps F until a sound plays, for up to 2 s. */
	private boolean shotSounds() {
		// plays counts every AudioClip.play through Host's wrapped clips, so a rise means the shot
		// sounded.
		int before = host.plays;
		return host.await(() -> {
			host.tap(KeyEvent.VK_F);
			return host.plays > before;
		}, 2000);
	}

	@Test
	public void sSwitchesTheSoundOffAndOn() {
		host = Host.play();
		assertTrue(shotSounds());
		host.tap(KeyEvent.VK_S);
		int off = host.plays;
		for (int i = 0; i < 10; i++) {
			host.tap(KeyEvent.VK_F);
			Host.pause(100);
		}
		// While muted, ten shots add no plays.
		assertEquals(off, host.plays);
		host.tap(KeyEvent.VK_S);
		assertTrue(shotSounds());
	}

	@Test
	public void hostStopStartAndDestroy() {
		host = Host.play();
		host.tap(KeyEvent.VK_P);
		assertTrue(GameLoop.isPaused());
		// The loop's thread, read before stop so the test can check it has ended.
		Thread loop = (Thread) Host.read(host.game.loop, "thread");
		host.game.stop();
		assertFalse(loop.isAlive());
		assertFalse(SoundManager.isLoaded());
		int plays = host.plays;
		host.game.start();
		// The sounds load again, then the title screen comes back.
		assertTrue(host.await(() -> host.plays >= plays + 7 && GameLoop.getState() == GameLoop.STATE_TITLE, 5000));
		int ticks = GameLoop.getStateTicks();
		assertTrue(host.await(() -> GameLoop.getStateTicks() > ticks + 5, 1000));
		// A new start is unpaused and unmuted: a game begins and its shot sounds.
		host.tap(KeyEvent.VK_SPACE);
		assertTrue(host.await(() -> host.game.ship.isActive(), 5000));
		assertTrue(shotSounds());
		host.game.stop();
		host.game.destroy();
		// destroy clears GameLoop's static lock.
		assertNull(Host.read(GameLoop.class, "lock"));
		host.frame.dispose();
		// Already closed here, so the close in the @After method is skipped.
		host = null;
	}

	/** The hud as it is on the screen. */
	private BufferedImage hud() {
		java.awt.Point at = host.game.getLocationOnScreen();
		try {
			// The hud lies right of the play area and is 236 pixels wide.
			return new Robot().createScreenCapture(new Rectangle(at.x + ARain.PLAY_WIDTH, at.y, 236, ARain.PLAY_HEIGHT));
		} catch (java.awt.AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the hud shows anything but black at x, y. */
	private boolean lit(int x, int y) {
		return (hud().getRGB(x, y) & 0xFFFFFF) != 0;
	}

	@Test
	public void hudShowsTheGameAndRedrawsChanges() {
		host = Host.start();
		// Digit cells are 9 pixels apart with their bottom at 60 (score), 120 (high score) and 180
		// (wave); the status line's text cells are 11 apart with their bottom at 320.
		assertTrue(host.await(() -> lit(130, 312), 2000));
		assertFalse(lit(150, 312));
		assertTrue(lit(47, 114));
		assertFalse(lit(56, 114));
		assertTrue(lit(20, 174));
		assertFalse(lit(29, 174));
		host.tap(KeyEvent.VK_SPACE);
		assertTrue(host.await(() -> host.game.ship.isActive(), 5000));
		// Two spare ship icons, 28 pixels apart from x 16, with their top at 230.
		assertTrue(host.await(() -> !lit(130, 312) && lit(56, 240) && !lit(84, 240), 2000));
		assertTrue(lit(28, 240));
		assertTrue(lit(20, 54));
		assertFalse(lit(29, 54));
		GameLoop.addScore(50);
		// Score 50 gains a second digit at 25, lighting 29.
		assertTrue(host.await(() -> lit(29, 54), 2000));
		host.tap(KeyEvent.VK_P);
		// PAUSED's six cells reach x 70.
		assertTrue(host.await(() -> lit(70, 312), 2000));
		host.tap(KeyEvent.VK_P);
	}

	@Test
	public void bonusPointsRiseAsALabelThatExpires() {
		host = Host.play();
		ExplosionPool.spawn(1200, host.game.ship.getPosition(), 2000);
		ExplosionPool label = null;
		for (ExplosionPool e : (ExplosionPool[]) Host.read(ExplosionPool.class, "explosions")) {
			if ((Boolean) Host.read(e, "active") && (Integer) Host.read(e, "points") == 1200) {
				label = e;
			}
		}
		ExplosionPool shown = label;
		int y = ((Point) Host.read(shown, "position")).y;
		// The label's y falls, so it rises on screen; then its 2000 timer runs out and it goes
		// inactive.
		assertTrue(host.await(() -> ((Point) Host.read(shown, "position")).y < y, 1000));
		assertTrue(host.await(() -> !(Boolean) Host.read(shown, "active"), 3000));
	}
}
