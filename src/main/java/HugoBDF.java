import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen, loads the levels once and keeps the key state
 * that GameLevel and the actors read. Key indexes: 0 up, 1 down, 2 left, 3 right, 4 fire, 6 pause.
 */
public class HugoBDF extends MIDlet {
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public int screen;
    public int previousScreen;
    private static HugoBDF midlet;
    static Game game;
    private Thread loop;
    private static SoundManager soundManager = new SoundManager();
    // held keys, and keys pressed since the last tick so that a short tap is not lost
    private static int keysHeld;
    private static int keysTapped;
    // the latest presses of keys 0 to 3, newest last
    private static byte[] cheatInput = new byte[8];
    private static int cheatLength;

    public HugoBDF() {
        midlet = this;
    }

    public static HugoBDF instance() {
        return midlet;
    }

    protected void startApp() {
        if (game == null) {
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels.dat"));
                Game.levelData = new byte[GameLevel.LEVEL_COUNT * GameLevel.levelDataLength];
                in.readFully(Game.levelData);
                in.close();
            } catch (Exception e) {
                throw new RuntimeException(new StringBuffer().append("levels.dat: ").append(e).toString());
            }
            game = new Game();
            game.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(game);
            screenWidth = game.getWidth();
            screenHeight = game.getHeight();
            loop = new Thread(game);
            loop.start();
        }
    }

    protected void pauseApp() {}

    /** Stops the game loop and waits until it has let the level go. */
    protected void destroyApp(boolean unconditional) {
        game.running = false;
        try {
            loop.join();
        } catch (InterruptedException e) {}
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public static SoundManager sound() {
        return soundManager;
    }

    public static Font getFont(int index) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** Maps a key code of the canvas to a key index, or -1. The digit 0 is the pause key. */
    static int keyIndex(Canvas canvas, int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) {
            return 6;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 0;
            case Canvas.DOWN:
                return 1;
            case Canvas.LEFT:
                return 2;
            case Canvas.RIGHT:
                return 3;
            case Canvas.FIRE:
                return 4;
            default:
                return -1;
        }
    }

    static void keyChanged(int key, boolean down) {
        if (key < 0) {
            return;
        }
        if (down) {
            keysHeld |= 1 << key;
            keysTapped |= 1 << key;
            if (key < 4) {
                if (cheatLength == cheatInput.length) {
                    System.arraycopy(cheatInput, 1, cheatInput, 0, cheatLength - 1);
                    cheatLength--;
                }
                cheatInput[cheatLength++] = (byte) key;
            }
        } else {
            keysHeld &= ~(1 << key);
        }
    }

    /** Called by the game loop after each tick: taps that were seen are forgotten. */
    static void clearTaps() {
        keysTapped = 0;
    }

    public static boolean isKeyDown(int key) {
        return ((keysHeld | keysTapped) & 1 << key) != 0;
    }

    public static boolean isCheatEntered(byte[] code) {
        if (cheatLength < code.length) {
            return false;
        }
        for (int n = 0; n < code.length; n++) {
            if (cheatInput[cheatLength - code.length + n] != code[n]) {
                return false;
            }
        }
        return true;
    }

    public static void clearCheatInput() {
        cheatLength = 0;
    }
}
