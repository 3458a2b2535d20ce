import java.awt.event.KeyEvent;

public class KeyState {
	/**
	 * Bits 0-3: held directions (up, right, down, left); bits 4-5: held buttons;
	 * bits 6-7: first-press flags of the buttons.
	 */
	protected int keyBits = 0;
	protected static final int DIRECTION_COUNT = 4;
	protected static final int KEY_COUNT = 6;

	/**
	 * Marks the key of the event as pressed or released
	 * 
	 * @param e
	 * @param pressed
	 */
	public void updateKey(KeyEvent e, boolean pressed) {

		final int key_map[] = { KeyEvent.VK_UP, KeyEvent.VK_RIGHT, //
				KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, //
				KeyEvent.VK_F, KeyEvent.VK_SPACE, //
		};

		int i;
		// Held bits before this event, used to detect which buttons went down.
		int previous = this.keyBits;

		for (i = 0; i < KEY_COUNT; i++) {
			if (e.getKeyCode() == key_map[i]) {

				if (pressed) {
					if (i < DIRECTION_COUNT) { // is a movement key
						// pressing a direction releases the opposite one
						int opposite = i ^ (1 << 1);

						// i ^ 2 pairs up (0) with down (2) and right (1) with left (3).
						this.keyBits &= ~(1 << (opposite));
					}
					this.keyBits |= (1 << i);

				} else {
					this.keyBits &= ~(1 << i);

				}
				break;
			}

		}

		/*
		 * Mark buttons that went down in this event as first pressed.
		 */
		for (i = 0; i < DIRECTION_COUNT / 2; i++) {
			// Set only on a transition from up to down, so repeated press events while a button is
			// held do not set it again. The flag outlives the release until it is consumed or
			// cleared.
			if (((previous & (1 << (DIRECTION_COUNT + i))) == 0) &&
					((this.keyBits & (1 << (DIRECTION_COUNT + i))) != 0)) {
				this.keyBits |= (1 << (KEY_COUNT + i));
			}
		}

	}

	/**
	 * 
	 * Tests if the specified button is down.
	 * 
	 * @param key
	 * @return
	 */
	public boolean isButtonDown(int key) {
		// Button 0 is F and button 1 is space.
		return (this.keyBits & (1 << (DIRECTION_COUNT + key))) != 0;
	}

	/**
	 * Horizontal step (-1, 0, +1) for the current direction.
	 * 
	 * @return
	 */
	public int getDeltaX() {

		// Indexed by direction code. Code 0 yields no movement, and code 2 (up-right) gives +1.
		int[] dir = { 0, 0, +1, +1, +1, 0, -1, -1, -1, };
		return dir[getDirection()];

	}

	/**
	 * Vertical step (-1, 0, +1) for the current direction.
	 * 
	 * @return
	 */
	public int getDeltaY() {

		// y grows downward, so up gives -1.
		int[] dir = { 0, -1, -1, 0, +1, +1, +1, 0, -1, };
		return dir[getDirection()];

	}

	/**
	 * Maps the held direction keys to a direction code: 0 = none, 1 = up, then
	 * clockwise up to 8 = up-left. Opposite keys cancel each other.
	 * 
	 * @return
	 */
	public int getDirection() {

		// Indexed by the held direction bits (up 1, right 2, down 4, left 8). Unset entries such
		// as 5 (up + down) give 0. For example, 3 (up + right) gives 2, up-right, and 7 gives 3
		// because up and down cancel.
		int[] table = new int[16];

		table[1] = 1;
		table[2] = 3;
		table[3] = 2;
		table[4] = 5;
		table[6] = 4;
		table[7] = 3;
		table[8] = 7;
		table[9] = 8;
		table[11] = 1;
		table[12] = 6;
		table[13] = 7;
		table[14] = 5;

		int hash = (keyBits & 0xf);

		return table[hash];
	}

	/**
	 * Test for first key down (clears the flag).
	 * @param i
	 * @return
	 */
	public boolean consumePressed(int i) {
		int flag = 1 << (KEY_COUNT + i);
		boolean result = (keyBits & flag) != 0;
		keyBits &= ~flag;
		return result;
	}

	/**
	 * Reset first press flags.
	 */
	public void clearPressed() {
		// Clears only bits 6 and 7; held keys stay.
		keyBits &= ~(3 << KEY_COUNT);
	}



}
