/*
 * Checks Sprite.collides on boxes given by pixel corners, with offsets in world units of 2048 per
 * pixel.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

	/** One pixel in world units. */
	private static final int PX = 2048;

	private static Sprite boxes(int... corners) {
		Sprite s = new Sprite();
		s.addBoxes(corners);
		return s;
	}

	@Test
	public void boxesIncludeTheirFarEdge() {
		Sprite a = boxes(0, 0, 9, 9);
		Sprite b = boxes(0, 0, 9, 9);
		// At 9 pixels the boxes share only a far corner pixel, so edges count; at 10 they miss.
		assertTrue(a.collides(0, 0, 9 * PX, 9 * PX, b));
		assertFalse(a.collides(0, 0, 10 * PX, 0, b));
	}

	@Test
	public void withSeveralBoxesTheirUnionAloneIsNoHit() {
		// An L: a bar along the top and one down the left, whose union is 10 x 10.
		Sprite l = boxes(0, 0, 9, 1, 0, 0, 1, 9);
		Sprite dot = boxes(0, 0, 1, 1);
		// At (6, 6) the dot is inside the L's bounding square but in neither bar.
		assertFalse(l.collides(0, 0, 6 * PX, 6 * PX, dot));
		assertTrue(l.collides(0, 0, 0, 6 * PX, dot));
		assertFalse(l.collides(0, 0, 12 * PX, 0, dot));
	}
}
