import java.awt.Color;
import java.awt.Graphics;

/**
 * The alien grid: manages the 7x10 formation of aliens, their movement pattern,
 * and their collisions with the player.
 * Also contains the alien bullet array.
 */
public class AlienGrid
{
    public void getPosition(Point p) { position.copyTo(p); }

    // --- Constants ---

    private static final int CELLS_PER_ROW = 10;
    private static final int ROW_LENGTH = CELLS_PER_ROW; // Number of columns per row
    private static final int ROWS = 7;
    private static final int CELL_COUNT = ROW_LENGTH * ROWS; // Total aliens

    private static final int SPRITE_SIZE = 24;      // pixels
    private static final int TYPE_COUNT = 3;        // Alien rank types
    private static final int SPRITE_PIXELS = 24;    // Pixels per sprite frame
    private static final int ROW_BAND = 2;
    private static final int SPRITE_COLUMNS = 17;   // Frames per row in sprite sheet
    private static final int NONE = 0;

    private static final int MOVE_STEPS = 6;        // Grid cells advanced per tick
    private static final int BULLET_INDEX = 68;     // Sprite index for alien bullet
    private static final int SPRITE_TOTAL = 69;     // Total sprites
    private static final int BULLET_SPREAD = 1600;  // Random horizontal bullet velocity range
    private static final int FIELD_BOTTOM = 917504; // Bullets at or below this are removed

    // Pairs of (column, row) offsets from the seed alien, three sets of six
    private static final int[] neighborOffsets = {
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 0, -1, 0, 0, -1, 0, 0, 0, 0, 0, 0,
            1, 0, -1, 0, 1, -1, -1, -1, 0, -1, 0, 0};
    // Column steps used when searching for a group seed
    private static final int[] columnSteps = {1, 9, 3, 7};

    // --- Static State (shared across all cells) ---

    private static ARain host;

    /**
     * Holds CELL_COUNT cells at index row * CELLS_PER_ROW + column. Row 0 is the top row, because
     * positionCell adds the row spacing to gridY.
     */
    private static AlienGrid[] cells;
    private static Sprite[] sprites;

    static private DirtyRectRenderer renderer;
    static private Ship2 player;
    static private int aliveCount;
    static private int idleTimer; // counts up while no aliens are alive
    static private Point cursor; // grid position of the next alien to step
    static private int gridX;  // current grid offset
    static private int gridY;
    static private int rightLimit, leftLimit;
    static private int stepX;  // horizontal step, sign gives direction
    static private int phase; // 0 or 1, for waddle animation

    static private int[] bullets;

    // --- Instance State ---

    private boolean alive;
    /**
     * NONE (0) while the alien sits in the grid. Once formGroup takes it the value is shipIndex + 1,
     * so moveGroup - 1 is the index of its Ship.
     */
    private int moveGroup;
    private Point position;
    private boolean settled;   // resting in the grid
    private boolean redraw;
    private boolean erasePending; // was drawn, must be erased later
    private Point drawPos;    // position where it was last drawn (for erase)
    /**
     * Rank set by spawnWave: 2 for grid row 0, 1 for grid rows 1-2, 0 below. It indexes
     * pointValues and the sprite-sheet rows.
     */
    private int rank;
    private Angle motion;
    private Angle target;
    private int phaseFlag;
    private int spriteIndex;
    private int hits;

    public static int checksum;

    private final int[] pointValues;
    private final int[] dropWeights;
    private final int[] spawnWeights;

    private static final byte[] pattern0 = {3, 1, 2, 1, -1, 2, 2, 2, 2, -1, 2, 2, 2, 2, -1, 3, 4, -1, 4, 2, -2};
    private static final byte[] pattern1 = {2, 2, 2, 2, -1, 1, 1, 2, 2, 2, 1, -1, 2, 2, 2, 2, -1, 2, 6, -1, 3, 4, -2};
    private static final byte[] pattern2 = {1, 2, 4, 2, -1, 0, 4, 2, 4, -1, 0, 4, 2, 4, -1, 2, 6, -1, 3, 4, -1, 4, 2, -2};
    private static final byte[] pattern3 = {0, 4, -1, 1, 4, -1, 2, 4, -1, 3, 4, -1, 4, 4, -1, 5, 4, -1, 6, 4, -2};
    private static final byte[] pattern4 = {1, 2, 4, 2, -1, 0, 3, 1, 2, 1, 3, -1, 1, 2, 4, 2, -1, 2, 2, 2, 2, -1, 3, 4, -1, 4, 2, -1, 1, 2, 4, 2, -2};
    private static final byte[] pattern5 = {1, 2, 1, 2, 1, 2, -1, 0, 3, 1, 2, 1, 3, -1, 1, 8, -1, 1, 8, -1, 2, 2, 2, 2, -2};
    private static final byte[] pattern6 = {0, 10, -1, 2, 6, -1, 4, 2, -1, 4, 2, -1, 4, 2, -1, 4, 2, -1, 0, 1, 3, 2, 3, 1, -2};
    private static final byte[] pattern7 = {1, 3, 2, 3, -1, 0, 4, 2, 4, -1, 1, 8, -1, 0, 3, 1, 2, 1, 3, -1, 1, 8, -2};
    private static final byte[] pattern8 = {1, 3, 2, 3, -1, 0, 10, -1, 1, 8, -1, 2, 6, -1, 3, 4, -1, 1, 8, -1, 2, 6, -2};
    private static final byte[] pattern9 = {0, 4, 2, 4, -1, 0, 10, -1, 0, 10, -1, 0, 10, -1, 0, 10, -1, 1, 8, -1, 2, 6, -2};

    private static final byte[][] patterns = {pattern0, pattern1, pattern2, pattern3, pattern4, pattern5, pattern6, pattern7, pattern8, pattern9};

    public AlienGrid() {
        // Indexed by rank, or by rank + TYPE_COUNT when the alien's dive group has an active ship.
        // Only index 5 (top rank in such a group) gives 0, which makes explode pay a random bonus
        // instead.
        pointValues = new int[]{50, 80, 120, 100, 200, 0};
        dropWeights = new int[]{300, 500, 800, 1200, 300, 500, 300, 500, 800, 300, 500, 300, 300, 500, 800, 300};
        spawnWeights = new int[]{1500, 2000, 2500, 3000};
        position = new Point();
        drawPos = new Point();
        motion = new Angle();
        target = new Angle();
    }

    /**
     * Move this alien by the given offset and mark it as detached from the grid.
     */
    public void moveBy(int dx, int dy) {
        position.x += dx;
        position.y += dy;
        settled = false;
        redraw = true;
    }

    public void setTarget(Angle angle) {
        angle.copyTo(target);
    }

    // --- Initialization ---

    /**
     * One-time initialization of the alien grid system and all sprites.
     */
    public static void init(DirtyRectRenderer r, ARain app, Ship2 ship) {
        renderer = r;
        host = app;
        player = ship;

        cursor = new Point();
        cells=new AlienGrid[CELL_COUNT];
        for (int i = 0; i < CELL_COUNT; ++i) cells[i] = new AlienGrid();

        // Create alien sprites from sprite sheet
        Sprite sheet = new Sprite("aliens");
        sprites = new Sprite[SPRITE_TOTAL];
        for (int i = 0; i < SPRITE_TOTAL; i++) {
            if (i == BULLET_INDEX) {
                // Alien bullet: small narrow sprite
                sprites[i] = new Sprite("abullet", 1, 11);
                sprites[i].addBox(0, 4, 1, 12);
            } else {
                // Frame i comes from sheet column i % 17 and row i / 17, anchored at its centre.
                // For example, i = 20 gives (72, 24).
                int fx = (i % SPRITE_COLUMNS) * SPRITE_PIXELS;
                int fy = (i / SPRITE_COLUMNS) * SPRITE_PIXELS;
                sprites[i] = new Sprite(sheet, fx, fy, SPRITE_PIXELS, SPRITE_PIXELS, SPRITE_PIXELS/2, SPRITE_PIXELS/2);
                sprites[i].addBox(2, 5, SPRITE_PIXELS - 3, SPRITE_PIXELS - 6); // Tight hitbox for alien sprites
            }
        }

        Ship.initialize(app);

        // Ten bullets of [x, y, xVel, yVel]. Every bullet loop starts at 36 and steps by 4, so it
        // relies on this size.
        bullets = new int[40]; // Pool for alien bullets

        String doc = app.getDocumentBase().toString();
        doc = doc.toUpperCase();
        // XOR of the last 30 characters of the upper-cased document base, each shifted left by
        // (index & 7). Shorter strings use every character. fire() compares the result.
        int chk = 0;
        for(int i=Math.max(0, doc.length() - 30); i<doc.length(); ++i)
        {
            char a = doc.charAt(i);
            int b = a << (i&7);
            chk ^= b;
        }
        checksum = chk;
    }

    /**
     * Start a new game (reset grid state).
     */
    public static void restart() {
        resetState();
    }

    /**
     * Get the number of alive aliens.
     */
    public static int getAliveCount() {
        return aliveCount;
    }

// --- Lifecycle ---

    /**
     * Reset grid state without clearing score/lives.
     */
    private static void resetState() {
        for (int i = 0; i < CELL_COUNT; ++i) cells[i].alive = false;
        aliveCount = 0;
        Ship.resetAll();
        clearBullets();
    }

// --- Update ---

    /**
     * Main update: move aliens, spawn waves, check collisions.
     */
    public static void tick() {
        if(GameLoop.isReady()) resetState();
        // Counts up while the grid is empty
        idleTimer += 32;
        // Any alive alien resets the timer. After 32 empty ticks it reaches 1024, past the 1000
        // threshold.
        if (aliveCount != 0) idleTimer = 0;
        if (host.getPhase() != ARain.PHASE_IDLE && idleTimer > 1000 && GameLoop.getState() >= GameLoop.STATE_PLAY) {
            GameLoop.addWave(1);
            host.setPendingPhase(ARain.PHASE_IDLE);
            SoundManager.play(ARain.SOUND_CLEARED);
        }
        // In the loading and title states the grid is cleared every 640 state ticks. The wave becomes 0 at tick
        // 0, otherwise nextRandom(6) + 2.
        if (GameLoop.getState() <= GameLoop.STATE_TITLE && GameLoop.getStateTicks() % 640 == 0) {
            GameLoop.setWave(GameLoop.getStateTicks() == 0 ? 0 : GameLoop.nextRandom(6) + 2);
            resetState();
        }
        // Spawn new wave when all aliens are dead
        if (aliveCount == 0
                && host.getPhase() <= ARain.PHASE_IDLE
                && host.getPhaseTime() > 300) {
            spawnWave();
        }

        Ship.updateAll();

        // Step aliens incrementally (MOVE_STEPS per tick)
        for (int step = 0; step < MOVE_STEPS; step++) {
            // The cursor walks the 70 cells in the direction of stepX, moving at most MOVE_STEPS
            // in-grid aliens per tick. The formation therefore shifts as a ripple, and a full pass
            // takes 12 ticks (70 / 6, rounded up).
            int index = cursor.y * CELLS_PER_ROW + cursor.x;
            AlienGrid a = cells[index];
            if (a.alive && a.moveGroup == 0) {
                a.position.x += stepX;
                a.phaseFlag = phase;
                a.redraw = true;
            }
            // Advance cursor
            cursor.x += stepX > 0 ? 1 : -1;
            if (cursor.x >= ROW_LENGTH) {
                // Wrap to next row
                cursor.x = 0;
                cursor.y++;
            } else if (cursor.x < 0) {
                cursor.x = ROW_LENGTH - 1;
                cursor.y++;
            }
            if (cursor.y < ROWS) continue;
            // Completed full pass: reset cursor, toggle phase, check bounds
            cursor.y = 0;
            phase ^= 1;
            gridX += stepX;
            // The bounds are tested only after a full pass, so every alien has moved by the same
            // stepX before the direction flips.
            if (gridX >= rightLimit || gridX <= leftLimit) {
                // Hit boundary, reverse direction
                stepX = -stepX;
            }
            // The next pass starts from the edge the formation is now moving toward.
            cursor.x = stepX > 0 ? 0 : ROW_LENGTH - 1;
            break;
        }

        // Turn each alien toward its target angle
        for (int i = 0; i < CELL_COUNT; ++i) {
            AlienGrid a = cells[i];
            if (a.alive) {
                if (a.moveGroup == 0) a.target.setValue(0);
                // Grid aliens turn back to angle 0. An alien counts as settled only once its
                // motion matches the target and it is in the grid.
                if (!a.target.isSameAs(a.motion)) {
                    a.redraw = true;
                    a.motion.approach(a.target, 5760);
                } else if (a.moveGroup == NONE) {
                    a.settled = true;
                }
                a.spriteIndex = a.spriteFrame();
            }
        }

        // Move and collide bullets
        moveBullets();
        checkPlayerBullets();
        checkShipCollisions();
        checkEnemyBullets();
    }

    /**
     * Calculate world position for a cell at the given index using grid coordinates.
     */
    public static void positionCell(int index, Point p) {
        int col = index % CELLS_PER_ROW;
        int row = index / CELLS_PER_ROW;
        // Cells already passed by the cursor this pass have taken their step
        boolean stepped = false;
        // Cells the cursor has already passed this pass have taken their stepX. Without this a
        // cell placed mid-pass would sit one step out of line with its neighbours.
        if (row < cursor.y) stepped = true;
        else if (row == cursor.y) {
            if (stepX > 0) {
                if (col < cursor.x) stepped = true;
            } else {
                if (col > cursor.x) stepped = true;
            }
        }
        // Columns are 27 * 2048 = 55296 units apart and rows 26 * 2048 = 53248, i.e. 2048 units
        // per sprite pixel.
        p.x = gridX + col * (SPRITE_SIZE + 3) * 2048;
        if (stepped) p.x += stepX;
        p.y = gridY + row * (SPRITE_SIZE + 2) * 2048;
    }

    /**
     * Calculate which sprite frame to use based on rank and animation phase.
     */
    private int spriteFrame() {
        int base = rank * SPRITE_COLUMNS; // Row's starting frame in sprite sheet
        if (rank == 2 && hits <= 1) base += SPRITE_COLUMNS; // Damaged top-rank alien
        // Rounds the motion index to one of 16 directions, since + binds tighter than &. For
        // example, 250 gives 0 and 24 gives 2.
        int group = (motion.getIndex() + 8 & 0xFF) >> 4;
        if (group == 0 && moveGroup == 0) return base + phaseFlag; // Idle waddle
        // Frames per row: base and base + 1 for the waddle, base + 2 to base + 16 for the turned
        // directions. That is 17 frames, matching SPRITE_COLUMNS.
        return base + (group == 0 ? 0 : 1 + group);
    }

    /**
     * Hit this alien: on the last hit remove it from the grid, spawn an explosion,
     * award points and possibly a bonus.
     */
    private void explode(int cellIndex) {
        hits--;
        // Only the top rank can get hits above 1, from spawnWave at waves 5 and 12.
        if (hits > 0) {
            // Partial damage
            SoundManager.play(ARain.SOUND_DAMAGE);
            ParticleSystem.spawnGrid(sprites[spriteIndex], position, 2700, 0, 110, 30, 350);
            return;
        }

        // Full destruction
        ParticleSystem.spawn(sprites[spriteIndex], position, 1800, 0, 80);
        alive = false;
        redraw = true;

        int pix = rank;
        // Shifts into the second half of pointValues while the group's ship is active.
        if (moveGroup != NONE && Ship.isShipActive(moveGroup - 1))
            pix += TYPE_COUNT;

        int points = pointValues[pix];
        aliveCount--;

        boolean unbroken = true;
        int len = 0;

        if (moveGroup != NONE) {
            len = Ship.getGroupSize(moveGroup - 1);
            unbroken = Ship.releaseLink(cellIndex, moveGroup - 1);
        }
        // A zero point value is replaced by a random dropWeights entry, or by a spawnWeights entry
        // when releaseLink reports a broken link in a group whose starting size exceeds 2.
        if (points == 0) {
            points = dropWeights[GameLoop.nextRandom(16)];
            if (!unbroken && len > 2) {
                points = spawnWeights[GameLoop.nextRandom(4)];
            }
            ExplosionPool.spawn(points, position, 2000);
        }
        GameLoop.addScore(points);
        SoundManager.play(ARain.SOUND_EXPLODE);
    }

// --- Collision Detection ---

    private static void checkShipCollisions() {
        if (!player.isActive()) return;

        Point m = player.getPosition();
        Sprite ship = player.getShip();

        for (int i = 0; i < CELL_COUNT; ++i) {
            AlienGrid a = cells[i];
            if (!a.alive || a.moveGroup == NONE) continue;  // Skip non-group aliens
            // Only aliens in a dive group can touch the ship. The break limits this to one
            // collision per tick.
            if (sprites[a.spriteIndex].collides(a.position.x, a.position.y,
                    m.x, m.y, ship)) {
                player.explode();
                a.explode(i);
                break;
            }
        }
    }

    private static void checkPlayerBullets() {
        for (int i = 0; i < CELL_COUNT; ++i) {
            AlienGrid a = cells[i];
            // Every alive alien is tested, so several can be hit in one tick.
            if (a.alive && player.hitTarget(a.position, sprites[a.spriteIndex])) {
                a.explode(i);
            }
        }
    }

    private static void checkEnemyBullets() {
        if (!player.isActive()) return;

        Point m = player.getPosition();
        Sprite ship = player.getShip();
        for(int i=36; i>=0; i-=4) {
            if(bullets[i+3] != NONE && sprites[BULLET_INDEX].collides(bullets[i], bullets[i+1], m.x, m.y, ship)) {
                player.explode();
                bullets[i+3] = NONE;
                break;
            }
        }
    }

    public static int getGridX() { return gridX; }
    public static int getStepX() { return stepX; }

// --- Wave Spawning ---

    /**
     * Set up a new wave of aliens based on the wave number. */
    private static void spawnWave() {
        // Position grid centered horizontally, with margin at top
        int width = 497664;
        // width is 9 column spacings (9 * 55296), the span between the first and last column. This
        // gives gridX = 152576 and rightLimit = 243712.
        gridX = (ARain.MAX_X - width) / 2;
        gridY = 143360;
        leftLimit = 61440;
        rightLimit = ARain.MAX_X - width - leftLimit;
        stepX = 4096;
        cursor.set(0, 0);
        phase = 0;

        int wave = GameLoop.getWave();
        // Waves 0-9 use their own pattern. From wave 10 a random one of patterns 2-9 is used.
        int pi = wave >= 10 ? 2 + GameLoop.nextRandom(8) : wave;
        byte[] pattern = patterns[pi];

        int x=0, y=0;
        int pp = 0;
        int pic = 0;

        // Pattern: alternating skip/fill counts per row, -1 ends a row, -2 ends the pattern
        while(pattern[pp] != -2) {
            // Each row alternates skip and fill counts, starting with a skip, because -1 resets
            // pic. A row must total at most 10 cells and a pattern at most 7 rows, or the index
            // spills into the next row or past the array.
            int p = pattern[pp++];
            if(p == -1) {
                ++y;
                x = 0;
                pic = 0;
                continue;
            }
            if(pic != 0) {
                while(p-- > 0) {
                    int index = y * CELLS_PER_ROW + x++;
                    AlienGrid a = cells[index];
                    a.alive = true;
                    aliveCount++;
                    a.moveGroup = NONE;
                    a.rank = 0;
                    a.motion.setValue(0);
                    a.hits = 1;
                    if(y <= 2) a.rank = 1;
                    // Grid row 0 is the top rank, which gains extra hits at waves 5 and 12.
                    if(y == 0) {
                        a.rank = 2;
                        if(wave >= 5) a.hits = 2;
                        if(wave >= 12) a.hits = 3;
                    }
                    positionCell(index, a.position);
                    // Placed directly at its grid slot, so the first flush pass draws it.
                    a.settled = true;
                    a.redraw = true;
                }
            } else {
                x += p;
            }
            pic ^= 1;
        }

        Ship.resetSpawnDelay();
    }

// --- Drawing ---

    /**
     * Render all alive aliens and their bullets, or erase stale images.
     */
    public static void draw(Graphics g, boolean flush, boolean renderPhase) {
        if (!flush) {
            drawBullets(g);
        }
        if(renderPhase) g.setColor(Color.black);
        Point m = new Point();
        for (int i = 0; i < CELL_COUNT; ++i) {
            AlienGrid a = cells[i];
            if(renderPhase) {
                // Erase pass: clears the last drawn image of any alien that moved off its slot,
                // needs a redraw or died.
                if(a.erasePending && (!a.settled || a.redraw || !a.alive)) {
                    int margin = SPRITE_SIZE / 2;
                    // Erase from last draw position
                    renderer.toCell(a.drawPos.x, a.drawPos.y, m);
                    renderer.fillRegion(g, m.x - margin, m.y - margin, SPRITE_SIZE, SPRITE_SIZE);
                    a.erasePending = false;
                }
                continue;
            }
            if(!a.alive) continue;
            if(flush) {
                // Settled aliens are drawn once and then left until erased. drawPos records where
                // the erase must happen.
                if (!a.settled || a.erasePending || !a.redraw) continue;
                a.erasePending = true;
                a.drawPos.x = a.position.x;
                a.drawPos.y = a.position.y;
                a.redraw = false;
            } else if (a.settled) continue;
            // Moving aliens are redrawn every non-flush pass instead.
            renderer.toCell(a.position.x, a.position.y, m);
            renderer.drawSprite(g, sprites[a.spriteIndex], m.x, m.y);
        }
    }

// --- Group Formation for Attack Patterns ---

    /**
     * Remove aliens from active group and return them to grid positions.
     */
    public static void assignGroup(int len, int[] indices) {
        for (int i = 0; i < len; ++i) {
            AlienGrid a = cells[indices[i]];
            a.moveGroup = NONE;
            // Snaps each alien to its slot, taking the current pass's stepX into account.
            positionCell(indices[i], a.position);
        }
    }

    public static AlienGrid getCell(int index) { return cells[index]; }

    /**
     * Form a movable group of neighbouring aliens for an attack dive.
     */
    public static int formGroup(int[] indices, int shipIndex) {
        int listLen = 0;

        // Random starting column and step
        boolean found = false;
        int col = GameLoop.nextRandom(CELLS_PER_ROW);
        // Steps 1, 9, 3 and 7 are coprime with 10, so the 10 iterations visit every column exactly
        // once.
        int step = columnSteps[GameLoop.nextRandom(4)];
        int seedRow = 0;
        int seedIndex = 0;

        // Find a seed: alive, ungrouped, with no free alien below it in the neighbouring columns
        search:
        for (int j = 0; j < CELLS_PER_ROW; ++j) {
            col += step;
            if (col >= CELLS_PER_ROW) col -= CELLS_PER_ROW;
            for (int row = ROWS - 1; row >= 0; --row) {
                seedIndex = row * CELLS_PER_ROW + col;
                AlienGrid a = cells[seedIndex];
                // The seed is searched for bottom-up. It is rejected while an in-grid alien
                // remains below it in an adjacent column.
                if(!a.alive || a.moveGroup > NONE) continue;
                boolean blocked = false;
                for (int j2 = col - 1; j2 <= col + 1 && !blocked; j2 += 2) {
                    if (j2 < 0 || j2 >= CELLS_PER_ROW) continue;
                    for (int i2 = j2 + (row + 1) * CELLS_PER_ROW; i2 < CELL_COUNT; i2 += CELLS_PER_ROW) {
                        if (cells[i2].alive && cells[i2].moveGroup <= NONE) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked) {
                    seedRow = row;
                    found = true;
                    break search;
                }
            }
        }
        if(!found) return 0;

        // Pick an offset set and gather the group along it
        int off = GameLoop.nextRandom(3) * 12;
        // Reads up to six (column, row) pairs from the chosen set, reusing MOVE_STEPS as the
        // count. Negative rows lie above the seed. indices needs room for six entries.
        for (int i1 = 0; i1 < MOVE_STEPS; ++i1) {
            int j1 = col + neighborOffsets[off];
            int i2 = seedRow + neighborOffsets[off+1];
            if (j1 >= 0 && j1 < CELLS_PER_ROW && i2 >= 0 && i2 < ROWS) {
                int index = j1 + i2 * CELLS_PER_ROW;
                AlienGrid a = cells[index];
                if (a.alive && a.moveGroup <= NONE) {
                    a.moveGroup = shipIndex+1;
                    indices[listLen++] = index;
                    // The seed is always the last member, so pairs after the (0, 0) entry are
                    // never used.
                    if (index == seedIndex) return listLen;  // Reached seed alien, done
                }
            }
            off += 2;
        }

        return listLen;
    }

// --- Alien Bullet Operations ---

    /**
     * Create an alien bullet below the given alien. */
    public static void fire(int index, int cx) {
        int j = findFreeBullet();
        // The bullet is dropped silently when all ten slots are busy.
        if (j < 0) return; // All slots in use
        AlienGrid a = cells[index];

        // Position at alien's muzzle
        bullets[j] = a.position.x;
        // 6 << 12 = 24576 units below the alien, 12 pixels at 2048 per pixel.
        bullets[j+1] = a.position.y + (6 << (16 - 4));

        // Horizontal velocity: half of cx plus random spread
        bullets[j+2] = (cx >> 1) + GameLoop.nextSignedRandom(BULLET_SPREAD);
        // Faster in later waves, capped
        int speed = Math.min(4 * (1800 + 60 * GameLoop.getWave()), 9200);
        // Speed is multiplied by 1.75 unless checksum equals 751.
        if (checksum != 751) speed = speed * 28 / 16;
        // yVel doubles as the in-use flag, so it must stay nonzero. Speed here is at least 7200.
        bullets[j+3] = speed + GameLoop.nextRandom(speed>>2);
    }

    private static int findFreeBullet() {
        // Bullet layout: [x, y, xVel, yVel] repeating
        for (int i = 0; i < 40; i += 4) {
            // A zero yVel marks a free slot.
            if (bullets[i+3] == NONE) return i;
        }
        return -1;  // All slots full
    }

    /**
     * Check collision of a rectangle against all alien bullets.
     */
    public static boolean hitBullet(int x, int y, int w, int h) {
        for (int i = 36; i >= 0; i -= 4) {
            if (bullets[i+3] == NONE) continue;
            // The rectangle is half-open. At most one bullet is removed per call.
            if (bullets[i] < x || bullets[i] >= x + w) continue;
            if (bullets[i+1] < y || bullets[i+1] >= y + h) continue;
            bullets[i+3] = NONE;
            return true;
        }
        return false;
    }

    private static void moveBullets() {
        for (int i = 36; i >= 0; i -= 4) {
            if (bullets[i+3] == NONE) continue;
            int x = bullets[i] + bullets[i+2];
            int y = bullets[i+1] + bullets[i+3];
            // Only the bottom is checked. A bullet is freed before it is stored at or past
            // FIELD_BOTTOM.
            if (y >= FIELD_BOTTOM) {
                bullets[i+3] = NONE;
                continue;
            }
            bullets[i] = x;
            bullets[i+1] = y;
        }
    }

    private static void clearBullets() {
        for(int i=36; i>=0; i-=4) bullets[i+3] = NONE;
    }

    private static void drawBullets(Graphics g) {
        Point m = new Point();
        for (int i = 36; i >= 0; i -= 4) {
            if (bullets[i+3] == NONE) continue;
            renderer.toCell(bullets[i], bullets[i+1], m);
            renderer.drawSprite(g, sprites[BULLET_INDEX], m.x, m.y);
        }
    }
}
