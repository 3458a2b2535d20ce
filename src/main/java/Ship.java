/**
 * Pool of three ships. Each carries a group of up to six grid cells and moves them by its own
 * displacement every update.
 */
public class Ship {

	private static int spawnTimer;

	private static final int MAX_SHIPS = 3;
	public static final int MAX_STATE = 6;
	private static Ship ships[];
	private static int minY;
	private static int maxY;
	private static int activeShips;
	private static int scrollX;
	private static ARain game;

	private int state;
	private Point position = new Point();
	private Point velocity = new Point();
	private Point target;
	private int stateTimer;
	private int fireCooldown;
	private Angle spin;
	private int retargetTimer;
	private Point desiredVelocity = new Point();
	private Point velocityLimit;
	private int linkCount;
	private int linkIds[];

	private int groupSize;

	private static final int SAFE_LEFT = 25 * 4096;
	private static final int SAFE_RIGHT = 171 * 4096;

	private static final int STATE_IDLE = 0;
	private static final int STATE_SPAWN = 1;
	private static final int STATE_ACTIVE = 2;
	private static final int STATE_RETURNING = 3;

	private static final int DEFAULT_SPEED = +1800;
	private static final int DRIFT_STEP_X = 320;
	private static final int DRIFT_STEP_Y = 320;
	private static final int ACTIVE_STEP_X = 200 * 4;
	private static final int ACTIVE_STEP_Y = 200 * 4;
	private static final int MAX_SPEED = +1200 * 4;
	private static final int ACCEL_STEP = DRIFT_STEP_X / 2;
	private static final int MAX_OFFSET = +1080 * 4;

	public static boolean isShipActive(int i) {

		Ship ship = ships[i];

		return (ship.state == STATE_SPAWN || ship.state == STATE_ACTIVE);
	}

	/**
	 * Counts every non-idle ship, returning ones included, unlike isShipActive. Only setState
	 * changes it.
	 */
	public static boolean hasActiveShips() {
		return (activeShips != 0);
	}

	public Ship() {
		target = new Point();
		velocityLimit = new Point();
		linkIds = new int[6];
		setState(STATE_IDLE);
		spin = new Angle();

	}

	public static void initialize(ARain game) {
		Ship.game = game;

		ships = new Ship[MAX_SHIPS];

		for (int i = 0; i < MAX_SHIPS; i++) {
			ships[i] = new Ship();
		}

		scrollX = game.ship.getPosition().x;
		// Reset after the new ships are built, since any ships from an earlier call are dropped
		// without going idle.
		activeShips = 0;
		minY = -5 * 4096;
		// Past 940032 a ship reappears at -20480.
		maxY = 940032;

	}

	private static void computeSpawnDelay() {

		int group = GameLoop.getWave();

		if ((AlienGrid.checksum != 751) && (group >= 2)) {
			group += 4;
		}

		// group number is capped at 10
		group = Math.min(group, 10);

		// Wave 0 gives a base of 3500 ms plus the random part. At the cap of 10 the base is 500
		// ms.
		spawnTimer = GameLoop.nextRandom(1500) + (3500 - group * 300);

	}

	/** Resets the spawn timer */
	public static void resetSpawnDelay() {
		computeSpawnDelay();
	}

	/** Resets all defined ships */
	public static void resetAll() {
		for (int shipId = 0; shipId < MAX_SHIPS; shipId++) {
			ships[shipId].setState(STATE_IDLE);
		}
	}

	/**
	 * Updates this ship's state, keeping the active ship count in step
	 * 
	 * @param state
	 */
	private void setState(int state) {

		if (this.state == STATE_IDLE && state != STATE_IDLE) {
			activeShips++;
		}

		if (this.state != STATE_IDLE && state == STATE_IDLE) {
			activeShips--;
		}

		this.state = state;
		this.stateTimer = 0;
	}

	public static int getGroupSize(int id) {
		return ships[id].groupSize;
	}

	public static void updateAll() {

		// The timer only runs while aliens are alive. In PHASE_OVER it is rearmed without
		// spawning.
		if (AlienGrid.getAliveCount() != 0) {

			spawnTimer -= 32;

			if (spawnTimer <= 0) {

				if (game.getPhase() == ARain.PHASE_OVER) {
					computeSpawnDelay();
				} else {
					spawnShip();
				}

			}
		}

		// 401408 is half of ARain.MAX_X, the horizontal middle of the playfield.
		final int viewX = GameLoop.getState() >= GameLoop.STATE_PLAY ? game.ship.getPosition().x : 401408;

		// scrollX moves at most 12000 units per update toward that point.
		scrollX = approach(scrollX, viewX, 3 * 4000);

		for (int id = 0; id < MAX_SHIPS; id++) {
			ships[id].updateShip();
		}

	}

	private static void spawnShip() {

		int shipId = 0;

		while ((shipId < MAX_SHIPS) && (ships[shipId].state != STATE_IDLE)) {
			shipId++;
		}

		// No free ship, or an empty group, leaves spawnTimer at or below 0, so spawning is retried
		// on the next update. The delay is rearmed only on success.
		if (shipId == MAX_SHIPS) {
			return;
		}

		Ship ship = ships[shipId];

		ship.linkCount = AlienGrid.formGroup(ship.linkIds, shipId);

		if (ship.linkCount == 0) {
			return;
		}

		// Keeps the starting group size; releaseLink does not lower it.
		ship.groupSize = ship.linkCount;

		computeSpawnDelay();

		final AlienGrid cell = AlienGrid.getCell(ship.linkIds[0]);

		ship.setState(STATE_SPAWN);

		cell.getPosition(ship.position);

		ship.retargetTimer = 0;
		ship.resetFireCooldown();
		// Target x is kept relative to the grid, so ideal_x in updateShip follows the grid's later
		// movement.
		ship.target.x = ship.position.x - AlienGrid.getGridX();
		ship.target.y = ship.position.y;
		ship.velocity.x = AlienGrid.getStepX() / 4;
		ship.velocity.y = 0;
	}

	private static int approach(int curr, int dest, int delta) {
		int v = dest - curr;

		// Moves by at most delta and lands exactly on dest once within delta, which the equality
		// check after movement relies on. For example, approach(0, 5000, 1200) returns 1200.
		if (v < -delta) {
			v = -delta;
		}

		if (v > delta) {
			v = delta;
		}

		return curr + (v);
	}

	private void resetFireCooldown() {

		int wave = GameLoop.getWave();
		wave = Math.min(wave, 10);
		// Wave 0 gives a base of 600 ms plus the random part. At 10 the base is 200 ms.
		fireCooldown = GameLoop.nextRandom(800) + (-40 * wave + 600);

	}

	/**
	 * Updates this ship and moves its linked cells along.
	 */
	private void updateShip() {

		if (this.state == STATE_IDLE) {
			return;
		}

		final int ox = this.position.x;
		final int oy = this.position.y;
		final int delta = 32;

		final Point pos = this.position;

		final int ideal_x = AlienGrid.getGridX() + target.x;

		this.stateTimer += delta;

		switch (this.state) {

		case STATE_SPAWN:
			// Leaves SPAWN on the 26th update, when stateTimer reaches 832.
			if (this.stateTimer > +25 * delta) {
				setState(STATE_ACTIVE);
				this.retargetTimer = 0;

				// sfx
				SoundManager.play(ARain.SOUND_WAVE);
			}
			break;

		case STATE_RETURNING:
			this.spin.setIndex(((pos.y > (target.y - 61440)) ? 0 : 128));

			// Returning from above, the ship falls at up to 4800 per update, capped by the
			// remaining distance so pos.y lands exactly on target.y. x closes in by at most 4320
			// per update.
			this.velocity.y = approach(velocity.y, MAX_SPEED, ACCEL_STEP);

			if (pos.y <= target.y) {
				velocity.y = Math.min(velocity.y, target.y - pos.y);
			}

			this.velocity.x = GameLoop.clamp(ideal_x - pos.x, -MAX_OFFSET, +MAX_OFFSET);

			break;

		}

		if (this.state <= STATE_ACTIVE) {

			this.retargetTimer -= 32;

			// Also retargets near the side edges, 102400 and 700416 units.
			if ((this.retargetTimer <= 0) || (pos.x <= SAFE_LEFT) || (pos.x >= SAFE_RIGHT)) {
				chooseTarget();
			}

			// steer toward the desired velocity
			this.velocity.x = approach(this.velocity.x, this.desiredVelocity.x,
					this.velocityLimit.x);
			this.velocity.y = approach(this.velocity.y, desiredVelocity.y,
					this.velocityLimit.y);

			// For example, velocity.x 4800 gives index 148. The target is scaled by 1024, the same
			// scale as the 16 * 1024 step limit.
			int index = 128 + this.velocity.x / 240;
			this.spin.stepToward(index << 10, 1024 * 16);

		}

		pos.y += this.velocity.y;
		pos.x += this.velocity.x;

		// back at its grid place
		if (this.state == STATE_RETURNING && pos.y == target.y && pos.x == ideal_x) {
			setState(STATE_IDLE);
		}

		// wrap around
		if (pos.y >= maxY) {
			pos.y = minY;

			// Sent back only when more than four aliens remain or play is not running. Otherwise
			// it keeps diving from the top with x unchanged.
			if (AlienGrid.getAliveCount() > 4 || game.getPhase() != ARain.PHASE_PLAY) {
				setState(STATE_RETURNING);
				this.velocity.y = 0;
				this.velocity.x = 0;
				this.position.x = ideal_x + GameLoop.nextSignedRandom(122880);
			}

		}

		// Measured after the wrap, so linked cells jump with the ship.
		final int dx = this.position.x - ox;
		final int dy = this.position.y - oy;

		for (int id = 0; id < linkCount; id++) {
			final AlienGrid cell = AlienGrid.getCell(linkIds[id]);

			cell.moveBy(dx, dy);

			cell.setTarget(this.spin);
		}

		if (this.state == STATE_IDLE) {
			// Hands the cells back to the grid on the update the ship goes idle.
			AlienGrid.assignGroup(this.linkCount, this.linkIds);
		}

		if (this.state == STATE_ACTIVE) {

			this.fireCooldown -= delta;
			if (this.fireCooldown <= 0) {
				this.resetFireCooldown();
				// linkCount is at least 1 here, because releaseLink makes the ship idle when it
				// reaches 0.
				int r = GameLoop.nextRandom(linkCount);
				AlienGrid.fire(linkIds[r], velocity.x);

			}
		}

	}

	/**
	 * Removes a link from the group of the specified ship, returning whether or
	 * not the group is still alive (i.e. group has at least one member). If the
	 * group was at 1, the ship becomes idle.
	 * 
	 * @param linkId    id of cell
	 * @param shipIndex index of the ship owning the group
	 * @return
	 */
	public static boolean releaseLink(int linkId, int shipIndex) {

		// locate cell id in group
		Ship ship = ships[shipIndex];

		// linkId must be in this ship's group, because the search has no bound.
		int j = 0;
		while (ship.linkIds[j] != linkId) {
			j++;
		}

		// remove from list (replace with last item)
		ship.linkIds[j] = ship.linkIds[ship.linkCount - 1];
		ship.linkCount--;

		if (ship.linkCount == 0) {
			ship.setState(STATE_IDLE);
			return false;

		}

		return true;
	}

	private void chooseTarget() {

		// Outside ACTIVE the ship just drifts down at 1800 per update.
		velocityLimit.x = DRIFT_STEP_X;
		velocityLimit.y = DRIFT_STEP_Y;
		desiredVelocity.x = 0;
		desiredVelocity.y = +1 * DEFAULT_SPEED;

		if (state == STATE_ACTIVE) {

			velocityLimit.x = velocityLimit.y = ACTIVE_STEP_X;

			/*
			 * select a position to head towards around the tracked scroll position
			 */

			int m = 350 - (20 * GameLoop.getWave());
			m = Math.max(100, m);

			// m is at least 100, and off = m * 2048. For example, wave 0 gives 350 << 11 =
			// 716800.
			int off = ((m) << 11);
			int x = GameLoop.clamp(scrollX + GameLoop.nextSignedRandom(off), 0, ARain.MAX_X);

			int speed = +1400 + 150 * GameLoop.getWave();
			// Wave 0 gives 4 * 1400 = 5600 plus up to a quarter more. The cap of 4 * 3500 =
			// 14000 applies from wave 14.
			speed = 4 * Math.min(speed, 500 * 7);

			int mod = speed >> 2;
			speed += GameLoop.nextRandom(mod);

			// limit by the remaining distance
			mod = Math.abs(x - position.x);
			// Speed is at most 16 times the distance to x, so near targets are approached slowly.
			mod *= 16;

			if (speed > mod) {
				speed = mod;
			}

			// choose appropriate direction
			if (x < position.x) {
				speed = -speed;
			}

			int s = +800 + 120 * GameLoop.getWave();
			// Wave 0 gives 4 * 800 = 3200. The cap of 8000 applies from wave 10.
			s = 4 * Math.min(s, 500 * 4);

			mod = s >> 2;
			s += GameLoop.nextRandom(mod);

			desiredVelocity.x = speed;
			desiredVelocity.y = s;

		}

		this.retargetTimer = (300 + GameLoop.nextRandom(1000));
	}

}
