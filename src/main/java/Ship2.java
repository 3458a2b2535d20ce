/*
 * Player ship that runs only in STATE_PLAY: it reappears when the game is in PHASE_PLAY, costing
 * one spare ship, moves sideways from input and fires into three bullet slots. Positions use the
 * same 2048-per-pixel scale as Sprite hit boxes, and toCell converts them for drawing. Other code
 * calls hitTarget to test and retire bullets against a sprite, and explode to spawn particles and
 * request PHASE_OVER. draw shows bullets, then the body, an animated flame and side sprites.
 */
import java.awt.Graphics;

public class Ship2 {
    
    private DirtyRectRenderer screen;
    private ARain game;
    private boolean active;
    private Point position;
    private int fireCooldown;
    /**
     * Animation phases kept in 0..1023 by the & 0x3ff masks; frame drives the flame, frameCounter
     * the side sprites.
     */
    private int frame;
    private int frameCounter;
    private static final int BULLET_DATA_LEN = 12;
    private static final int SHOT_SPACING = 8;
    private static final int SIDE_CYCLE = 20;
    private Sprite[] sprites;
    private static final int MOVE_SPEED = 9600;
    private static final int MIN_X = 40960;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int SIDE_FRAME_COUNT = 5;
    private final int SPRITE_BULLET = 10;
    private final int SPRITE_COUNT = 11;

    
    public Sprite getSprite() {
        return sprites[0];
    }
    
    public Point getPosition() {
        return position;
    }
    
    /**
     * Sprite slots: 0 is the 24x24 body with four hit boxes, 1 to 4 are flame frames drawn 6
     * pixels below the anchor, 5 to 9 are side frames, and 10 is the bullet from its own image.
     */
    public Ship2(DirtyRectRenderer screen, ARain game) {
        this.screen = screen;
        this.game = game;
        position = new Point();
        bullets  = new int[BULLET_DATA_LEN];
        
        Sprite tile = new Sprite("ship", 0, 0);
        sprites = new Sprite[SPRITE_COUNT];
        sprites[0] = new Sprite(tile, 0, 0, 24, 24, 12, 17);
        sprites[0].addBoxes(HIT_BOXES);
        
        int i;
        for (i = 0; i < 4; i++) {
            sprites[1+i]=
            new Sprite(tile, 2 + i * 8, 27, 9, 6, 4, -6);
        }
        for (i = 0; i < SIDE_FRAME_COUNT; i++) {
            sprites[5+i]=
                new Sprite(tile, 28 + i * 6, 16, 4, 8, 2, 1);
        }
        sprites[SPRITE_BULLET] = new Sprite("bullet", 1, 1);
        sprites[SPRITE_BULLET].addBox(0, 0, 1, 10);
    }
    
    public void explode() {
        // The bursts go 2048 left and right of the ship's point; position.x ends 6144 to the
        // right, which is harmless because reactivation resets it.
        position.x-=2048;
        int i;
        for (i = 0; i < 2; i++) {
            ParticleSystem.spawn(sprites[0], position, (i == 0 ? 300: 200), 0, 40);
            position.x+=4096;
        }
        active=false;
        game.setPendingPhase(ARain.PHASE_OVER);
        SoundManager.play(ARain.SOUND_SHIPEXP);
    }
    
    public boolean isActive() {
        return active;
    }
    
    public Sprite getShip() {
        return sprites[0];
    }
    
    public void deactivate() { 
        active = false; 
    }
    
    public void update() {
        // Nothing moves, including bullets already in flight, unless the game state is STATE_PLAY.
        if (GameLoop.getState() !=
            GameLoop.STATE_PLAY) {
            return;
        }
        if (!active) {
            if (game.isPhase(ARain.PHASE_PLAY)) {
                active = true;
                position.x=401408;
                position.y=847872;
                // Each appearance, including the first one in a game, takes one from the ship
                // count.
                GameLoop.addShips(-1);
                SoundManager.play(ARain.SOUND_NEWSHIP);
            }
        }
        if (active) {
            frame+=21;
            frame&=0x3ff;
            frameCounter+=25;
            frameCounter&=0x3ff;
            position.x+=
                MOVE_SPEED*GameLoop.input.getDeltaX();
            position.x=GameLoop.clamp(position.x, MIN_X, 47616 * 16);
            // Cooldown drops 32 per tick and is set to 146 on firing, so the next shot comes 5
            // ticks later (146 - 5 * 32 = -14).
            fireCooldown-= 32;
            if (fireCooldown <= 0) {
                if (GameLoop.input.
                    consumePressed(0)) {
                    // The cooldown is set before a slot is found, so a press with all slots busy
                    // still waits out the full cooldown.
                    fireCooldown=146;
                    // find free bullet
                    int b=findFreeBullet();
                    if (b >= 0) {
                        bullets[b]=position.x;
                        // Bullets start 20480, 10 pixels, above the ship's point.
                        bullets[b+1]=position.y-20480;
                        bullets[b+2] = 0;
                        bullets[b+3]=
                            -28800;
                        if (AlienGrid.checksum != 751) {
                            bullets[b+3] = -3 * 7200;
                        }
                        SoundManager.play(ARain.SOUND_SHOOT);
                    }
                }
            }
        } else {
            // Drops key presses made while no ship is on screen.
            GameLoop.input.clearPressed();
        }
        moveBullets();
    }
    
    /**
     * Slots are 4 ints (x, y, unused, vertical speed), and a slot with speed 0 is free. Returns
     * base index 0, 4 or 8, or -1 when every slot it checks is busy; if AlienGrid.checksum is not
     * 751, slot 0 is never used.
     */
    private int findFreeBullet() {
        int i=0;
        if (AlienGrid.checksum != 751) {
            i=4;
        }
        for (; i < BULLET_DATA_LEN; i += 4) {
            if (bullets[i+3] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests each live bullet against the target at pos, retiring and reporting only the first that
     * collides.
     */
    public boolean hitTarget(Point pos, Sprite target)
    {
        for (int i = 0; i < BULLET_DATA_LEN; i += 4) {
            if (bullets[i+3] != 0) {
                if (target.collides(pos.x, pos.y, 
                    bullets[i], bullets[i+1], sprites[SPRITE_BULLET])) {
                    bullets[i+3]=0;
                    return true;
                }
            }
        }
        return false;
    }

    private void moveBullets() {
        for (int i = 0; i < BULLET_DATA_LEN; i += 4) {
            if (bullets[i+3] != 0) {
                int dy=bullets[i+1]+bullets[i+3];
                // A bullet is retired once its next y would pass -32768, 16 pixels above zero.
                if (dy < -32768) {
                    bullets[i+3] = 0;
                } else {
                    bullets[i+1]=dy;
                }
            }
        }
    }
    

    private void drawBullets(Graphics g) {
        Point r = new Point();        
        for (int i = 0; i < BULLET_DATA_LEN; i += 4) {
            if (bullets[i+3] != 0) {
                screen.
                    toCell(bullets[i], bullets[i+1], r);
                screen.
                    drawSprite(g, sprites[SPRITE_BULLET], r.x, r.y);
            }
        }
    }
    
    private int[] bullets;
    private static final int SHIP_STAGE = 3;
    private static final int SPEED_LIMIT = 28800;
    private static final int[] HIT_BOXES =
    {
        0,14,4,23,
        19,14,23,23,
        10,0,13,12,
        6,13,17,21
    };
    private final int[] SIDE_OFFSETS=
    {
        -10,9,
    };
    private final byte[] FRAME_SEQUENCE=
    {
        0,1,3,2,0,3,1,2,0,1,3,2,
    };

    
    public void draw(Graphics g) {
        drawBullets(g);
        if (!active) {
            return;
        }
        Point r = new Point();
        screen.toCell(position.x,
                              position.y, r);
        screen.drawSprite(g, sprites[0], r.x, r.y);
        // frame * 12 >> 10 maps 0..1023 onto 0..11, a FRAME_SEQUENCE index; the +1 skips the body
        // slot.
        screen.drawSprite( g, sprites[1+FRAME_SEQUENCE[frame*12>>10]],
                                 r.x, r.y);
        // i ranges over 0..19, so side sprites show only for the first 5 steps of each cycle:
        // frameCounter 200 gives 3, drawing slot 8 at x - 10 and x + 9.
        int i=frameCounter*SIDE_CYCLE>>10;
        if (i < SIDE_FRAME_COUNT) {
            int j =5+i;
            for (i = 0; i < 2; i++) {
                screen.drawSprite(g, sprites[j],
                                         r.x+
                                         SIDE_OFFSETS[i],
                                         r.y);
            }
        }
    }
}
