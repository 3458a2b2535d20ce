/**
 * Container for four integer values.
 */
public class QuadSlots {
    private static final int SLOT_COUNT = 4;
    private int[] slots = new int[SLOT_COUNT];

    public  QuadSlots() {
        for (int j=0; j<SLOT_COUNT; ++j) slots[j] = 0;
    }

    /**
     * Set a single slot.
     */
    public void set(int i, int x) {
        setAndClear(i, x, false);
    }

    /**
     * Set a slot; if clear is true, zero all following slots.
     */
    public void setAndClear(int i, int x, boolean clear) {
        // i must be 0-3 or the array access throws. With clear set, every slot after i becomes 0.
        slots[i] = x;
        if(clear == false) return;
        while(++i < SLOT_COUNT) slots[i] = 0;
    }

    public int get(int i) { return slots[i]; }

    /**
     * Copy this content to another.
     */
    public void copyTo(QuadSlots qd) {
        for (int i=0; i<SLOT_COUNT; ++i) qd.set(i, get(i));
    }

    /**
     * Compare this content to another for equality.
     */
    public boolean matches(QuadSlots qd) {
        return matchesFirst(qd, SLOT_COUNT);
    }

    /**
     * Compare the first n slots for equality.
     */
    public boolean matchesFirst(QuadSlots qd, int n) {
        // n above SLOT_COUNT throws. With n of 0 the method returns true.
        for (int i=0; i<n; ++i) {
            if(get(i) != qd.get(i)) return false;
        }
        return true;
    }
}
