import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator once, with no display, and stops its game loop, so that
 * each test drives a level of its own tick by tick. Level 1 is the level a new game opens with.
 */
public abstract class Play {
    static boolean started;
    GameLevel level = new GameLevel();

    @BeforeClass
    public static void startEmulator() {
        if (!started) {
            Headless.main(new String[]{"--appclassloader", "system", "HugoBDF"});
            HugoBDF.instance().destroyApp(true);
            started = true;
        }
    }

    @Before
    public void newGame() {
        Game.lives = Game.START_LIVES;
        Game.score = 0;
        Game.diamonds = 0;
        Game.setPaused(false);
        level.start(false);
        // play begins once the camera has reached the player
        for (int n = 0; n < 200 && level.waitingForCamera; n++) {
            tick(1);
        }
    }

    @After
    public void endGame() {
        for (int key = 0; key < 7; key++) {
            HugoBDF.keyChanged(key, false);
        }
        HugoBDF.clearTaps();
        level.close();
    }

    /** Keeps every NPC in a spawner, out of the way. */
    void holdNpcs() {
        for (int n = 0; n < level.npcs.length; n++) {
            level.npcs[n].setState(Actor.HELD);
        }
    }

    void tick(int ticks) {
        for (int n = 0; n < ticks; n++) {
            level.update(true);
            HugoBDF.clearTaps();
        }
    }

    void tap(int key) {
        HugoBDF.keyChanged(key, true);
        HugoBDF.keyChanged(key, false);
    }

    /** The first column at or after col where the tile in row is c. */
    int find(char c, int row, int col) {
        while (level.tileAt(col, row) != c) {
            col++;
        }
        return col;
    }

    static int fixed(int pixels) {
        return pixels << 8;
    }
}
