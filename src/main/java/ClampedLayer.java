public class ClampedLayer extends ParticleSystem {

	/** Only advances while life is below 800. */
	protected void advance() {

		// From a life of 800 on, the inherited advance no longer runs.
		if (life < 800) {
			super.advance();

		}

	}

}
