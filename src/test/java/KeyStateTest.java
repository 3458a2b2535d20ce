/*
 * Feeds synthetic key events straight into a KeyState to test its direction and button rules.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;

import org.junit.Test;

public class KeyStateTest {

	private final KeyState keys = new KeyState();
	private final Canvas source = new Canvas();

	private void key(int code, boolean pressed) {
		int id = pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED;
		keys.updateKey(new KeyEvent(source, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED), pressed);
	}

	@Test
	public void pressingADirectionReleasesTheOpposite() {
		key(KeyEvent.VK_LEFT, true);
		assertEquals(-1, keys.getDeltaX());
		key(KeyEvent.VK_UP, true);
		assertEquals(8, keys.getDirection());
		// RIGHT releases the held LEFT, so the direction changes from 8 to 2 with UP still down,
		// and releasing RIGHT leaves only UP, not LEFT again.
		key(KeyEvent.VK_RIGHT, true);
		assertEquals(2, keys.getDirection());
		key(KeyEvent.VK_RIGHT, false);
		assertEquals(0, keys.getDeltaX());
		assertEquals(-1, keys.getDeltaY());
	}

	@Test
	public void aFirstPressIsFlaggedOncePerPress() {
		key(KeyEvent.VK_F, true);
		// A second press without a release is not a new first press; F is button 0 and SPACE
		// button 1.
		key(KeyEvent.VK_F, true);
		assertTrue(keys.consumePressed(0));
		assertFalse(keys.consumePressed(0));
		assertFalse(keys.consumePressed(1));
		key(KeyEvent.VK_F, false);
		key(KeyEvent.VK_F, true);
		key(KeyEvent.VK_SPACE, true);
		// clearPressed drops the pending press flags but leaves the keys held.
		keys.clearPressed();
		assertFalse(keys.consumePressed(0));
		assertFalse(keys.consumePressed(1));
		assertTrue(keys.isButtonDown(0));
		assertTrue(keys.isButtonDown(1));
	}
}
