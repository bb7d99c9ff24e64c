/*
 * The loop thread runs one tick every TICK_MS: it updates the level, repaints, waits for that
 * paint to finish and sleeps for what is left of the tick. The statics hold the game state shared
 * with GameLevel (lives, score, diamonds, pause) and the painting flag. tick starts a game on fire
 * while the demo runs, and goes back to the demo when the level's update returns 1. Key events
 * become key indexes in HugoBDF, and each tick's taps are cleared after it. Clearing running ends
 * the loop, which then closes the level on its own thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The running game: the canvas, the game loop and the state shared with GameLevel. The loop opens
 * in the demo; fire starts a game, and when the game ends the demo comes back.
 */
public class Game extends Canvas implements Runnable {
    public static byte[] levelData;
    public static int lives;
    public static int score;
    public static int diamonds;
    public static boolean paused;
    public static boolean finished;
    public static boolean redraw;
    public static boolean loading;
    // GameLevel spins on this from the loop thread while the canvas paints
    public static volatile boolean painting;
    public static final int TICK_MS = 50;
    public static final int START_LIVES = 3;
    public volatile boolean running = true;
    public boolean playing;
    public GameLevel level = new GameLevel();

    public static void setPaused(boolean paused) {
        Game.paused = paused;
    }

    public void run() {
        level.start(true);
        while (running) {
            long tickStart = System.currentTimeMillis();
            tick();
            repaint();
            // serviceRepaints returns only after paint has run, so the next tick never moves
            // actors while they are being drawn.
            serviceRepaints();
            // The tick's own time is subtracted to keep ticks TICK_MS apart; a tick that took 60
            // ms still sleeps 1 ms.
            long wait = TICK_MS - (System.currentTimeMillis() - tickStart);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {}
        }
        level.close();
    }

    void tick() {
        if (!playing && HugoBDF.isKeyDown(4)) {
            // The demo level is closed before the new game's level starts.
            level.close();
            lives = START_LIVES;
            score = 0;
            diamonds = 0;
            finished = false;
            setPaused(false);
            playing = true;
            level.start(false);
        } else {
            if (paused && HugoBDF.isKeyDown(4)) {
                setPaused(false);
            }
            if (level.update(playing) == 1) {
                level.close();
                playing = false;
                setPaused(false);
                level.start(true);
            }
        }
        // Taps are cleared only after the tick, so a key pressed and released between two ticks is
        // still seen by exactly one tick.
        HugoBDF.clearTaps();
    }

    protected void paint(Graphics graphics) {
        painting = true;
        try {
            level.paint(graphics);
        } finally {
            painting = false;
        }
    }

    protected void keyPressed(int keyCode) {
        HugoBDF.keyChanged(HugoBDF.keyIndex(this, keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        HugoBDF.keyChanged(HugoBDF.keyIndex(this, keyCode), false);
    }
}
