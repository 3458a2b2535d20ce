/**
 * Mutable integer 2D vector used for positions and velocities, with set, copy, swap and add
 * helpers; length and limit work on its Euclidean length, limit rescaling both parts by a ratio
 * scaled by 2048.
 */
public class Point {
    
    public int x;
    public int y;
    
    public Point() {
    }
    
    public Point(int i, int j) {
        this.set(i, j);
    }
    
    public void set(int i, int j) {
        this.x = i;
        this.y = j;
    }
    
    public Point(Point record) {
        record.copyTo(this);
    }
    
    public void swap() {
        int tmp = this.x;
        this.x = this.y;
        this.y = tmp;
    }
    
    public void swapWith(Point record) {
        int t = record.x;
        record.x = this.x;
        this.x = t;
        
        t = record.y;
        record.y = this.y;
        this.y = t;
    }

    public void copyTo(Point record) {
        record.set(this.x, this.y);
    }
    
    public void addTo(Point record) {
        record.x += this.x;
        record.y += this.y;
    }
    
    public void reset() {
        this.set(0, 0);
    }
    
    public int length() {
        return hypot(this.x, this.y);
    }
    
    // return sqrt(x*x + y*y)
    public static int hypot(int i, int j) {
        // Squaring as doubles keeps large coordinates from overflowing int; the cast then
        // truncates the root toward zero.
        return (int) Math.sqrt((double) i * i + (double) j * j);
    }
    
    // Ensure vector length <= len
    public void limit(int len) {
        int l = this.length();
        if (l > len) {
            // Ratio scaled by 2048: for (300, 400) and len 250, l is 500, the ratio is 1024, and
            // the vector becomes (150, 200).
            l = (len << 11) / l;
            this.set((this.x * l) >> 11, (this.y * l) >> 11);
        }
    }
}
