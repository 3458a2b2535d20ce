/*
 * Reads the pool's private label array by reflection to test where spawn puts a new label: into a
 * free slot first, else over the active label with the least time left.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ExplosionPoolTest {

	private static ExplosionPool[] labels() {
		return (ExplosionPool[]) Host.read(ExplosionPool.class, "explosions");
	}

	private static int active() {
		int n = 0;
		for (ExplosionPool label : labels()) {
			n += (Boolean) Host.read(label, "active") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aFullPoolReplacesTheLabelWithLeastTimeLeft() {
		ExplosionPool.initialize(null, null);
		int[] timers = { 500, 300, 900, 700, 800 };
		for (int i = 0; i < timers.length; i++) {
			ExplosionPool.spawn(i, new Point(), timers[i]);
		}
		// The pool is full with timers 500, 300, 900, 700 and 800; the label with 300 left, points
		// 1, is replaced.
		ExplosionPool.spawn(99, new Point(), 1000);
		List<Integer> points = new ArrayList<Integer>();
		for (ExplosionPool label : labels()) {
			points.add((Integer) Host.read(label, "points"));
		}
		Collections.sort(points);
		assertEquals(Arrays.asList(0, 2, 3, 4, 99), points);
		assertEquals(5, active());
	}

	@Test
	public void aFreeSlotIsTakenBeforeAnyLabelIsReplaced() {
		ExplosionPool.initialize(null, null);
		for (int i = 0; i < 5; i++) {
			ExplosionPool.spawn(i, new Point(), 500 - 100 * i);
		}
		ExplosionPool.reset();
		// These timers are below every earlier one, so two active labels prove reset freed the
		// slots.
		ExplosionPool.spawn(1, new Point(), 50);
		ExplosionPool.spawn(2, new Point(), 60);
		assertEquals(2, active());
	}
}
