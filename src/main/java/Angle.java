import java.util.Random;

/**
 * Fixed point angle with a precomputed sine table.
 * 
 * The underlying value exists in an 18 bit range (0 to 262143). The upper
 * 8 bits index a 256 entry sine table, the lower 10 bits are a fraction.
 * Table values are scaled by 1024.
 */
public class Angle {
	
	public static final int FRACTION_BITS = 10;
	/**
	 * One full turn is 262144 units; RADIANS_TO_ANGLE is 262144 / 2π, about 41721.5.
	 */
	public static final int FULL_TURN = (256 << FRACTION_BITS);
	public static final double RADIANS_TO_ANGLE = 41721.51340188181;
	public static final int PRECISION_BITS = 32;
	
	protected static int[] sineTable;
	
	protected static Random random;
	
	public static void setRandom(Random r) {
		random = r;
		initSineTable();
	}
	
	public boolean setFromSine(double s) {
		// Exactly ±1 is rejected too, and the value is then left unchanged.
		if (s <= -1 || s >= 1) {
			return false;
		}
		setValue((int)(Math.asin(s) * RADIANS_TO_ANGLE));
		return true;
	}
	
	public boolean isSameAs(Angle a) {
		return value == a.value;
	}
	
	public Angle() {
		this(0);
	}
	
	protected int value;

	public static int sineOf(Angle a) {
		return sineTable[a.value >> FRACTION_BITS];
	}

	public static int cosineOf(Angle a) {
		// Cosine is the sine a quarter turn (64 entries) ahead, and the mask wraps the index, e.g.
		// index 200 reads entry 8.
		int index = (a.value >> FRACTION_BITS) + 64; 
		return sineTable[index & 255];
	}
	
	public static void projectInto(int len, Angle a, Point p) {
		// Table entries carry 10 fraction bits, and the shift removes them: angle 0 with len 50
		// gives (50, 0).
		int r = cosineOf(a) * len >> FRACTION_BITS;
		int u = sineOf(a) * len >> FRACTION_BITS;
		p.x = r;
		p.y = u;
	}

	public static Point project(int len, Angle a) {
		Point p = new Point();
		projectInto(len, a, p);
		return p;
	}

	private static void initSineTable() {
		// The table is built only once, so setRandom must run before any sine lookup.
		if (sineTable != null) {
			return;
		}
		sineTable = new int[256];
		for (int d = 0; d < 256; d++) {
			sineTable[d] = (int) Math.floor(Math.sin(((2 * d * Math.PI) / 256)) * (1 << FRACTION_BITS));
		}
	}

	public Angle(int value) {
		this(value, false);
	}

	public Angle(int value, boolean isIndex) {
		if (isIndex) {
			setIndex(value);
		} else {
			setValue(value);
		}
	}
	
	public Angle(int dx, int dy) {
		setFromVector(dx, dy);
	}
	
	/**
	 * Sets the angle to the direction of a vector. A zero vector gives 0.
	 * 	
	 * @param dx vector horizontal component
	 * @param dy vector vertical component
	 */
	public void setFromVector(int dx, int dy) {
		int v = dx | dy;
		if (v == 0) {
			setValue(0);
			return;
		}
		// atan2 returns -π..π, and negative results wrap in setValue: direction (0, -1) gives
		// about -65536, stored as about 196608.
		setValue((int)(Math.atan2(dy, dx) * RADIANS_TO_ANGLE));
	}

	public void setValue(int i) {
		// The mask keeps the value in 0..262143 and maps negatives to the equal positive angle.
		value = i & (FULL_TURN - 1);
	}

	public void randomize() {
		value = random.nextInt() & (FULL_TURN - 1);
	}

	public int getValue() {
		return value;
	}

	public int getIndex() {
		return (value >> FRACTION_BITS);
	}

	public void setIndex(int index) {
		setValue(index << FRACTION_BITS);
	}

	public void copyTo(Angle dest) {
		dest.value = value;
	}

	public void add(int n) {
		value = (value + n) & (FULL_TURN - 1);
	}
	
	public void addIndex(int n) {
		value = (value + (n << FRACTION_BITS)) & (FULL_TURN - 1);
	}

	public static int pointSegmentDistance(int x1, int y1, int x2, int y2) {
		int x = 0;
		int y = 0;
		// Gives the distance from (x1,y1) to the segment from the origin to (x2,y2). Before the
		// start the origin is nearest, past the end the endpoint, otherwise the perpendicular
		// |cross| / length. A zero-length segment takes the first branch.
		int proj = (x1 * x2 + y1 * y2);
		if (proj <= 0) {
			x = x1;
			y = y1;
		} else {
			int m = (x2 * x2 + y2 * y2);
			if (proj >= m) {
				x = x1 - x2;
				y = y1 - y2;
			} else {
				return Math.abs(x1 * y2 - y1 * x2) / (int) Math.sqrt(m);
			}
		}
		return Point.hypot(x, y);
	}

	/**
	 * Turns toward another angle by at most the given step.
	 */
	public void approach(Angle a, int numer) {
		stepToward(a.value, numer);
	}

	/**
	 * Pushes value toward target the shorter way round, by at most force.
	 * 
	 * @param tvalue target value
	 * @param force maximum step
	 */
	public void stepToward(int tvalue, int force) {
		int v = tvalue - value;
		// Brings the difference into half a turn either side of zero, so the turn goes the shorter
		// way.
		if (v <= -(FULL_TURN >> 1)) {
			v += FULL_TURN;
		} else if (v >= (FULL_TURN >> 1)) {
			v -= FULL_TURN;
		}
		if (v < 0) {
			force = -force;
			// The step is capped at the remaining difference, so the target is never overshot.
			if (force < v) {
				force = v;
			}
		} else if (force > v) {
			force = v;
		}
		setValue(value + force);
	}
}
