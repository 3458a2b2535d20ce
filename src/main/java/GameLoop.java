/*
 * Runs the game's fixed-rate loop on its own thread and holds the global game state: a loading,
 * title, play and over state machine, score, high score, spare ships, wave, random numbers and
 * pause flags. init must run before start or onKey, because it creates the key state and the
 * shared lock that later calls use. start launches a thread whose Runnable is the game component,
 * and only when that thread calls onThreadTick does gameLoop run, ticking the state machine and
 * then the game's updateGame. Slot 0 of the lock is a frame handshake: the loop sets it to 1 after
 * ticking, hasNewFrame reports it, and unlock clears it so the next batch of ticks may run.
 */
import java.applet.Applet;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Random;

public class GameLoop {
    
    public static final boolean DEBUG = false;

    public static boolean muted;
    private static boolean soundOn;
    /**
     * Set by the period key and consumed by gameLoop to run exactly one tick while the frame-step
     * pause is on.
     */
    private static boolean fireHeld;
    /**
     * Frame-step pause, toggled by the period and comma keys; it is separate from pauseRequest and
     * also blocks the P key.
     */
    private static boolean paused;
    /**
     * Pause from the P key; while set, gameLoop still runs its loop and repaints but performs no
     * ticks.
     */
    private static boolean pauseRequest;
    /**
     * Set to PAUSE_DELAY on unpausing and counted down once per performed tick, so P cannot pause
     * again until 8 ticks have run.
     */
    private static int pauseTimer;
    private static int PAUSE_DELAY=0x08;

    public static Random random;

    public static KeyState input;

    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Result lies in 0..j-1 for positive j, unlike %: mod(-3, 8) gives -3 % 8 = -3, then adds 8 to
     * return 5.
     */
    public static int mod(int i, int j) {
        int k = i % j;
        if (k < 0)
            k += j;
        return k;
    }

    
    /**
     * Checkpoint list read by nextStop: non-negative entries are checkpoints in order, and a
     * negative entry -s repeats every s points after the previous entry. resetSequence(i) gives
     * {i, 0}, a single checkpoint at i, after which nextStop returns 0.
     */
    private static int[] sequence;

    public static void resetSequence(int i) {
        sequence = new int[2];
        sequence[0] = i;
        sequence[1] = 0;
    }

    public static void setSequence(int[] array) {
        sequence = array;
    }
    

    // returns a non-negative random number, below n when n is positive
    public static int nextRandom(int n) {
        int r = random.nextInt() & Integer.MAX_VALUE; // strip sign bit
        // With n zero or negative the value is not reduced and can be anything in
        // 0..Integer.MAX_VALUE.
        if (n > 0) {
            r %= n;
        }
        return r;
    }

    public static int nextSignedRandom(int n) {
        // Centres the range on zero: n = 6 gives 0..5 minus 3, so -3..2; n = 5 gives 0..4 minus 2,
        // so -2..2.
        return nextRandom(n) - (n >> 1);
    }

    public static final int STATE_LOADING = 0;
        public static final int STATE_TITLE = 1;
        public static final int STATE_PLAY = 2;
        public static final int STATE_OVER = 3;
    /**
     * state holds the current state id, and stateTicks counts ticks since the last setState.
     */
    private static int stateTicks;
    private static int state;

    public static boolean isReady() {
        // True only before the first tick in STATE_PLAY, while the tick count is still 0.
        return (state == STATE_PLAY && stateTicks == 0);
    }

    public static boolean isPaused() {
        // Reports only the P-key pause, not the frame-step pause.
        return pauseRequest;
    }

    private static long startTime;

    public static long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public static void setState(int target) {
        state = target;
        stateTicks = 0;
        switch (state) {
            case STATE_PLAY:
                // Entering STATE_PLAY restarts the ships, wave and score, but highScore is kept.
                resetState();
                break;
        }
    }

    /**
     * Advances stateTicks before the state checks, so a state entered through setState sees 1 on
     * its first full tick. Presses of key 1 are passed to consumePressed before the tick-64 check,
     * so in STATE_OVER a press before tick 64 starts nothing.
     */
    private void tick() {
        stateTicks++;
        switch (state) {
            case STATE_LOADING:
                if (SoundManager.isLoaded()) {
                    setState(STATE_TITLE);
                }
                break;
            case STATE_OVER:
                // STATE_OVER returns to STATE_TITLE after 160 ticks; key 1 can cut it short only
                // from tick 64 on.
                if (stateTicks >= 160) {
                    setState(STATE_TITLE);
                }
                break;
        }
        if ((state == STATE_TITLE || state == STATE_OVER) && 
            input.consumePressed(1)) {
            if (state!=STATE_OVER || stateTicks>=64) {
                input.clearPressed();
                setState(STATE_PLAY);
            }
        }
    }

    public static int getState() {
        return state;
    }

    public static int getStateTicks() {
        return stateTicks;
    }

    
    private static int wave;
    
    public static int getWave() {
        return wave;
    }

    public static void addWave(int count) {
        wave+=count;
    }
    
    public static void setWave(int number) {
        wave=number;
    }
    

    // ------- Ships and score

    // set to 3 when play begins
    private static int ships;

    public static int getShips() {
        return ships;
    }
    public static void setShips(int count) {
        ships=count;
    }
    public static void addShips(int count) {
        ships+=count;
    }

    // the score of the current game
    private static int score;
    // the highest score reached
    private static int highScore;

    private static void resetState() {
        ships = 3;
        wave = 0;
        score = 0;
    }

    /**
     * Points are added only during play and only when positive. Adding stops at each checkpoint so
     * every one crossed gives a ship; with sequence {10000, -20000}, score 9000 and 25000 points,
     * the steps go to 10000 (ship), 30000 (ship) and then 34000.
     */
    public static void addScore(int points) {
        if (state != STATE_PLAY) {
            return;
        }
        while (points > 0) {

            // advance no further than the next checkpoint in one step
            int waypoint = nextStop(score);
            // Stops at each checkpoint so that every one passed advances ships exactly once,
            // even for a large number of points.
            int slice = points;
            // A waypoint of 0 means no further checkpoint, so all remaining points go in one step.
            if (waypoint != 0) {
                slice = Math.min(waypoint - score, points);
            }
            setScore(score + slice);
            points -= slice;
            if (score == waypoint) {
                ships++;
            }
        }
    }

    public static int getScore() {
        return score;
    }
    
    /**
     * Index 0 gives the current score and any other index the high score.
     */
    public static int getMax(int idx) {
        if (idx==0) {
            return score;
        }
        return highScore;
    }
    
    public static void setHighScore(int max)
    {
        highScore=max;
    }
    
    public static int getHighScore() {
        return highScore;
    }

    public static void setScore(int points) {
        score = points;
        // setScore only ever raises highScore.
        if (score > highScore) {
            highScore = score;
        }
    }

    /**
     * Returns the first checkpoint above currentScore, or 0 when there is none. With {10000,
     * -20000}: score 5000 gives 10000; score 30000 passes 10000, then reaches -20000 and gives
     * ((30000 - 10000) / 20000 + 1) * 20000 + 10000 = 50000.
     */
    public static int nextStop(int currentScore) {
        int next = 0;
        if (sequence == null) {
            return 0;
        }
        int previous = 0;
        for (int i = 0; i < sequence.length; i++) {
            int s = sequence[i];
            if (s < 0) {
                s = -s;
                next = ((currentScore - previous) / s + 1) * s + previous;
                break;
            }
            previous = s;
            if (previous > currentScore) {
                next = previous;
                break;
            }
        }
        return next;
    }

    private Thread thread;
    private boolean stopped;
    private Updatable applet;
    private Component canvas;
    /**
     * Shared between the loop thread and unlock callers; every read and write of slot 0 in the
     * loop and in unlock happens while synchronized on this object.
     */
    private static QuadSlots lock;

    /**
     * The game object is cast both to Component and to Applet, so it must be both, or a
     * ClassCastException is thrown here.
     */
    public GameLoop(Updatable game) {
        applet = game;
        canvas=(Component)applet;
        Debug.init( (Applet)game );
        startTime = System.currentTimeMillis();
    }

    public void init() {
        // A fixed seed makes nextRandom give the same sequence on each run unless seedRandom is
        // called again.
        seedRandom(1999);
        input = new KeyState();
        lock = new QuadSlots();
    }

    public static void seedRandom(int seed) {
        random = new Random(seed);
    }

    public void dispose() {
        // Synchronizing on a null lock throws NullPointerException, so unlock and the loop must
        // not run after this.
        lock = null;
    }

    public void start() {
        canvas.requestFocus();
        // Initialize state machine; a new start begins unpaused
        pauseRequest = false;
        setState(STATE_LOADING);
        // setState zeroed the counter; -1 makes the first loading tick raise it to 0.
        stateTicks = -1;
        // start thread and loop forever
        thread=new Thread((Runnable)canvas);
        stopped=false;
        thread.start();
    }

    public void stop() {
        // gameLoop checks the flag once per iteration, so the thread ends within about one 31 ms
        // period; stop returns only after it has ended.
        stopped=true;
        // wait for thread to stop
        while (thread.isAlive()) {
        }
        thread = null;
    }

    // Handle onKey() pressses here
    public void onKey(KeyEvent e, boolean pressed) {
        if (pressed) {
            int key = e.getKeyCode();
            if (key==KeyEvent.VK_P) {
                if (state==STATE_PLAY && !paused) {
                    if (!pauseRequest) {
                        if (pauseTimer==0) {
                            pauseRequest=true;
                            SoundManager.setMuted(true);
                        }
                    } else {
                        pauseTimer=PAUSE_DELAY;
                        pauseRequest=false;
                        SoundManager.setMuted(false);
                    }
                }
            }
            if (key==KeyEvent.VK_S) {
                SoundManager.advanceTick();
            }
            if (soundOn) {
                if (key==KeyEvent.VK_PERIOD) {
                    if (!paused) {
                        paused=true;
                        SoundManager.setMuted(true);
                    }
                    fireHeld=true;
                }
                if (key==KeyEvent.VK_COMMA && paused) {
                        paused=false;
                        SoundManager.setMuted(false);
                }
                if (key==KeyEvent.VK_L) {
                    muted=true;
                }
            }
        }
        input.updateKey(e, pressed);
    }

    public void unlock() {
        synchronized (lock) {
            lock.set(0, 0);
        }
    }

    private int tickCount;
    public void onThreadTick() {
        // Only the thread created by start may enter the loop; a call from any other thread
        // returns at once.
        if (Thread.currentThread()!=thread) {
            return;
        }
        gameLoop();
    }

    /**
     * Aims at one iteration every 31 ms. tickCount counts iterations since the last tick batch and
     * is capped at 2, so if unlock is late for several iterations the loop catches up with two
     * ticks, not more. Example: three iterations with slot 0 still 1 leave tickCount at 3; the
     * next ready iteration trims it to 2 and runs two ticks.
     */
    private void gameLoop() {
        while(!stopped) {
            long start = elapsedMillis();
            boolean ready;
            long sleep = 31L;
            synchronized (lock) {
                ready = lock.get(0) == 0;
                tickCount ++;
                if (ready) {
                    // while paused, run a single tick only when a step was requested
                    if (paused) {
                        if (!fireHeld) {
                            ready = false;
                        } else {
                            fireHeld=false;
                            // Forces exactly one tick for this step, discarding any backlog.
                            tickCount=1;
                        }
                    }
                    if (ready) {
                        // max 2 ticks maximum (for frame pacing)
                        if (tickCount > 2) {
                            tickCount=2;
                        }
                        while (tickCount>0) {
                            tickCount--;
                            if (!pauseRequest) {
                                if (pauseTimer>0)  {
                                    pauseTimer--;
                                }
                                tick();
                                applet.updateGame();
                            }
                        }
                        // Marks the frame as ticked even when pauseRequest skipped every tick, so
                        // the handshake continues while paused.
                        lock.set( 0, 1 );
                    }
                }
            }
            if (ready) {
                canvas.repaint();
            }
            // Subtracts the time spent: if the iteration took 40 ms, sleep becomes -9 and the loop
            // continues without sleeping.
            sleep+=start - elapsedMillis();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static boolean hasNewFrame() {
        // True from the end of a tick batch until unlock clears slot 0.
        if (lock.get(0) == 0) {
            return false;
        }
        return true;
    }

}
