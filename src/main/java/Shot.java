/*
 * Keeps a fixed pool of 120 debris pieces, reused in turn so that new pieces overwrite the oldest.
 * spawn cuts a source sprite into 6x5 pieces, each starting where it sat on the source and moving
 * outward with random jitter; updateAll ages and moves them and shrinks each through four frames,
 * and drawAll draws those still alive. init must run before the other static methods, since it
 * creates the pool and keeps the renderer.
 */
import java.awt.Graphics;

public class Shot {
    
    private static final int POOL_SIZE = 120;
    private static final int SHOT_SLOTS = 4;
    private static DirtyRectRenderer renderer;
    private static Shot[] pool;
    private static int poolIndex;
    private static final int PIECE_WIDTH = 6;
    private static final int PIECE_HEIGHT = 5;
    private Sprite sprite;
    private int spriteX;
    private int spriteY;
    private int frameIndex;
    private int life;
    private Point worldPos;
    private Point velocity;
    private int decayRate;
    private int damage;
    private static final int ROW_SPACING = 320;
    private static final int SCREEN_HALF = 6000;
    
    public static void init(DirtyRectRenderer glevel) {
        renderer = glevel;
        int i;
        poolIndex = 0;
        pool = new Shot[POOL_SIZE];
        for (i = 0; i < pool.length; i++) {
            pool[i]=new Shot();
        }
    }

    
    /**
     * Rows are 5 pixels apart and each row begins at the column SHOTS_PER_ROW[++shotCount & 3],
     * staggering the pieces: a 24x24 sprite gives rows 0, 5, 10 and 15 starting at columns 2, 0, 2
     * and 4. Velocity grows by 320 per pixel from the centre, plus jitter of -2999 to 3000; for sx
     * = 2 and centre 12 that is -3200 plus jitter.
     */
    public static void spawn(Sprite source, Point position,
                             int decayBase, int damage) {
        int col = (source.width >> 1);
        int row = (source.height >> 1);
        int sx;
        int sy;
        int shotCount = 0;
        for (sy = 0; sy <= source.height-PIECE_HEIGHT; sy += PIECE_HEIGHT) {
            int[] SHOTS_PER_ROW =
                {4, 2, 0, 2 };
            sx = SHOTS_PER_ROW[++shotCount&3];
            for (; sx <= source.width - PIECE_WIDTH; sx += PIECE_WIDTH) {
                Shot s=pool[poolIndex++];
                if (poolIndex==POOL_SIZE) {
                    poolIndex=0;
                }
                s.sprite.copyFrom(source);
                s.spriteX=sx+source.tileX;
                s.spriteY=sy+source.tileY;
                s.frameIndex=-1;
                s.life=1024;
                // Decay lies in decayBase..2 * decayBase - 1 for positive decayBase; with 300 a
                // piece's 1024 life lasts 2 to 4 ticks.
                s.decayRate=decayBase+
                    GameLoop.nextRandom(decayBase);
                s.damage=damage;
                s.worldPos.x=position.x+((sx - source.offsetX) << 11);
                s.worldPos.y=position.y+((sy - source.offsetY) << 11);
                s.velocity.x=(sx-col)*ROW_SPACING-
                    GameLoop.nextRandom(SCREEN_HALF) + SCREEN_HALF/2;
                s.velocity.y=(sy-row)*ROW_SPACING-
                    GameLoop.nextRandom(SCREEN_HALF) + SCREEN_HALF/2;
            }
        }
    }

    // frames
    private final int[] FRAMES={
        // width,height,tile x offset,tile y offset
        6,5,0,0,
        4,3,1,1,
        2,2,2,1,
        2,1,2,2
    };

    public Shot() {
        worldPos=new Point();
        velocity=new Point();
        life = 0;
        sprite=new Sprite();
    }
    
    public static void updateAll() {
        int i;
        for (i = 0; i < pool.length; i++) {
            pool[i].update();
        }

    }

    /**
     * Life at or below 0 is pinned to 0, which marks the piece as free for drawAll. Below 800
     * life, damage is added to vertical speed every tick.
     */
    private void update() {
        life-=decayRate;
        if (life<=0) {
            life=0;
            return;
        }
        if (life < 800) {
            velocity.y+=damage;
        }
        velocity.addTo(worldPos);
        // life >> 8 picks the frame, capped at 3: life 1024 gives frame 3, which reads FRAMES from
        // index 0, the full 6x5 piece; lower life reads later, smaller entries.
        int i = Math.min(3,life>>8);
        if (i!=frameIndex) {
            frameIndex=i;
            i=(3-frameIndex)*4;
            sprite.width=FRAMES[i];
            sprite.height=FRAMES[i+1];
            sprite.tileX=spriteX+FRAMES[i+2];
            sprite.tileY=spriteY+FRAMES[i+3];
            sprite.offsetX = 0;
            sprite.offsetY = 0;
        }

    }

    /**
     * Only pieces with non-zero life are drawn.
     */
    public static void drawAll(Graphics g) {
        int i;
        Point r = new Point();
        for (i = 0; i < pool.length; i++) {
            if (pool[i].life!=0) {
                renderer.toCell(
                    pool[i].worldPos.x,
                    pool[i].worldPos.y, r);
                renderer.drawSprite(g, pool[i].sprite, r.x, r.y);
            }
        }
    }
}
