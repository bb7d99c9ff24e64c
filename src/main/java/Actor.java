import javax.microedition.lcdui.Graphics;

/**
 * The player (type 1) and the NPCs (type 128 + NPC type). Positions are 8.8 fixed point: x the
 * middle of the body, y the feet. GameLevel decides what a touch does (handleCollision); this
 * class moves the actors on the level's floors and ladders.
 */
public class Actor {
    public static final int NPC = 128;
    public static final int WALK = 1;
    public static final int CLIMB = 2;
    public static final int WHIP = 16;
    public static final int STUNNED = 32;
    public static final int KNOCKED_OUT = 64;
    public static final int DYING = 1024;
    public static final int LEAVING = 2048;
    public static final int HELD = 4096;
    // the resource ids that actors keep in Resources: the player, then up to three NPC sets
    public static final int[] resourceIds = {0, 1, 2, 3};
    // NPC types 0 to 2: sprite file and walking speed (8.8 px per tick)
    public static final String[] NPC_SPRITES = {"NpcRed.kspr", "NpcGreen.kspr", "NpcBlue.kspr"};
    public static final int[] NPC_SPEEDS = {256, 320, 384};
    public static final int ENRAGED_SPEED = 640;
    public static final int PLAYER_SPEED = 512;
    public static final int POWER_UP_SPEED = 768;
    public static final int GRAVITY = 64;
    public static final int MAX_FALL_SPEED = 1536;
    public static final int GOODIES = 2;
    // the whip: how long it lasts, and the box it reaches in front of the player (pixels)
    public static final int WHIP_TICKS = 10;
    public static final int WHIP_REACH = 24;
    public static final int WHIP_HALF_WIDTH = 16;
    public static final int STUN_TICKS = 100;
    public static final int KNOCKOUT_TICKS = 100;
    public boolean alive = true;
    public boolean enraged;
    public boolean hitByWhip;
    public boolean whipHit;
    public int goodieCount;
    // 1 faces left, 2 faces right
    public int direction = 2;
    private final int type;
    private int state = WALK;
    private int stateTime;
    private final int[] position = new int[2];
    private final int[] previous = new int[2];
    private final int[] start = new int[2];
    private int fallSpeed;
    private int pushSpeed;
    private int climbTop;
    private int climbBottom;
    private Sprite sprite;
    // filled anew by each call, so that a tick allocates no arrays
    private final int[] tile = new int[2];
    private final int[] center = new int[2];
    private final int[] halfSize = new int[2];

    private Actor(int type) {
        this.type = type;
    }

    /** x, y in pixels: the left of the start tile and the floor line under it. */
    public static Actor create(int type, int x, int y) {
        Actor actor = new Actor(type);
        actor.start[0] = x + (GameLevel.TILE_W >> 1) << 8;
        actor.start[1] = y << 8;
        actor.reset();
        return actor;
    }

    public boolean hasSharedSprites() {
        return type >= NPC;
    }

    public int spriteSet() {
        return type - NPC;
    }

    public void loadSprites() {
        sprite = Resources.spriteSet(spriteSet(), NPC_SPRITES[spriteSet()]);
    }

    public void init() {
        if (!hasSharedSprites()) {
            sprite = Resources.load(resourceIds[0], "Player.kspr");
        }
        reset();
    }

    public void reset() {
        setPosition(start[0], start[1]);
        setState(WALK);
        alive = true;
        enraged = false;
        whipHit = false;
        hitByWhip = false;
        goodieCount = GOODIES;
        fallSpeed = 0;
        pushSpeed = 0;
        direction = 2;
    }

    public void release() {
        sprite = null;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        stateTime = 0;
    }

    public int getStateTime() {
        return stateTime;
    }

    public int[] position() {
        return position;
    }

    public void setPosition(int x, int y) {
        position[0] = previous[0] = x;
        position[1] = previous[1] = y;
    }

    public void push(int speed) {
        pushSpeed = speed;
    }

    public void getCameraTarget(int[] target) {
        target[0] = position[0];
        target[1] = position[1];
    }

    public void getFocus(int[] target) {
        getCameraTarget(target);
    }

    public void update(GameLevel level, Actor player) {
        previous[0] = position[0];
        previous[1] = position[1];
        stateTime++;
        if (hasSharedSprites()) {
            updateNpc(level, player);
        } else {
            updatePlayer(level);
        }
    }

    private void updatePlayer(GameLevel level) {
        if (state == DYING) {
            return;
        }
        int speed = GameLevel.powerUpActive ? POWER_UP_SPEED : PLAYER_SPEED;
        if (state == WHIP) {
            if (stateTime > WHIP_TICKS) {
                setState(WALK);
            }
        } else if (state == CLIMB) {
            if (HugoBDF.isKeyDown(0)) {
                position[1] -= speed;
            } else if (HugoBDF.isKeyDown(1)) {
                position[1] += speed;
            }
            // either end of the ladder is a floor line
            if (position[1] <= climbTop) {
                position[1] = climbTop;
                setState(WALK);
            } else if (position[1] >= climbBottom) {
                position[1] = climbBottom;
                setState(WALK);
            }
        } else if (onFloor(level)) {
            // on a floor line toTile gives the floor's middle row: an 'H' there is the foot of a
            // ladder up, an 'H' in the floor row below with one under it the top of a ladder down
            level.toTile(position, tile);
            if (HugoBDF.isKeyDown(4)) {
                setState(WHIP);
                whipHit = false;
            } else if (HugoBDF.isKeyDown(0) && level.tileAt(tile[0], tile[1]) == 'H') {
                startClimb(level, tile[0], position[1] - (GameLevel.FLOOR_HEIGHT << 8), position[1]);
            } else if (HugoBDF.isKeyDown(1) && level.tileAt(tile[0], tile[1] + 1) == 'H' && level.tileAt(tile[0], tile[1] + 3) == 'H') {
                startClimb(level, tile[0], position[1], position[1] + (GameLevel.FLOOR_HEIGHT << 8));
            } else if (HugoBDF.isKeyDown(2)) {
                direction = 1;
                position[0] -= speed;
            } else if (HugoBDF.isKeyDown(3)) {
                direction = 2;
                position[0] += speed;
            }
        }
        move(level);
    }

    private void startClimb(GameLevel level, int col, int top, int bottom) {
        setState(CLIMB);
        climbTop = top;
        climbBottom = bottom;
        position[0] = level.tileToPixel(col) + (GameLevel.TILE_W >> 1) << 8;
    }

    private void updateNpc(GameLevel level, Actor player) {
        hitByWhip = false;
        if (state == HELD) {
            return;
        }
        if (state == LEAVING) {
            // comes down from the spawner to the floor under it, then walks on
            position[1] += 256;
            if (level.collideFloor(position, previous, sprite.height, 0)) {
                alive = true;
                goodieCount = GOODIES;
                setState(WALK);
            }
            return;
        }
        if (!alive) {
            return;
        }
        if (state == STUNNED && stateTime > STUN_TICKS || state == KNOCKED_OUT && stateTime > KNOCKOUT_TICKS) {
            setState(WALK);
        }
        if (state == WALK && onFloor(level)) {
            int speed = enraged ? ENRAGED_SPEED : NPC_SPEEDS[spriteSet()];
            if (GameLevel.bonusActive) {
                speed >>= 1;
            }
            int step = direction == 1 ? -speed : speed;
            int front = position[0] + step + (direction == 1 ? -sprite.width << 7 : sprite.width << 7);
            if (level.floorAt(front, position[1]) == -1) {
                direction = 3 - direction;
            } else {
                position[0] += step;
            }
        }
        // a whip hit pushes it away, slowing to a stop
        position[0] += pushSpeed;
        pushSpeed = pushSpeed * 3 / 4;
        int edge = move(level);
        if (edge != 0) {
            direction = 3 - edge;
        }
        if (player != null && touches(level, player)) {
            level.handleCollision(this, player);
        }
    }

    /** Falls where there is no floor, and stays inside the world. Returns clampToBounds' edge. */
    private int move(GameLevel level) {
        if (state != CLIMB && !onFloor(level)) {
            fallSpeed += GRAVITY;
            if (fallSpeed > MAX_FALL_SPEED) {
                fallSpeed = MAX_FALL_SPEED;
            }
            position[1] += fallSpeed;
            // the feet alone land, so an actor that walked off an edge does not catch on it
            if (level.collideFloor(position, previous, sprite.height, 0)) {
                fallSpeed = 0;
            }
        }
        return level.clampToBounds(center(position[0]), halfSize(), position, previous);
    }

    private boolean onFloor(GameLevel level) {
        return level.floorAt(position[0], position[1]) << 8 == position[1];
    }

    /** The middle of the body in pixels, at x (8.8). */
    int[] center(int x) {
        center[0] = x >> 8;
        center[1] = (position[1] >> 8) - (sprite.height >> 1);
        return center;
    }

    int[] halfSize() {
        halfSize[0] = sprite.width >> 1;
        halfSize[1] = sprite.height >> 1;
        return halfSize;
    }

    /** The bodies overlap, or the player's whip, once out, reaches this NPC. */
    private boolean touches(GameLevel level, Actor player) {
        if (level.overlaps(center(position[0]), halfSize(), player.center(player.position[0]), player.halfSize())) {
            return true;
        }
        if (player.state == WHIP && player.stateTime > 5 && !player.whipHit) {
            int reach = (player.direction == 1 ? -WHIP_REACH : WHIP_REACH) << 8;
            int[] whipSize = {WHIP_HALF_WIDTH, player.sprite.height >> 1};
            return level.overlaps(center(position[0]), halfSize(), player.center(player.position[0] + reach), whipSize);
        }
        return false;
    }

    public void paint(Graphics graphics, GameLevel level) {
        if (state == HELD || !alive && state != LEAVING) {
            return;
        }
        // stunned, knocked out and dying actors blink, knocked out ones faster
        if ((state == STUNNED || state == KNOCKED_OUT || state == DYING) && (stateTime & (state == KNOCKED_OUT ? 2 : 4)) != 0) {
            return;
        }
        sprite.setPosition((position[0] >> 8) - (sprite.width >> 1) - level.cameraPixel[0],
                (position[1] >> 8) - sprite.height - level.cameraPixel[1]);
        sprite.paint(graphics);
    }
}
