/*
 * Angles hold 1 << 10 units per step and wrap at 256 steps, turning the shorter way: 250 toward 5
 * goes up through 254 to 2, and 5 toward 250 goes down to 253.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AngleTest {

	@Test
	public void turnsTheShorterWayAndStaysInsideATurn() {
		Angle target = new Angle(5, true);
		Angle a = new Angle(250, true);
		a.stepToward(target.getValue(), 4 << 10);
		assertEquals(254 << 10, a.getValue());
		a.stepToward(target.getValue(), 4 << 10);
		assertEquals(2 << 10, a.getValue());
		a.approach(target, 4 << 10);
		assertTrue(a.isSameAs(target));

		Angle b = new Angle(5, true);
		b.stepToward(250 << 10, 8 << 10);
		assertEquals(253 << 10, b.getValue());
	}
}
