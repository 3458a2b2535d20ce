import java.awt.Graphics;

/**
 * Ring-buffer particle pool with sprite-emitter behavior.
 * 
 * The ring buffer recycles the oldest particles when full.
 */
public class ParticleSystem {
	
	/**
	 * This must stay a power of two, because ring indices wrap with & (MAX_PARTICLES - 1).
	 */
	private static final int MAX_PARTICLES = 128;
	private static final int LANE_COUNT = 4;
	private static DirtyRectRenderer renderer;
	private static ParticleSystem[] particles;
	private static int nextIndex;
	/**
	 * Bumped once per spawnGrid; it is only compared for equality between particles next to each
	 * other in the ring.
	 */
	private static byte generation;
	private static final int GRID_X = 6;
	private static final int GRID_Y = 5;
	private static Point scratch = new Point();
	
	private Sprite sprite;
	private int baseX;
	private int baseY;
	private byte spawnGeneration;
	private int level;
	protected int life;
	protected Point position = new Point();
	protected Point velocity = new Point();
	protected int speed;
	protected Point acceleration = new Point();
	protected static final int DEFAULT_SPACING = 40;
	protected static final int DEFAULT_INTERVAL = 750;
	private static final int[] LANE_OFFSETS;
	private static final int[] SPRITE_OFFSETS;
	private static final boolean DEBUG = false;
	
	static {
		LANE_OFFSETS = new int[] {4, 2, 0, 2};
		SPRITE_OFFSETS = new int[] {6, 5, 0, 0, 4, 3, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2};
	}

	public static void init(DirtyRectRenderer renderer) {
		ParticleSystem.renderer = renderer;
		nextIndex = 0;
		generation = 0;
		particles = new ParticleSystem[MAX_PARTICLES];
		for (int i = 0; i < MAX_PARTICLES; i++) {
			particles[i] = new ClampedLayer();
		}
	}

	public static void spawn(Sprite frame, Point origin, int decay, int accelX, int accelY) {
		spawnGrid(frame, origin, decay, accelX, accelY, DEFAULT_SPACING, DEFAULT_INTERVAL);
	}

	/**
	 * Breaks the sprite into a grid of small particles, each showing its
	 * piece of the sprite. Velocities spread out from the sprite's center,
	 * plus a random jitter.
	 * 
	 * @param frame sprite providing the bitmap
	 * @param origin world position for all particles
	 * @param decay base life decay speed
	 * @param accelX horizontal acceleration
	 * @param accelY vertical acceleration
	 * @param spread outward velocity per pixel of distance from the center
	 * @param jitter amplitude of the random velocity jitter
	 */
	public static void spawnGrid(Sprite frame, Point origin, int decay, int accelX, int accelY, int spread, int jitter) {
		
		// With the defaults, 40 and 750 give 320 velocity units per pixel from the center and a
		// jitter bound of 6000.
		int spreadSpeed = spread * 8;
		int jitterBound = jitter * 8;
	
		accelX *= 4;
		accelY *= 4;
		int midX = frame.width >> 1;
		int midY = frame.height >> 1;
		
		int row = 0;
		
		generation++;
		
		// Cells are 6 by 5 pixels, and a partial cell at the right or bottom edge is dropped.
		for (int y = 0; y <= frame.height - GRID_Y; y += GRID_Y) {
			// row is bumped before use, so the offsets run 2, 0, 2, 4, 2, ... from the first row.
			row++;
			// Alternate rows start at different offsets
			int x = LANE_OFFSETS[row & 3];
			while (x <= frame.width - GRID_X) {
				// The next slot is taken whether or not it is alive, so the oldest particle is
				// overwritten when the pool is full.
				ParticleSystem particle = particles[nextIndex];
				// Ring buffer
				nextIndex = (nextIndex+1) & (MAX_PARTICLES - 1);
				particle.sprite.copyFrom(frame);
				particle.baseX = x + frame.tileX;
				particle.baseY = y + frame.tileY;
				// -1 matches no level, so the first update sets the sprite frame.
				particle.level = -1;
				particle.life = 1024;
				
				// Randomizing life decay speed
				particle.speed = (decay + GameLoop.nextRandom(decay)) / 32;
				
				particle.acceleration.x = accelX;
				particle.acceleration.y = accelY;
				// Offset of the piece within the sprite, in world units
				particle.position.x = origin.x + ((x - frame.offsetX) << 11);
				particle.position.y = origin.y + ((y - frame.offsetY) << 11);
				// Both axes spread outward from the sprite center by spreadSpeed, plus signed jitter
				// bounded by jitterBound.
				particle.velocity.x = (x - midX) * spreadSpeed + GameLoop.nextSignedRandom(jitterBound);
				particle.velocity.y = (y - midY) * spreadSpeed + GameLoop.nextSignedRandom(jitterBound);
				particle.spawnGeneration = generation;
				x += GRID_X;
			}
		}
	}

	public ParticleSystem() {
		sprite = new Sprite();
	}

	public static void updateAll() {
		for (int i = 0; i < MAX_PARTICLES; i++) {
			particles[i].update();
		}
	}

	protected void advance() {
		velocity.y += acceleration.y;
		velocity.x += acceleration.x;
	}

	protected void update() {
		// Dead particles stay at life 0, which drawAll skips.
		life -= speed;
		if (life <= 0) {
			life = 0;
			return;
		}
		advance();
		velocity.addTo(position);
		// Life 768..1024 gives level 3 (the min clamps 1024), 512..767 gives level 2, and so on.
		int newLevel = Math.min(3, life >> 8);
		if (newLevel != level) {
			level = newLevel;
			// Each row holds width, height and the tile x, y offset: level 3 uses the full 6 by 5
			// cell, level 0 a 2 by 1 piece offset by 2, 2.
			int i = (3 - level) * 4;
			sprite.width = SPRITE_OFFSETS[i];
			sprite.height = SPRITE_OFFSETS[i + 1];
			sprite.tileX = baseX + SPRITE_OFFSETS[i + 2];
			sprite.tileY = baseY + SPRITE_OFFSETS[i + 3];
			sprite.offsetX = 0;
			sprite.offsetY = 0;
		}
	}

	public static void drawAll(Graphics g) {
		int open = 0;
		int clipX1 = 0;
		int clipY1 = 0;
		int clipX2 = 0;
		int clipY2 = 0;
		byte gen = 0;
		// Every raise here is matched by a lowering, and markDirty is always called with the count
		// lowered again.
		renderer.adjustSuspend(1);
		// Starting at nextIndex, the oldest slot, visits the particles of one spawn as one
		// consecutive run.
		int i = nextIndex;
		for (int n = 0; n < MAX_PARTICLES; n++, i++) {
			ParticleSystem p = particles[i & (MAX_PARTICLES - 1)];
			if (p.life != 0) {
				renderer.toCell(p.position.x, p.position.y, scratch);
				int maxX = scratch.x + p.sprite.width;
				int maxY = scratch.y + p.sprite.height;
				
				// A new generation flushes the rect accumulated so far
				if (open != 0 && p.spawnGeneration != gen) {
					renderer.adjustSuspend(-1);
					renderer.markDirty(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
					renderer.adjustSuspend(1);
					open = 0;
				}
				if (open == 0) {
					open = 1;
					clipX1 = scratch.x;
					clipX2 = maxX;
					clipY1 = scratch.y;
					clipY2 = maxY;
					gen = p.spawnGeneration;
				}
				if (clipX1 > scratch.x) {
					clipX1 = scratch.x;
				}
				if (clipX2 < maxX) {
					clipX2 = maxX;
				}
				if (clipY1 > scratch.y) {
					clipY1 = scratch.y;
				}
				if (clipY2 < maxY) {
					clipY2 = maxY;
				}
				renderer.drawSprite(g, p.sprite, scratch.x, scratch.y);
			}
		}
		renderer.adjustSuspend(-1);
		// This flushes the last run; nothing is marked when no particle is alive.
		if (open != 0) {
			renderer.markDirty(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
		}
	}
}
