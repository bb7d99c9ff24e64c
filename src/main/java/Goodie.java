import javax.microedition.lcdui.Graphics;

/**
 * A goodie placed in the level (type 5) or dropped by a killed NPC (the other types). State 0 is
 * gone, 1 there, 2 the focused placed goodie. Positions are 8.8, x the middle, y the bottom.
 */
public class Goodie {
    public static final int SIZE = 12;
    // the frame for the focused goodie; frames 0 to 9 are the types
    public static final int FOCUS_FRAME = 10;
    public static final int POP_SPEED = -1024;
    private static final int[] HALF_SIZE = {SIZE >> 1, SIZE >> 1};
    public int state;
    public int order;
    public int type;
    private final int[] position = new int[2];
    private final int[] previous = new int[2];
    private final int[] center = new int[2];
    private int fallSpeed;
    // a drop is moving until it lands, and only then can be collected
    private boolean moving;
    // all goodies share one sprite, loaded again after a level's goodies let it go
    private static Sprite sprite;

    public Goodie() {
        if (sprite == null) {
            sprite = Resources.load("Goodies.kspr");
        }
    }

    public static Goodie create(int type, int state, int order, int x, int y) {
        Goodie goodie = new Goodie();
        goodie.type = type;
        goodie.state = state;
        goodie.order = order;
        goodie.position[0] = x << 8;
        goodie.position[1] = y << 8;
        return goodie;
    }

    public void reset() {
        state = 0;
        type = 0;
        fallSpeed = 0;
        moving = false;
    }

    public void setPosition(int[] position) {
        this.position[0] = position[0];
        this.position[1] = position[1];
    }

    /** Puts a drop in play: it pops up, falls and lands on a floor. */
    public void launch() {
        state = 1;
        fallSpeed = POP_SPEED;
        moving = true;
    }

    public void update(GameLevel level, Actor player) {
        if (state == 0) {
            return;
        }
        if (moving) {
            previous[0] = position[0];
            previous[1] = position[1];
            fallSpeed += Actor.GRAVITY;
            position[1] += fallSpeed;
            // collideFloor lands only on the way down through a floor line
            if (fallSpeed > 0 && level.collideFloor(position, previous, SIZE, 0)) {
                moving = false;
            }
        } else if (player != null) {
            center[0] = position[0] >> 8;
            center[1] = (position[1] >> 8) - (SIZE >> 1);
            if (level.overlaps(center, HALF_SIZE, player.center(player.position()[0]), player.halfSize())) {
                level.collectGoodie(this);
            }
        }
    }

    public void paint(Graphics graphics, GameLevel level) {
        if (state == 0) {
            return;
        }
        sprite.setFrame(state == 2 ? FOCUS_FRAME : type);
        sprite.setPosition((position[0] >> 8) - (SIZE >> 1) - level.cameraPixel[0], (position[1] >> 8) - SIZE - level.cameraPixel[1]);
        sprite.paint(graphics);
    }

    public void release() {
        sprite = null;
    }
}
