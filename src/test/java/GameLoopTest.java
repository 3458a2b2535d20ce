/*
 * Tests GameLoop's static score, ship and state rules directly, and its private tick through
 * reflection on an initialized but unstarted applet.
 */
import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import org.junit.Test;

public class GameLoopTest {

	@Test
	public void checkpointsRepeatAfterTheLastFixedOne() {
		// Three fixed checkpoints; the negative last entry makes them repeat every 100000 after
		// 100000, so 250000 leads to 300000.
		GameLoop.setSequence(new int[] { 20000, 50000, 100000, -100000 });
		assertEquals(20000, GameLoop.nextStop(0));
		assertEquals(50000, GameLoop.nextStop(20000));
		assertEquals(100000, GameLoop.nextStop(99999));
		assertEquals(200000, GameLoop.nextStop(100000));
		assertEquals(300000, GameLoop.nextStop(250000));
	}

	@Test
	public void addScoreCountsEveryCheckpointPassedAtOnceAndOnlyInPlay() {
		GameLoop.setSequence(new int[] { 20000, 50000, 100000, -100000 });
		GameLoop.setState(GameLoop.STATE_PLAY);
		GameLoop.setHighScore(2000);
		// One add passes 20000, 50000, 100000 and 200000, four extra ships, and lifts both score
		// and high score above 2000.
		GameLoop.addScore(250000);
		assertEquals(3 + 4, GameLoop.getShips());
		assertEquals(250000, GameLoop.getMax(0));
		assertEquals(250000, GameLoop.getMax(1));
		GameLoop.setState(GameLoop.STATE_TITLE);
		GameLoop.addScore(100000);
		assertEquals(250000, GameLoop.getMax(0));
		assertEquals(7, GameLoop.getShips());
	}

	@Test
	public void gameOverTakesSpaceFromTick64AndEndsAtTick160() throws Exception {
		Host host = Host.initialized();
		try {
			Method tick = GameLoop.class.getDeclaredMethod("tick");
			tick.setAccessible(true);
			GameLoop.setState(GameLoop.STATE_OVER);
			// After 62 ticks, a SPACE handled on tick 63 is ignored and one handled on tick 64
			// starts play.
			for (int i = 1; i <= 62; i++) {
				tick.invoke(host.game.loop);
			}
			host.tap(KeyEvent.VK_SPACE);
			tick.invoke(host.game.loop);
			assertEquals(GameLoop.STATE_OVER, GameLoop.getState());
			host.tap(KeyEvent.VK_SPACE);
			tick.invoke(host.game.loop);
			assertEquals(GameLoop.STATE_PLAY, GameLoop.getState());

			GameLoop.setState(GameLoop.STATE_OVER);
			// 159 ticks stay in game over; tick 160 returns to the title.
			for (int i = 1; i <= 159; i++) {
				tick.invoke(host.game.loop);
			}
			assertEquals(GameLoop.STATE_OVER, GameLoop.getState());
			tick.invoke(host.game.loop);
			assertEquals(GameLoop.STATE_TITLE, GameLoop.getState());
		} finally {
			host.frame.dispose();
		}
	}
}
