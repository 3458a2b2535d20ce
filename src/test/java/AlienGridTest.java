/*
 * Tests AlienGrid and Ship on an applet that is initialized but not started, so the test thread
 * drives each update itself through Host.wave and ARain.updateGame. Cells are numbered 0 to 69,
 * ten per row, and private state such as alive, moveGroup, bullets and ship links is read by
 * reflection through Host.read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The alien grid and the pool of ships that carries its dive groups.
 */
public class AlienGridTest {

	private Host host;

	@Before
	public void open() {
		host = Host.initialized();
	}

	@After
	public void close() {
		host.frame.dispose();
	}

	private static boolean alive(int cell) {
		return (Boolean) Host.read(AlienGrid.getCell(cell), "alive");
	}

	private static int group(int cell) {
		return (Integer) Host.read(AlienGrid.getCell(cell), "moveGroup");
	}

	@Test
	public void theFirstWaveFollowsItsPattern() {
		host.wave(0);
		List<Integer> cells = new ArrayList<Integer>();
		for (int i = 0; i < 70; i++) {
			if (alive(i)) {
				cells.add(i);
			}
		}
		// The sixteen alive cells of wave 0, row by row; a cell's row is its index / 10.
		assertEquals(Arrays.asList(3, 6, 12, 13, 16, 17, 22, 23, 26, 27, 33, 34, 35, 36, 44, 45),
				cells);
		assertEquals(16, AlienGrid.getAliveCount());
	}

	@Test
	public void theFirstFlushPassDrawsEveryAlienOfANewWave() {
		host.wave(0);
		DirtyRectRenderer screen = host.game.screen;
		screen.init();
		screen.adjustSuspend(1);
		// Marking the whole board in rect slot 2 and clipping to it lets the first draw reach
		// every cell, so each alive alien leaves a non-black pixel at its cell and each dead one
		// none.
		screen.setRect(2, 0, 0, ARain.PLAY_WIDTH, ARain.PLAY_HEIGHT);
		BufferedImage board = new BufferedImage(ARain.PLAY_WIDTH, ARain.PLAY_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics g = board.getGraphics();
		screen.applyRect(g, 2);
		AlienGrid.draw(g, true, false);
		Point at = new Point();
		for (int i = 0; i < 70; i++) {
			AlienGrid.getCell(i).getPosition(at);
			screen.toCell(at.x, at.y, at);
			assertEquals(alive(i), (board.getRGB(at.x, at.y) & 0xFFFFFF) != 0);
		}
	}

	@Test
	public void aGroupEndsAtASeedWithNoFreeAlienBelowItsSides() {
		host.wave(0);
		int[] members = new int[6];
		int n = AlienGrid.formGroup(members, 0);
		assertTrue(n > 0);
		for (int i = 0; i < n; i++) {
			assertTrue(alive(members[i]));
			assertEquals(1, group(members[i]));
		}
		int seed = members[n - 1];
		// Checks the left and right neighbours in each row under the seed; the row test skips
		// neighbours that wrap, e.g. below 40 gives side 39, which is in row 3.
		for (int below = seed + 10; below < 70; below += 10) {
			for (int side = below - 1; side <= below + 1; side += 2) {
				if (side / 10 == below / 10) {
					assertFalse(alive(side) && group(side) == 0);
				}
			}
		}
	}

	@Test
	public void tenBulletsAtMostAndAHitRemovesOne() {
		host.wave(0);
		// Eleven shots from one cell, but at most ten stay in flight.
		for (int i = 0; i < 11; i++) {
			AlienGrid.fire(44, 0);
		}
		assertEquals(10, Host.alienBullets());
		Point at = new Point();
		AlienGrid.getCell(44).getPosition(at);
		assertTrue(AlienGrid.hitBullet(at.x, at.y + (12 << 11), 1, 1));
		assertEquals(9, Host.alienBullets());
		assertFalse(AlienGrid.hitBullet(at.x + 1, at.y, 1, 1));
	}

	@Test
	public void aShipGoesIdleWhenItsLastAlienIsReleased() {
		host.wave(0);
		for (int i = 0; i < 1000 && !Ship.isShipActive(0); i++) {
			host.game.updateGame();
		}
		assertTrue(Ship.isShipActive(0));
		Object ship = ((Object[]) Host.read(Ship.class, "ships"))[0];
		int n = Ship.getGroupSize(0);
		int[] links = ((int[]) Host.read(ship, "linkIds")).clone();
		// Each release but the last reports true while the ship still holds aliens; the final one
		// reports false and leaves slot 0 idle.
		for (int i = 0; i < n - 1; i++) {
			assertTrue(Ship.releaseLink(links[i], 0));
		}
		assertFalse(Ship.releaseLink(links[n - 1], 0));
		assertFalse(Ship.isShipActive(0));
	}

	@Test
	public void spawnDelayShortensWithTheWaveAndMoreOffItsHomeSite() {
		// The document base here is not the game's home site, so from wave 2 on the delay is that
		// of four waves later: wave 5 counts as 9, a base of 3500 - 9 * 300 ms.
		GameLoop.setWave(5);
		// Repeated because each reset may pick a different delay; all must lie from 800 up to 2299
		// ms, the 800 base plus less than 1500.
		for (int i = 0; i < 20; i++) {
			Ship.resetSpawnDelay();
			int delay = (Integer) Host.read(Ship.class, "spawnTimer");
			assertTrue(delay >= 800 && delay < 800 + 1500);
		}
	}
}
