/*
 * Checks a particle burst: velocity.y holds while life is at least 800, then gains 400 per update,
 * and later bursts reuse the ring's oldest slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParticleSystemTest {

	@Test
	public void accelerationActsOnlyBelowLife800AndTheRingReusesTheOldest() {
		GameLoop.seedRandom(7);
		ParticleSystem.init(null);
		Sprite frame = new Sprite();
		frame.width = 24;
		frame.height = 24;
		ParticleSystem.spawn(frame, new Point(), 1800, 0, 100);
		ParticleSystem[] ring = (ParticleSystem[]) Host.read(ParticleSystem.class, "particles");
		ParticleSystem p = ring[0];
		int vy = p.velocity.y;
		while (p.life > 0) {
			ParticleSystem.updateAll();
			if (p.life >= 800) {
				assertEquals(vy, p.velocity.y);
			} else if (p.life > 0) {
				assertEquals(vy + 400, p.velocity.y);
				vy = p.velocity.y;
			}
		}
		// A 24 x 24 frame gives 13 particles, so ten spawns wrap the 128-slot ring by two.
		for (int i = 1; i < 10; i++) {
			ParticleSystem.spawn(frame, new Point(), 1800, 0, 100);
		}
		// Ten bursts of 13 make 130 particles, and 130 minus 128 leaves the next write at slot 2.
		assertEquals(2, Host.read(ParticleSystem.class, "nextIndex"));
		// Slot 1 was just overwritten, while slot 2 still holds an aged particle from the first
		// burst.
		assertEquals(1024, ring[1].life);
		assertTrue(ring[2].life < 1024);
	}
}
