/*
 * Image sprites for the game: a whole image loaded from the applet's code base, blocking until it
 * arrives, or a rectangle of a sheet that resolves to the root image with summed tile offsets. Hit
 * boxes are stored relative to the anchor and scaled by 2048; once there are two or more, slot 0
 * holds their union, which collides tests first. draw clips sheet rectangles to their tile and to
 * the renderer's clip. init must run before any loading constructor or draw, since they use the
 * static applet, tracker and renderer.
 */
import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class Sprite {

    protected static Component canvas;
    protected static Applet applet;
    protected static MediaTracker tracker;
    protected static DirtyRectRenderer screen;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    protected Image image;
    protected boolean tiled;
    private int[] hitBoxes;
    private int boxCount;
    private static final int BOX_STRIDE = 5;
    public int tileX;
    public int tileY;
    protected Sprite parent;

    public static void init(DirtyRectRenderer renderer) {
        screen=renderer;
        applet=renderer.getApplet();
        canvas = applet;
        tracker = new MediaTracker(canvas);
    }

    /**
     * Reads the data as groups of four: left, top, right, bottom.
     */
    public void addBoxes(int[] data) {
        int i = 0;
        while (i < data.length) {
            addBox(data[i], data[i + 1], data[i + 2], data[i + 3]);
            i += 4;
        }

    }

    /**
     * Edges are taken against the offsets. The far edge is inclusive, so a box 0..23 with offsetX
     * 12 spans -12 to 12 before the << 11 scaling.
     */
    public void addBox(int left, int top, int right, int bottom) {
        int cx = left - offsetX;
        int cy = top - offsetY;
        int dx = right - (offsetX - 1);
        int dy = bottom - (offsetY - 1);
        left = cx << 11;
        top = cy << 11;
        right = dx << 11;
        bottom = dy << 11;
        // Holds 5 boxes of 4 ints: the union plus up to four real boxes.
        if (boxCount == 0) {
            hitBoxes = new int[20];
        }
        // On the second box the first moves to slot 1 and slot 0 becomes the union, so a single
        // box stays in slot 0 on its own.
        if (boxCount == 1) {
            int i = 0;
            while (i < 4) {
                hitBoxes[4 + i] = hitBoxes[i];
                i++;
            }
            boxCount = 2;
        }
        int k = boxCount << 2;
        hitBoxes[k] = left;
        hitBoxes[k + 1] = top;
        hitBoxes[k + 2] = right;
        hitBoxes[k + 3] = bottom;
        boxCount++;
        if (boxCount > 1) {
            if (hitBoxes[0] > left) {
                hitBoxes[0] = left;
            }
            if (hitBoxes[2] < right) {
                hitBoxes[2] = right;
            }
            if (hitBoxes[1] > top) {
                hitBoxes[1] = top;
            }
            if (hitBoxes[3] < bottom) {
                hitBoxes[3] = bottom;
            }
        }
    }

    /**
     * x, y place this sprite and ox, oy the other, whose boxes are shifted by the difference. A
     * union slot never counts as a hit by itself: thisUnion and otherUnion are 0 when slot 0 is a
     * union and -1 when it is the only box. Ship against bullet: the union against the bullet
     * misses and returns false at once; otherwise each real ship box is tried, and the first that
     * overlaps the bullet returns true.
     */
    public boolean collides(int x, int y, int ox,int oy,Sprite p) {
        int missed =0;
        int bit=1;
        int thisLen = boxCount << 2;
        int otherLen = p.boxCount << 2;
        int thisUnion = thisLen > 4 ? 0 : -1;
        int otherUnion = otherLen > 4 ? 0 : -1;
        int dx = ox - x;
        int dy = oy - y;
        for (int i = 0; i < thisLen; i += 4) {
            for (int j = 0; j < otherLen; j += 4) {
                if ((missed & bit) == 0) {
                    boolean intersects = hitBoxes[i] < p.hitBoxes[j + 2] + dx && hitBoxes[i + 1] < p.hitBoxes[j + 3] + dy && hitBoxes[i + 2] > p.hitBoxes[j] + dx && hitBoxes[i + 3] > p.hitBoxes[j + 1] + dy;
                    if (!intersects) {
                        // A miss against the other's first slot ends this box's row early, and a
                        // miss of both first slots rules out any hit.
                        if ((i == 0) || (j == 0)) {
                            if ((i == 0) && (j == 0)) {
                                return false;
                            }
                            if (j != 0) {
                                missed |= bit;
                            } else {
                                break;
                            }
                        }
                    } else if (i > thisUnion && j > otherUnion) {
                        return true;
                    }
                }
                bit <<= 1;
            }
        }
        return false;
    }

    // copy all fields from another sprite
    public void copyFrom(Sprite s) {
        this.width  = s.width;
        this.height = s.height;
        this.offsetX = s.offsetX;
        this.offsetY = s.offsetY;
        this.image  = s.image;
        this.tiled  = s.tiled;
        this.tileX  = s.tileX;
        this.tileY  = s.tileY;
        this.parent = s.parent;
    }
    
    // for Shot
    public Sprite() {
    }

    // constructor for simple complete image
    public Sprite(String name, int offx, int offy) {
        // default to GIF format
        String filename = name + ".gif";
        this.image = applet.getImage(
            applet.getCodeBase(), filename);
        tracker.addImage(this.image, 0);
        boolean errFlag = false;
        // Wait for the image to load
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {
            errFlag = true;
        }
        // On a load error width, height and offsets stay 0.
        if (!errFlag) {
            errFlag = errFlag | tracker.isErrorAny();
        }
        Debug.check(!errFlag, 
           "Error loading image " + filename);
        if (errFlag) {
            Debug.log("errFlag TRUE, returning");
            return;
        }
        // Get dimensions of the image
        this.width = this.image.getWidth(canvas);
        this.height = this.image.getHeight(canvas);
        this.offsetX = offx;
        this.offsetY = offy;
    }

    // constructor for simple complete image
    public Sprite(String name) {
        this(name, 0, 0);
    }

    // construct from  rectangular portion of a tiled sprite
    public Sprite(Sprite sheet,
                  int left, int top, int width, int height) {
        this(sheet, left, top, width, height, 0, 0);
    }

    public Sprite(Sprite sheet,
                  int left, int top,
                  int width, int height,
                  int offsetX, int offsetY) {
        // Walks up the parents to the first untiled sprite, adding each tiled parent's tile
        // origin: a rectangle at (1, 1) in a tile at (2, 27) of the sheet gets tileX 3, tileY 28.
        // parent ends as the root image sprite.
        tiled = true;
        parent = sheet;
        while (true) {
            image = parent.image;
            if (!parent.tiled) {
                break;
            }
            left += parent.tileX;
            top += parent.tileY;
            parent = parent.parent;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        tileX = left;
        tileY = top;
    }

    public void draw(Graphics graphics, int destX, int destY) {
        int imgX, imgY;
        // Coordinates are relative to screen.clip; subtracting the offset puts the sprite's anchor
        // at destX, destY.
        imgX = destX + (screen.clip.x - offsetX);
        imgY = destY + (screen.clip.y - offsetY);

        // A whole image is drawn without any clipping of its own.
        if (!tiled) {
            // draw whole image
            graphics.drawImage(image, imgX, imgY, canvas);
            return;
        }

        // determine horizontal intersection range
        int x1 = Math.max(imgX, screen.clip.x);
        // Width of the overlap between the sprite rectangle and the renderer's clip; nothing is
        // drawn when it is empty.
        int xw = Math.min(imgX + width,
                          screen.clip.x + screen.clip.width) - x1;
        if (xw <= 0) {
            return;
        }

        // determine vertical intersection range
        int y1 = Math.max(imgY, screen.clip.y);
        int yh = Math.min(imgY + height,
                          screen.clip.y + screen.clip.height) - y1;
        if (yh <= 0) {
            return;
        }

        // draw clipped image tile
        graphics.setClip(x1, y1, xw, yh);
        // Shifts the whole sheet so the tile lands at imgX, imgY: tileX 28 with imgX 100 draws the
        // sheet at 72, clipped to 100..103 for a 4-pixel-wide tile.
        graphics.drawImage(image, imgX - tileX, imgY - tileY, canvas);
        // restore original clip rectangle
        graphics.setClip(screen.clip.x, screen.clip.y,
                         screen.clip.width, screen.clip.height);
    }
}
