public class ClampedLayer extends ParticleSystem {

	/** Only advances while life is below 800. */
	protected void step() {

		// From a life of 800 on, the inherited step no longer runs.
		if (life < 800) {
			super.step();

		}

	}

}
