/*
 * Runs one level of a tile-based platform game on a Java ME Graphics canvas. It parses a 36 by 21
 * character map from Game.levelData into packed int arrays of platforms, ladders, ornaments and
 * spawners, builds the player, NPC and goodie objects, and then advances and draws them every
 * tick. A caller uses start once, then alternates update and paint, and finally calls close;
 * update returns 1 when the game ends and 2 otherwise. Actor and camera positions are fixed point
 * with 8 fractional bits, while the packed map entries and most tile helpers work in whole pixels.
 * Loading and release wait on Game.painting and toggle ready, which paint checks before drawing
 * anything.
 */
import javax.microedition.lcdui.Graphics;

public class GameLevel {
    /**
     * Static, so these flags belong to the class rather than one level. collectGoodie sets them
     * for goodie types 1 and 9, but only when a player exists. start and restartLevel clear them.
     * While a flag is set, handleCollision will not drop another goodie of the matching type.
     */
    public static boolean powerUpActive;
    public static boolean bonusActive;
    public final int spacing;
    public final int topMargin;
    public final int lifeOffsetX;
    public final int rowHeight;
    /**
     * Scale between the stored time limit and timeLeft: a limit byte of 90 becomes 90000. The
     * clock subtracts System.currentTimeMillis() >> 1, so each unit is two real milliseconds. A
     * displayed second therefore lasts about two real seconds.
     */
    public final int msPerSecond;
    public final int dropSpeed;
    public final int climbSpeed;
    public final int labelX;
    public final int timerX;
    public final int speedX;
    public final int coinX;
    public final int livesX;
    public final int iconY;
    public final int hudY;
    /**
     * Key sequences that HugoBDF.isCheatEntered compares against while the game is paused. Each
     * match applies one effect in update and then clears the cheat input.
     */
    public byte[] cheatLives;
    public byte[] cheatTime;
    public byte[] cheatSkipLevel;
    public byte[] cheatScore;
    /**
     * Set by the skip cheat. The next update with input enabled releases this level and loads the
     * following one.
     */
    public boolean nextLevelRequested;
    public boolean inputEnabled;
    /**
     * True after a non-demo load. While it is set, update skips all gameplay until the camera,
     * which restarts at 0,0, comes within half a view of its target.
     */
    public boolean waitingForCamera;
    public boolean demoMode;
    public boolean ready;
    /**
     * Demo camera rotation: the timer counts down from focusDuration, and demoFocusIndex picks the
     * NPC that updateCamera follows.
     */
    public int demoFocusTimer;
    /**
     * Ticks left after the player enters deadState before a life is taken. loadLevel and
     * restartLevel set it back to deathDelayTicks.
     */
    public int deathDelay;
    public int demoFocusIndex;
    public final int focusDuration;
    public final int deathDelayTicks;
    public final int npcTypeCount;
    /**
     * State value that marks the player as dead. handleCollision sets it on contact with an NPC,
     * and update watches for it.
     */
    public final int deadState;
    /**
     * The map is 36 columns by 21 rows, 756 bytes stored row after row. Rows come in groups of
     * three per floor with the floor row last, so a level has 7 floors.
     */
    public static final int COLS = 36;
    public static final int ROWS = 21;
    /**
     * Tiles are 12 pixels wide, so the world is 36 * 12 = 432 pixels wide. Seven floors of 60
     * pixels give a height of 420. These are the limits used by the camera and collideFloor.
     */
    public static final int TILE_W = 12;
    public static final int TILE_H = 12;
    public static final int FLOOR_HEIGHT = 60;
    /**
     * Pixel offset of each of the three rows inside a floor. The last one, 48, is the top edge of
     * that floor's platforms and ladders.
     */
    public static final int[] ROW_OFFSETS = {0, 24, 48};
    public int frameCount;
    public int timeBonusTick;
    public int diamondAnimTick;
    public int diamondBlinkDelay;
    /**
     * Remaining time in units of the halved millisecond clock. timeLimit holds the raw seconds
     * byte from the level data.
     */
    public long timeLeft;
    public long timeLimit;
    public long lastTime;
    public boolean resetClock;
    public boolean timerRunning;
    public long elapsed;
    public boolean bonusDropAllowed;
    public boolean powerUpDropAllowed;
    public boolean extraLifeDropAllowed;
    public static final int LEVEL_COUNT = 20;
    /**
     * Each level takes 761 bytes in Game.levelData: 756 tile bytes followed by a five-byte
     * trailer. loadLevel reads the first three trailer bytes as NPC types and the last one as the
     * time limit.
     */
    public static final int levelDataLength = 761;
    public int levelIndex;
    public int levelOffset;
    public int[] playerStart;
    /**
     * Camera limits in fixed point. Acceleration is capped at 1024, which is 4 pixels per tick,
     * and speed at 2304, which is 9 pixels per tick. CAMERA_GAIN 64 out of 256 turns a quarter of
     * the distance to the target into acceleration.
     */
    public static final int CAMERA_ACCEL_LIMIT = 1024;
    public static final int CAMERA_SPEED_LIMIT = 2304;
    public static final int CAMERA_RANGE = 1280;
    public static final int CAMERA_GAIN = 64;
    public boolean cameraActive;
    /**
     * cameraPos, cameraTarget and cameraVelocity are fixed point with 8 fractional bits.
     * cameraPixel is cameraPos shifted down to whole pixels after each camera update.
     */
    public int[] cameraPixel;
    public int[] cameraPos;
    public int[] cameraTarget;
    public int[] cameraVelocity;
    /**
     * Packed map entries: bits 0 to 11 hold the x pixel, bits 12 to 23 the y pixel, and the top
     * byte a kind or a sprite index. paint and updateSpawners unpack them with & 0xfff and >> 12 &
     * 0xfff.
     */
    public int[] platforms;
    public int[] ladders;
    public int[] ornaments;
    public int[] spawners;
    /**
     * One timer per spawner, 0 while idle; updateSpawners drives its phases. spawnerActors holds
     * the NPC a spawner is releasing, or null when the spawner is free.
     */
    public int[] spawnerTimers;
    public Actor[] spawnerActors;
    public Sprite platformSprite;
    public Sprite ladderSprite;
    public Sprite ladderHalfSprite;
    public Sprite[] ornamentSprites;
    public Sprite backgroundSprite;
    public Sprite trappedSprite;
    public Sprite freeSprite;
    public Sprite danceSprite;
    public Sprite spawnerBlinkSprite;
    public Sprite spawnerOpenSprite;
    /**
     * One repeated platform sprite per distinct platform length, indexed by the top byte of each
     * platforms entry.
     */
    public Sprite[] platformSprites;
    public Sprite whipSprite;
    public Sprite livesIcon;
    public Sprite timeIcon;
    public Sprite diamondIcon;
    public Actor player;
    public Actor[] npcs;
    public Goodie[] goodies;
    /**
     * Fixed pool of 8 goodies reused for NPC drops. A state of 0 marks a free slot.
     */
    public Goodie[] drops;
    /**
     * Pixel position of the K tile, standing on the floor that floorBelow finds. paint picks one
     * of three sprites from kikuState (0 trapped, 1 freed, 2 dancing). updateCamera aims at this
     * point once the level is complete.
     */
    public int[] kikuPos;
    public int kikuAnimTick;
    public boolean levelComplete;
    public int kikuState;
    public boolean levelFinished;
    public boolean whipVisible;
    public int[] whipPos;
    public int whipFrame;
    public int[] npcTypes;

    /**
     * Resets the level counter and both power flags, then sizes the view. The demo uses the whole
     * screen and picks level Math.abs(random % 20), which ranges from 0 to 19. Play keeps 30
     * pixels at the bottom for the HUD and starts at level 0.
     */
    public void start(boolean demoMode) {
        levelIndex = 0;
        powerUpActive = false;
        bonusActive = false;
        this.demoMode = demoMode;
        if (demoMode) {
            Sprite.viewWidth = HugoBDF.screenWidth;
            Sprite.viewHeight = HugoBDF.screenHeight;
            demoFocusIndex = 0;
            demoFocusTimer = focusDuration;
            loadLevel(Math.abs(HugoBDF.random.nextInt() % LEVEL_COUNT));
        } else {
            Sprite.viewWidth = HugoBDF.screenWidth;
            Sprite.viewHeight = HugoBDF.screenHeight - 30;
            loadLevel(levelIndex);
        }
        Game.redraw = true;
    }

    public void close() {
        release();
    }

    /**
     * Returns false without changing level state when index is 20 or more; update turns that into
     * Game.finished. Otherwise it counts map items, allocates exact-size arrays and fills them in
     * a second pass. It then loads sprites, builds one platform sprite per distinct length in two
     * more passes, and sets ready.
     */
    private boolean loadLevel(int index) {
        nextLevelRequested = false;
        if (index < LEVEL_COUNT) {
            // Shows screen 3 during the load and keeps the current screen in previousScreen.
            HugoBDF.instance().previousScreen = HugoBDF.instance().screen;
            HugoBDF.instance().setScreen(3);
            Game.loading = false;
            levelOffset = index * levelDataLength;
            diamondBlinkDelay = 40;
            diamondAnimTick = 0;
            timeBonusTick = 0;
            levelComplete = false;
            levelFinished = false;
            kikuAnimTick = 0;
            kikuState = 0;
            bonusDropAllowed = true;
            powerUpDropAllowed = true;
            extraLifeDropAllowed = true;
            if (demoMode) {
                waitingForCamera = false;
            } else {
                // In play the camera must first reach the player before gameplay runs. The demo
                // starts at once.
                waitingForCamera = true;
            }
            whipVisible = false;
            deathDelay = deathDelayTicks;
            // wait until the current frame has been drawn
            while (Game.painting) {}
            // The camera restarts at the top left with no speed, so in play it visibly travels to
            // the player while waitingForCamera holds.
            cameraPos[0] = 0;
            cameraPos[1] = 0;
            cameraPixel[0] = 0;
            cameraPixel[1] = 0;
            cameraVelocity[0] = 0;
            cameraVelocity[1] = 0;
            // the last bytes of a level hold the three NPC types and the time limit
            for (int n = 0; n < npcTypeCount; n++) {
                // For index 2 the level offset is 1522, so the NPC types come from bytes 2278 to
                // 2280 and the time limit from byte 2282.
                npcTypes[n] = Game.levelData[levelOffset + levelDataLength - 5 + n];
            }
            timeLimit = Game.levelData[levelOffset + levelDataLength - 1];
            timeLeft = timeLimit * msPerSecond;
            resetClock = true;
            timerRunning = true;
            // First pass: counts only, so the arrays below can be allocated at their exact size.
            int platformCount = 0;
            int ladderCount = 0;
            int ornamentCount = 0;
            int npcCount = 0;
            int goodieCount = 0;
            int spawnerCount = 0;
            int inPlatform = 0;
            int platformLength = 0;
            for (int row = 0; row < ROWS; row++) {
                // A run is only tracked within one floor row, so every row starts outside a
                // platform.
                if (inPlatform != 0) {
                    inPlatform = 0;
                }
                for (int col = 0; col < COLS; col++) {
                    char c = tile(col, row);
                    char next = ' ';
                    if (col < COLS - 1) {
                        next = tile(col + 1, row);
                    }
                    // Only rows 2, 5, ... 20 hold floor tiles. An H directly left of an = counts
                    // as part of the platform, so H=== is one run of 4. A lone H is only a ladder.
                    if (row % 3 == 2) {
                        if (c == 'H') {
                            ladderCount++;
                        }
                        if (c != '=' && (c != 'H' || next != '=')) {
                            if (inPlatform != 0) {
                                inPlatform = 0;
                            }
                        } else if (inPlatform != 0) {
                            platformLength++;
                        } else {
                            platformCount++;
                            platformLength = 1;
                            inPlatform = 1;
                        }
                    } else {
                        // The two upper rows of each floor hold items: ornaments A and B, NPC
                        // digits 0 to 2, goodie letters a to t, and spawners S.
                        if (c == 'A' || c == 'B') {
                            ornamentCount++;
                        }
                        if (c == '0' || c == '1' || c == '2') {
                            npcCount++;
                        }
                        if (c >= 'a' && c <= 't') {
                            goodieCount++;
                        }
                        if (c == 'S') {
                            spawnerCount++;
                        }
                    }
                }
            }
            System.out.println(new StringBuffer().append("NumPlatforms: ").append(platformCount).append(" numLadders: ").append(ladderCount)
                    .append(" numBGTiles: ").append(ornamentCount).append(" numNPCs: ").append(npcCount).append(" numGoodies: ")
                    .append(goodieCount).append(" numSpawners: ").append(spawnerCount).toString());
            // These sizes come from the first pass, so the second pass must accept exactly the
            // same tiles to stay within the arrays.
            ladders = new int[ladderCount];
            platforms = new int[platformCount];
            ornaments = new int[ornamentCount];
            goodies = new Goodie[goodieCount];
            spawners = new int[spawnerCount];
            spawnerTimers = new int[spawnerCount];
            spawnerActors = new Actor[spawnerCount];
            npcs = new Actor[npcCount];
            int ornamentIndex = 0;
            int npcIndex = 0;
            int goodieIndex = 0;
            int spawnerIndex = 0;
            // packed entries: y << 12 | x, kind in the top byte
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLS; col++) {
                    if (row % 3 != 2) {
                        char c = tile(col, row);
                        if (c == 'A' || c == 'B') {
                            if (c == 'A') {
                                // Shift binds looser than + and -, so the y term is the floor top,
                                // row / 3 * 60, shifted by 12 (the +12 and -12 cancel). An A at
                                // column 5, row 4 packs y 60, x 58 and kind 0. A B is placed 14
                                // pixels higher and 6 pixels further left, with kind 1.
                                ornaments[ornamentIndex] = row / 3 * FLOOR_HEIGHT + 12 - 12 << 12 | col * TILE_W - 2 | c - 'A' << 24;
                            } else {
                                ornaments[ornamentIndex] = row / 3 * FLOOR_HEIGHT + 12 - 12 - 14 << 12 | col * TILE_W - 8 | c - 'A' << 24;
                            }
                            ornamentIndex++;
                        }
                        if (c == 'S') {
                            // Spawners are packed at their column's left edge, column * 12, and at
                            // the floor top, floor * 60.
                            spawners[spawnerIndex] = row / 3 * FLOOR_HEIGHT + 12 - 12 << 12 | col * TILE_W;
                            spawnerIndex++;
                        }
                        if (c == '0' || c == '1' || c == '2') {
                            // The digit selects one of the three npcTypes. The NPC stands on the
                            // first floor tile at or below its own floor in the same column, as
                            // found by floorBelow.
                            npcs[npcIndex] = Actor.create(Actor.NPC + npcTypes[c - '0'], col * TILE_W, floorBelow(col, row));
                            npcIndex++;
                        }
                        if (c >= 'a' && c <= 't') {
                            // Letters a to t become indices 0 to 19 in the third argument. The
                            // goodie is placed one tile to the right of its column and on the
                            // floor below it.
                            goodies[goodieIndex] = Goodie.create(5, 1, c - 'a', (col + 1) * TILE_W, floorBelow(col, row));
                            goodieIndex++;
                        }
                        // The demo creates no player, so player stays null for the whole level.
                        if (c == 'P' && !demoMode) {
                            playerStart[0] = col * TILE_W;
                            playerStart[1] = floorBelow(col, row);
                            player = Actor.create(1, playerStart[0], playerStart[1]);
                        }
                        if (c == 'K') {
                            kikuPos[0] = col * TILE_W;
                            kikuPos[1] = floorBelow(col, row);
                        }
                    }
                }
            }
            // Counts distinct shared sprite sets. An NPC adds one only if no earlier NPC in the
            // array returns the same spriteSet. For three sharing NPCs whose sets are X, X and Y,
            // the count is 2.
            Resources.spriteSetCount = 0;
            int needsSprites = 0;
            for (int n = 0; n < npcs.length; n++) {
                if (npcs[n] != null && npcs[n].hasSharedSprites()) {
                    int seen = 0;
                    for (int m = 0; m < n; m++) {
                        if (npcs[n].spriteSet() == npcs[m].spriteSet()) {
                            seen = 1;
                        }
                    }
                    if (seen == 0) {
                        Resources.spriteSetCount++;
                        needsSprites = 1;
                    }
                }
            }
            // Shared sets are loaded once through Resources, then each sharing NPC picks up its
            // sprites from them.
            if (needsSprites != 0) {
                Resources.spriteSetIndex = 0;
                Resources.loadSpriteSets();
                for (int n = 0; n < npcs.length; n++) {
                    if (npcs[n] != null && npcs[n].hasSharedSprites()) {
                        npcs[n].loadSprites();
                    }
                }
            }
            platformSprite = Resources.load("InkaPlatform.kspr");
            ladderSprite = Resources.load("InkaLadder.kspr");
            ladderHalfSprite = Resources.load("InkaLadderHalf.kspr");
            ornamentSprites[0] = Resources.load("InkaOrnament.kspr");
            ornamentSprites[1] = Resources.load("InkaLight.kspr");
            backgroundSprite = Resources.load("InkaBG.kspr");
            spawnerBlinkSprite = Resources.load("InkaSpawnerBlink.kspr");
            spawnerOpenSprite = Resources.load("InkaSpawnerOpen.kspr");
            trappedSprite = Resources.load("KikuTrapped.kspr");
            freeSprite = Resources.load("KikuFree.kspr");
            danceSprite = Resources.load("KikuDance.kspr");
            whipSprite = Resources.load("HugoWhiplash.kspr");
            livesIcon = Resources.load("scoreLives.kspr");
            timeIcon = Resources.load("scoreTime.kspr");
            diamondIcon = Resources.load("PowerUpBlackDiamond.kspr");
            // init runs only after every sprite above is loaded.
            if (player != null) {
                player.init();
            }
            for (int n = 0; n < npcs.length; n++) {
                if (npcs[n] != null) {
                    npcs[n].init();
                }
            }
            // collect the distinct platform lengths
            int[] lengths = new int[platformCount];
            int lengthCount = 0;
            int inRun = 0;
            // Uses the same run rule as the counting pass. A run still open when a floor row ends
            // is closed at the top of the next iteration. The check after the loop closes a run
            // that reached the end of the last row.
            for (int floor = 0; floor < 7; floor++) {
                if (inRun != 0) {
                    int isNew = 1;
                    for (int k = 0; k < lengthCount; k++) {
                        if (lengths[k] == platformLength) {
                            isNew = 0;
                        }
                    }
                    if (isNew != 0) {
                        lengths[lengthCount] = platformLength;
                        lengthCount++;
                    }
                    inRun = 0;
                }
                for (int col = 0; col < COLS; col++) {
                    char c = tile(col, floor * 3 + 2);
                    char next = ' ';
                    if (col < COLS - 1) {
                        next = tile(col + 1, floor * 3 + 2);
                    }
                    if (c != '=' && (c != 'H' || next != '=')) {
                        if (inRun != 0) {
                            int isNew = 1;
                            for (int k = 0; k < lengthCount; k++) {
                                if (lengths[k] == platformLength) {
                                    isNew = 0;
                                }
                            }
                            if (isNew != 0) {
                                lengths[lengthCount] = platformLength;
                                lengthCount++;
                            }
                            inRun = 0;
                        }
                    } else if (inRun != 0) {
                        platformLength++;
                    } else {
                        platformLength = 1;
                        inRun = 1;
                    }
                }
            }
            if (inRun != 0) {
                int isNew = 1;
                for (int k = 0; k < lengthCount; k++) {
                    if (lengths[k] == platformLength) {
                        isNew = 0;
                    }
                }
                if (isNew != 0) {
                    lengths[lengthCount] = platformLength;
                    lengthCount++;
                }
            }
            // The walk below rewrites lengths from index 0 in the same order the last pass found
            // them. So index k names both lengths[k] and platformSprites[k]. Runs of 4, 6 and 4
            // create sprites 0 and 1, and the third run reuses index 0.
            platformSprites = new Sprite[lengthCount];
            int platformIndex = 0;
            int ladderIndex = 0;
            int startCol = 0;
            int startFloor = 0;
            int spriteCount = 0;
            int inPlatformRun = 0;
            // platforms: y << 12 | x, sprite index in the top byte
            for (int floor = 0; floor < 7; floor++) {
                // Closes a run that reached the right edge of the previous floor row.
                if (inPlatformRun != 0) {
                    int isNew = 1;
                    for (int k = 0; k < spriteCount; k++) {
                        if (lengths[k] == platformLength) {
                            isNew = 0;
                        }
                    }
                    if (isNew == 0) {
                        for (int k = 0; k < spriteCount; k++) {
                            if (lengths[k] == platformLength) {
                                // The entry uses the floor top of the run's floor, startFloor * 60
                                // + 48, and the run's first column. A run starting at column 3 of
                                // floor 2 gives y 168 and x 36.
                                platforms[platformIndex] = startFloor * FLOOR_HEIGHT + 48 << 12 | startCol * TILE_W | k << 24;
                                platformIndex++;
                                break;
                            }
                        }
                    } else {
                        lengths[spriteCount] = platformLength;
                        // repeat builds one sprite platformLength tiles long. It is created only
                        // for the first run of each length.
                        platformSprites[spriteCount] = platformSprite.repeat(platformLength);
                        platforms[platformIndex] = startFloor * FLOOR_HEIGHT + 48 << 12 | startCol * TILE_W | spriteCount << 24;
                        platformIndex++;
                        spriteCount++;
                    }
                    inPlatformRun = 0;
                }
                for (int col = 0; col < COLS; col++) {
                    char c = tile(col, floor * 3 + 2);
                    char next = ' ';
                    if (col < COLS - 1) {
                        next = tile(col + 1, floor * 3 + 2);
                    }
                    // Ladders use the same packing at the top of their floor. The tile two rows
                    // down, the middle row of the next floor, decides between the full sprite and
                    // the half sprite, which is marked by bit 24.
                    if (c == 'H') {
                        // top bit marks a ladder that does not reach the next floor
                        if (tile(col, floor * 3 + 4) == 'H') {
                            ladders[ladderIndex] = floor * FLOOR_HEIGHT + 48 << 12 | col * TILE_W;
                        } else {
                            ladders[ladderIndex] = floor * FLOOR_HEIGHT + 48 << 12 | col * TILE_W | 0x1000000;
                        }
                        ladderIndex++;
                    }
                    if (c != '=' && (c != 'H' || next != '=')) {
                        if (inPlatformRun != 0) {
                            int isNew = 1;
                            for (int k = 0; k < spriteCount; k++) {
                                if (lengths[k] == platformLength) {
                                    isNew = 0;
                                }
                            }
                            if (isNew == 0) {
                                for (int k = 0; k < spriteCount; k++) {
                                    if (lengths[k] == platformLength) {
                                        platforms[platformIndex] = startFloor * FLOOR_HEIGHT + 48 << 12 | startCol * TILE_W | k << 24;
                                        platformIndex++;
                                        break;
                                    }
                                }
                            } else {
                                lengths[spriteCount] = platformLength;
                                platformSprites[spriteCount] = platformSprite.repeat(platformLength);
                                platforms[platformIndex] = startFloor * FLOOR_HEIGHT + 48 << 12 | startCol * TILE_W | spriteCount << 24;
                                platformIndex++;
                                spriteCount++;
                            }
                            inPlatformRun = 0;
                        }
                    } else if (inPlatformRun != 0) {
                        platformLength++;
                    } else {
                        platformLength = 1;
                        inPlatformRun = 1;
                        // The entry is written only when the run ends, so its starting column and
                        // floor are kept here.
                        startCol = col;
                        startFloor = floor;
                    }
                }
            }
            // Flushes a run that reached the end of the last floor row.
            if (inPlatformRun != 0) {
                int isNew = 1;
                for (int k = 0; k < spriteCount; k++) {
                    if (lengths[k] == platformLength) {
                        isNew = 0;
                    }
                }
                if (isNew == 0) {
                    for (int k = 0; k < spriteCount; k++) {
                        if (lengths[k] == platformLength) {
                            platforms[platformIndex] = startFloor * FLOOR_HEIGHT + 48 << 12 | startCol * TILE_W | k << 24;
                            platformIndex++;
                            break;
                        }
                    }
                } else {
                    lengths[spriteCount] = platformLength;
                    platformSprites[spriteCount] = platformSprite.repeat(platformLength);
                    platforms[platformIndex] = startFloor * FLOOR_HEIGHT + 48 << 12 | startCol * TILE_W | spriteCount << 24;
                    platformIndex++;
                    spriteCount++;
                }
            }
            // Fills the drop pool with fresh objects on every load, because release nulls each
            // slot.
            for (int n = 0; n < drops.length; n++) {
                drops[n] = new Goodie();
            }
            // Marks the first goodie to collect before play begins.
            setDiamondFocus();
            System.gc();
            try {
                Thread.sleep(60L);
            } catch (Exception e) {}
            // Level music starts only outside the demo, after garbage collection and a short
            // pause. Setting ready lets paint draw the new level.
            if (!demoMode) {
                HugoBDF.sound().playMusic(false, 2);
            }
            Game.loading = false;
            ready = true;
            return true;
        }
        return false;
    }

    /**
     * Called after a lost life when lives remain. It resets every NPC, empties the drop pool,
     * refills the timer and clears both power flags while re-allowing their drops. Every goodie
     * goes back to state 1, including collected ones, and the first one is marked again.
     * extraLifeDropAllowed is left alone, so the extra life drops at most once per load.
     */
    private void restartLevel() {
        if (npcs != null) {
            for (int n = 0; n < npcs.length; n++) {
                npcs[n].reset();
            }
        }
        if (drops != null) {
            for (int n = 0; n < drops.length; n++) {
                drops[n].state = 0;
            }
        }
        deathDelay = deathDelayTicks;
        timeLeft = timeLimit * msPerSecond;
        resetClock = true;
        timerRunning = true;
        powerUpActive = false;
        bonusActive = false;
        bonusDropAllowed = true;
        powerUpDropAllowed = true;
        if (goodies != null) {
            for (int n = 0; n < goodies.length; n++) {
                goodies[n].state = 1;
            }
            setDiamondFocus();
        }
        if (player != null) {
            HugoBDF.sound().playMusic(false, 2);
            player.reset();
        }
    }

    /**
     * Clears ready and sets Game.loading so paint stops, then waits for any frame in progress
     * before dropping sprites, goodies, drops, actors and map arrays. It also unloads every
     * resource listed in Actor.resourceIds. The drops array stays allocated with null slots, which
     * loadLevel refills.
     */
    private void release() {
        ready = false;
        Game.loading = true;
        HugoBDF.sound().stopMusic();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {}
        while (Game.painting) {}
        trappedSprite = null;
        freeSprite = null;
        danceSprite = null;
        spawnerBlinkSprite = null;
        spawnerOpenSprite = null;
        backgroundSprite = null;
        platformSprite = null;
        whipSprite = null;
        timeIcon = null;
        livesIcon = null;
        diamondIcon = null;
        if (goodies != null) {
            for (int n = 0; n < goodies.length; n++) {
                if (goodies[n] != null) {
                    goodies[n].release();
                    goodies[n] = null;
                }
            }
        }
        goodies = null;
        for (int n = 0; n < drops.length; n++) {
            if (drops[n] != null) {
                drops[n].release();
                drops[n] = null;
            }
        }
        if (platformSprites != null) {
            for (int n = 0; n < platformSprites.length; n++) {
                if (platformSprites[n] != null) {
                    platformSprites[n].release();
                    platformSprites[n] = null;
                }
            }
        }
        platformSprites = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (npcs != null) {
            for (int n = 0; n < npcs.length; n++) {
                if (npcs[n] != null) {
                    npcs[n].release();
                    npcs[n] = null;
                }
            }
        }
        for (int n = 0; n < Actor.resourceIds.length; n++) {
            Resources.unload(Actor.resourceIds[n]);
        }
        npcs = null;
        spawnerTimers = null;
        spawners = null;
        spawnerActors = null;
        goodies = null;
        ornaments = null;
        platforms = null;
        ladders = null;
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {}
    }

    /**
     * One game tick. Returns 1 when the game ends, either with no lives left or with no next level
     * (which also sets Game.finished), and 2 otherwise. The order is: pause key and pending skip,
     * completion check, player or end-of-level sequence, NPCs, goodies and drops, whip and
     * spawners, clock, camera, then the death countdown.
     */
    public int update(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        if (inputEnabled) {
            if (HugoBDF.isKeyDown(6)) {
                Game.setPaused(true);
            }
            // Returning right after a load means nothing else touches the fresh level until the
            // next call.
            if (nextLevelRequested) {
                nextLevelRequested = false;
                release();
                levelIndex++;
                if (levelIndex >= 60) {
                    levelIndex = 0;
                }
                if (!loadLevel(levelIndex)) {
                    Game.finished = true;
                    return 1;
                }
                return 2;
            }
        }
        // None of the gameplay below runs until the camera arrives after a load.
        if (!waitingForCamera) {
            if (!demoMode && !Game.paused) {
                // The level is done only when no goodie has a nonzero state, no NPC is alive, no
                // spawner holds an NPC, and no drop is active.
                if (!hasGoodiesLeft()) {
                    int allDone = 1;
                    for (int n = 0; n < npcs.length; n++) {
                        if (npcs[n].alive) {
                            allDone = 0;
                        }
                    }
                    for (int n = 0; n < spawnerActors.length; n++) {
                        if (spawnerActors[n] != null) {
                            allDone = 0;
                        }
                    }
                    for (int n = 0; n < drops.length; n++) {
                        if (drops[n].state != 0) {
                            allDone = 0;
                        }
                    }
                    for (int n = 0; n < spawners.length; n++) {}
                    if (allDone != 0) {
                        // On the first completed tick the clock stops and kikuState moves to 1,
                        // the freed animation. updateLevelComplete sets levelFinished later, after
                        // the dance.
                        if (!levelComplete) {
                            levelComplete = true;
                            timerRunning = false;
                            kikuState = 1;
                        }
                        // Loads the next index. Once index reaches 20, loadLevel fails and the
                        // game ends.
                        if (levelFinished) {
                            release();
                            levelIndex++;
                            if (!loadLevel(levelIndex)) {
                                Game.finished = true;
                                return 1;
                            }
                            return 2;
                        }
                    }
                }
                // While the level is complete, the player is no longer updated.
                if (levelComplete) {
                    updateLevelComplete();
                } else if (player != null) {
                    player.update(this, null);
                }
            }
            // NPCs, goodies and drops also run in the demo, where player is null and is passed
            // along as null.
            if (!Game.paused) {
                if (npcs != null) {
                    for (int n = 0; n < npcs.length; n++) {
                        npcs[n].update(this, player);
                    }
                }
                if (goodies != null) {
                    for (int n = 0; n < goodies.length; n++) {
                        goodies[n].update(this, player);
                    }
                }
                if (drops != null) {
                    for (int n = 0; n < drops.length; n++) {
                        if (drops[n] != null) {
                            drops[n].update(this, player);
                        }
                    }
                }
                whipNearestEnemy();
                updateSpawners();
                // resetClock makes the first sample after a load, restart or time pickup count as
                // zero elapsed, so earlier time is not charged.
                long now = System.currentTimeMillis() >> 1;
                if (resetClock) {
                    lastTime = now;
                    resetClock = false;
                }
                elapsed = now - lastTime;
                lastTime = now;
                // When time runs out, every goodie is removed and every NPC is enraged. With no
                // goodies left, hasGoodiesLeft turns false and updateSpawners no longer revives
                // NPCs.
                if (timeLeft > 0L && timerRunning && !demoMode) {
                    timeLeft -= elapsed;
                    if (timeLeft <= 0L) {
                        if (goodies != null) {
                            for (int n = 0; n < goodies.length; n++) {
                                goodies[n].state = 0;
                            }
                        }
                        if (npcs != null) {
                            for (int n = 0; n < npcs.length; n++) {
                                npcs[n].enraged = true;
                            }
                        }
                        timeLeft = 0L;
                    }
                }
            } else {
                // lastTime stays current while paused, so the pause is not charged on resume.
                // Cheats are checked only in this branch.
                lastTime = System.currentTimeMillis() >> 1;
                elapsed = 0L;
                if (HugoBDF.isCheatEntered(cheatLives)) {
                    if (Game.lives < 99) {
                        Game.lives++;
                    }
                    HugoBDF.clearCheatInput();
                }
                if (HugoBDF.isCheatEntered(cheatTime)) {
                    // 99000 shows as 99 on the HUD, which divides by msPerSecond.
                    timeLeft = 99000L;
                    HugoBDF.clearCheatInput();
                }
                if (HugoBDF.isCheatEntered(cheatSkipLevel)) {
                    nextLevelRequested = true;
                    HugoBDF.clearCheatInput();
                    Game.setPaused(false);
                }
                if (HugoBDF.isCheatEntered(cheatScore)) {
                    Game.score += 1000;
                    HugoBDF.clearCheatInput();
                }
            }
        }
        // Counts down every tick. When it runs out, the HUD diamond animation restarts from frame
        // 0 and a new random delay is drawn.
        diamondBlinkDelay--;
        if (diamondBlinkDelay < 0) {
            diamondAnimTick = 0;
            diamondBlinkDelay = 10 + HugoBDF.random.nextInt() & 0x3f;
        }
        if (!Game.paused) {
            updateCamera();
            // Gameplay resumes once the camera is within half a view of its target.
            if (waitingForCamera && cameraNearTarget()) {
                waitingForCamera = false;
            }
        }
        // Outside the demo, the player stays in deadState for 51 ticks (deathDelayTicks plus one)
        // before a life is taken. Dropping below 0 lives ends the game; otherwise restartLevel
        // restores the level.
        if (!demoMode && !Game.paused && player.getState() == deadState) {
            deathDelay--;
            if (deathDelay < 0) {
                Game.lives--;
                if (Game.lives < 0) {
                    return 1;
                }
                restartLevel();
            }
        }
        return 2;
    }

    /**
     * Draws nothing unless ready is set and a Graphics is given, but frameCount advances either
     * way. Layers go background, static ornaments, platforms, spawners, animated ornaments, the
     * kikuState sprite, ladders, goodies, drops, NPCs, player, whip, and then the HUD outside the
     * demo.
     */
    public void paint(Graphics graphics) {
        frameCount++;
        if (graphics != null && ready) {
            graphics.setClip(0, 0, Sprite.viewWidth, Sprite.viewHeight);
            int scrollX = cameraPos[0] >> 8;
            int scrollY = cameraPos[1] >> 8;
            // Tiles start at minus the scroll offset so partial tiles cover both edges. The extra
            // two per axis close the gap: with a 176 pixel view and a 64 pixel tile, 4 tiles span
            // 256 pixels, which is enough for any offset up to 63.
            int offsetX = scrollX % backgroundSprite.width;
            int offsetY = scrollY % backgroundSprite.height;
            int tilesX = Sprite.viewWidth / backgroundSprite.width + 2;
            int tilesY = Sprite.viewHeight / backgroundSprite.height + 2;
            for (int ty = 0; ty < tilesY; ty++) {
                int y = ty * backgroundSprite.height - offsetY;
                for (int tx = 0; tx < tilesX; tx++) {
                    int x = tx * backgroundSprite.width - offsetX;
                    backgroundSprite.setPosition(x, y);
                    backgroundSprite.paint(graphics);
                }
            }
            // static ornaments first, animated ones after the spawners
            if (ornaments != null) {
                for (int n = 0; n < ornaments.length; n++) {
                    // Bit 24 selects one of the two ornament sprites. Single-frame ones are drawn
                    // here, below the platforms.
                    int kind = ornaments[n] >> 24 & 1;
                    if (ornamentSprites[kind].frameCount <= 1) {
                        int x = (ornaments[n] & 0xfff) - scrollX;
                        int y = (ornaments[n] >> 12 & 0xfff) - scrollY;
                        ornamentSprites[kind].setPosition(x, y);
                        ornamentSprites[kind].setFrame(0);
                        ornamentSprites[kind].paint(graphics);
                    }
                }
            }
            if (platforms != null) {
                for (int n = 0; n < platforms.length; n++) {
                    int x = (platforms[n] & 0xfff) - scrollX;
                    int y = (platforms[n] >> 12 & 0xfff) - scrollY;
                    int sprite = platforms[n] >> 24 & 0xff;
                    platformSprites[sprite].setPosition(x, y);
                    platformSprites[sprite].paint(graphics);
                }
            }
            if (spawners != null) {
                for (int n = 0; n < spawners.length; n++) {
                    int x = (spawners[n] & 0xfff) - scrollX;
                    int y = (spawners[n] >> 12 & 0xfff) - scrollY;
                    // Below 256 the spawner is blinking and its frame cycles with the timer. Above
                    // 256 the low byte is the open frame, held at the last frame while the NPC
                    // leaves.
                    if (spawnerTimers[n] < 256) {
                        spawnerBlinkSprite.setFrame((spawnerTimers[n] & 0xff) % spawnerBlinkSprite.frameCount);
                        spawnerBlinkSprite.setPosition(x, y);
                        spawnerBlinkSprite.paint(graphics);
                    } else {
                        int frame = spawnerTimers[n] & 0xff;
                        if (frame >= spawnerOpenSprite.frameCount) {
                            frame = spawnerOpenSprite.frameCount - 1;
                        }
                        spawnerOpenSprite.setFrame(frame);
                        spawnerOpenSprite.setPosition(x, y);
                        spawnerOpenSprite.paint(graphics);
                    }
                }
            }
            if (ornaments != null) {
                for (int n = 0; n < ornaments.length; n++) {
                    int kind = ornaments[n] >> 24 & 1;
                    if (ornamentSprites[kind].frameCount > 1) {
                        int x = (ornaments[n] & 0xfff) - scrollX;
                        int y = (ornaments[n] >> 12 & 0xfff) - scrollY;
                        ornamentSprites[kind].setPosition(x, y);
                        // Animated ornaments advance one frame every two paints, counted by
                        // frameCount.
                        ornamentSprites[kind].setFrame((frameCount >> 1) % ornamentSprites[kind].frameCount);
                        ornamentSprites[kind].paint(graphics);
                    }
                }
            }
            if (trappedSprite != null && freeSprite != null && danceSprite != null) {
                int x = kikuPos[0] - scrollX;
                int y = kikuPos[1] - scrollY;
                switch (kikuState) {
                    case 0:
                        {
                            // The test holds for 29, 30 and 31, so the second trapped frame shows
                            // for 3 out of every 32 paints.
                            if ((frameCount & 0x1f) > 28) {
                                trappedSprite.setFrame(1);
                            } else {
                                trappedSprite.setFrame(0);
                            }
                            // All three sprites are drawn with their bottom edge at kikuPos, which
                            // sits on the floor top.
                            trappedSprite.setPosition(x, y - trappedSprite.height);
                            trappedSprite.paint(graphics);
                            break;
                        }
                    case 1:
                        {
                            freeSprite.setFrame((kikuAnimTick >> 1) % freeSprite.frameCount);
                            freeSprite.setPosition(x, y - freeSprite.height);
                            freeSprite.paint(graphics);
                            break;
                        }
                    case 2:
                        {
                            danceSprite.setFrame((kikuAnimTick >> 1) % danceSprite.frameCount);
                            danceSprite.setPosition(x, y - danceSprite.height);
                            danceSprite.paint(graphics);
                            break;
                        }
                    default:
                        break;
                }
            }
            if (ladders != null) {
                for (int n = 0; n < ladders.length; n++) {
                    int x = (ladders[n] & 0xfff) - scrollX;
                    int y = (ladders[n] >> 12 & 0xfff) - scrollY;
                    // Entries with bit 24 set, whose next floor's middle row has no H, get the
                    // half-height ladder sprite.
                    if ((ladders[n] & ~0xffffff) == 0) {
                        ladderSprite.setPosition(x, y);
                        ladderSprite.paint(graphics);
                    } else {
                        ladderHalfSprite.setPosition(x, y);
                        ladderHalfSprite.paint(graphics);
                    }
                }
            }
            if (goodies != null) {
                for (int n = 0; n < goodies.length; n++) {
                    if (goodies[n] != null) {
                        goodies[n].paint(graphics, this);
                    }
                }
            }
            if (drops != null) {
                for (int n = 0; n < drops.length; n++) {
                    if (drops[n] != null) {
                        drops[n].paint(graphics, this);
                    }
                }
            }
            if (npcs != null) {
                for (int n = 0; n < npcs.length; n++) {
                    npcs[n].paint(graphics, this);
                }
            }
            if (player != null) {
                player.paint(graphics, this);
            }
            // whipFrame advances once per paint and the whip hides after its last frame. Its
            // duration therefore follows the paint rate, not the update rate.
            if (whipVisible) {
                whipSprite.setPosition(whipPos[0] - scrollX, whipPos[1] - scrollY);
                whipSprite.setFrame(whipFrame++);
                if (whipFrame >= whipSprite.frameCount) {
                    whipVisible = false;
                }
                whipSprite.paint(graphics);
            }
            if (!demoMode) {
                graphics.setFont(HugoBDF.getFont(4));
                graphics.setClip(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);
                // 3158064 is 0x303030, a dark gray band, and 16777215 below is white.
                graphics.setColor(3158064);
                // In play this is 30 pixels, the strip start leaves below the game view.
                int hudHeight = HugoBDF.screenHeight - Sprite.viewHeight;
                graphics.fillRect(0, HugoBDF.screenHeight - hudHeight, HugoBDF.screenWidth, hudHeight);
                graphics.setColor(16777215);
                graphics.drawString("Очки", 5, HugoBDF.screenHeight - hudHeight + 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(Game.score), 5, HugoBDF.screenHeight - hudHeight + 15, Graphics.TOP | Graphics.LEFT);
                if (diamondIcon != null) {
                    diamondAnimTick++;
                    // Each frame shows for two paints. Past the last frame it holds frame 0 until
                    // update resets diamondAnimTick, so the icon blinks at random intervals.
                    int frame = diamondAnimTick >> 1;
                    if (frame >= diamondIcon.frameCount) {
                        frame = 0;
                    }
                    diamondIcon.setFrame(frame);
                    diamondIcon.setPosition(124, HugoBDF.screenHeight - hudHeight + (hudHeight - livesIcon.height >> 1));
                    diamondIcon.paintDirect(graphics);
                }
                if (livesIcon != null) {
                    livesIcon.setPosition(47, HugoBDF.screenHeight - hudHeight + (hudHeight - livesIcon.height >> 1));
                    livesIcon.paintDirect(graphics);
                }
                if (timeIcon != null) {
                    timeIcon.setPosition(85, HugoBDF.screenHeight - hudHeight + (hudHeight - timeIcon.height >> 1));
                    timeIcon.paintDirect(graphics);
                }
                graphics.drawString(String.valueOf(Game.lives), 67, HugoBDF.screenHeight - hudHeight + 10, Graphics.TOP | Graphics.LEFT);
                // Integer division shows whole seconds only: 12999 displays as 12.
                graphics.drawString(String.valueOf(timeLeft / msPerSecond), 107,
                        HugoBDF.screenHeight - hudHeight + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(Game.diamonds), 152, HugoBDF.screenHeight - hudHeight + 10,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Spring-like camera in fixed point. The target is the player's camera point, or kikuPos after
     * completion, minus half the view so that point lands in the middle of the screen. In the demo
     * the target is an NPC instead, with the view shifted 50 pixels (12800 / 256) up.
     */
    public void updateCamera() {
        if (player != null) {
            if (levelComplete) {
                // kikuPos is in pixels, so it is shifted up into the camera's fixed point.
                cameraTarget[0] = kikuPos[0] << 8;
                cameraTarget[1] = kikuPos[1] << 8;
            } else {
                player.getCameraTarget(cameraTarget);
            }
            // viewWidth << 7 is half the view in fixed point: 176 << 7 = 22528, which is 88
            // pixels.
            cameraTarget[0] -= Sprite.viewWidth << 7;
            cameraTarget[1] -= Sprite.viewHeight << 7;
            cameraActive = true;
        }
        if (demoMode) {
            // the demo switches between NPCs every few seconds
            demoFocusTimer--;
            // After 101 ticks the focus moves to the next non-null NPC, wrapping to index 0.
            if (demoFocusTimer < 0) {
                demoFocusTimer = focusDuration;
                do {
                    demoFocusIndex++;
                    if (demoFocusIndex >= npcs.length) {
                        demoFocusIndex = 0;
                    }
                } while (npcs[demoFocusIndex] == null);
            }
            npcs[demoFocusIndex].getFocus(cameraTarget);
            cameraTarget[0] -= Sprite.viewWidth << 7;
            cameraTarget[1] -= Sprite.viewHeight << 7;
            cameraTarget[1] -= 12800;
            cameraActive = true;
        }
        if (cameraActive) {
            // A target 100 pixels right is 25600 away, giving 25600 * 64 >> 8 = 6400, which is
            // clamped to 1024. Starting from rest, damping leaves 1024 - 384 = 640, so the camera
            // moves 2.5 pixels on the first tick.
            int accelX = (cameraTarget[0] - cameraPos[0]) * CAMERA_GAIN >> 8;
            int accelY = (cameraTarget[1] - cameraPos[1]) * CAMERA_GAIN >> 8;
            if (accelX < -CAMERA_ACCEL_LIMIT) {
                accelX = -CAMERA_ACCEL_LIMIT;
            }
            if (accelX > CAMERA_ACCEL_LIMIT) {
                accelX = CAMERA_ACCEL_LIMIT;
            }
            if (accelY < -CAMERA_ACCEL_LIMIT) {
                accelY = -CAMERA_ACCEL_LIMIT;
            }
            if (accelY > CAMERA_ACCEL_LIMIT) {
                accelY = CAMERA_ACCEL_LIMIT;
            }
            cameraVelocity[0] += accelX;
            cameraVelocity[1] += accelY;
            // Removes 96 / 256, or 37.5 percent, of the speed each tick, which keeps the camera
            // from overshooting the target much.
            cameraVelocity[0] -= cameraVelocity[0] * 96 >> 8;
            cameraVelocity[1] -= cameraVelocity[1] * 96 >> 8;
            if (cameraVelocity[0] < -CAMERA_SPEED_LIMIT) {
                cameraVelocity[0] = -CAMERA_SPEED_LIMIT;
            }
            if (cameraVelocity[0] > CAMERA_SPEED_LIMIT) {
                cameraVelocity[0] = CAMERA_SPEED_LIMIT;
            }
            if (cameraVelocity[1] < -CAMERA_SPEED_LIMIT) {
                cameraVelocity[1] = -CAMERA_SPEED_LIMIT;
            }
            if (cameraVelocity[1] > CAMERA_SPEED_LIMIT) {
                cameraVelocity[1] = CAMERA_SPEED_LIMIT;
            }
            cameraPos[0] += cameraVelocity[0];
            cameraPos[1] += cameraVelocity[1];
            // The camera stays within 0 to 432 minus the view width and 0 to 420 minus the view
            // height. Hitting an edge also zeroes the speed on that axis.
            if (cameraPos[0] < 0) {
                cameraPos[0] = 0;
                cameraVelocity[0] = 0;
            }
            if (cameraPos[0] >> 8 > 432 - Sprite.viewWidth) {
                cameraPos[0] = 432 - Sprite.viewWidth << 8;
                cameraVelocity[0] = 0;
            }
            if (cameraPos[1] < 0) {
                cameraPos[1] = 0;
                cameraVelocity[1] = 0;
            }
            if (cameraPos[1] >> 8 > 420 - Sprite.viewHeight) {
                cameraPos[1] = 420 - Sprite.viewHeight << 8;
                cameraVelocity[1] = 0;
            }
        }
        cameraPixel[0] = cameraPos[0] >> 8;
        cameraPixel[1] = cameraPos[1] >> 8;
    }

    /**
     * Among NPCs flagged hitByWhip and not knocked out, picks the one horizontally closest to the
     * player. The start distance of 1000 exceeds the 432-pixel world, so any flagged NPC
     * qualifies. A first hit stuns; a hit on a stunned NPC knocks it out. Either way the NPC is
     * pushed away and the whip effect is shown.
     */
    private void whipNearestEnemy() {
        int bestDistance = 1000;
        int nearest = -1;
        for (int n = 0; n < npcs.length; n++) {
            if (npcs[n].hitByWhip && npcs[n].getState() != Actor.KNOCKED_OUT) {
                // The shift applies before Math.abs, so the distance is in whole pixels.
                int abs = Math.abs(player.position()[0] - npcs[n].position()[0] >> 8);
                if (abs < bestDistance) {
                    nearest = n;
                    bestDistance = abs;
                }
            }
        }
        if (nearest != -1 && npcs[nearest].getState() != Actor.KNOCKED_OUT) {
            if (npcs[nearest].getState() == Actor.STUNNED) {
                npcs[nearest].setState(Actor.KNOCKED_OUT);
            } else {
                npcs[nearest].setState(Actor.STUNNED);
            }
            // A negative difference means the player is left of the NPC, so the push of 1024 (4
            // pixels in fixed point) points away from the player.
            if (player.position()[0] - npcs[nearest].position()[0] < 0) {
                npcs[nearest].push(1024);
            } else {
                npcs[nearest].push(-1024);
            }
            showWhip(npcs[nearest].position());
            // handleCollision only flags NPCs while whipHit is false, so this limits the player to
            // one hit per whip.
            player.whipHit = true;
            HugoBDF.sound().playSound(6);
        }
    }

    /**
     * Revives dead NPCs through spawners while goodies remain. Each NPC that is not alive and not
     * already leaving or held is assigned the free spawner nearest the player. Then every busy
     * spawner runs its blink, open and close timer.
     */
    private void updateSpawners() {
        if (npcs != null && player != null) {
            for (int n = 0; n < npcs.length; n++) {
                if (!npcs[n].alive && npcs[n].getState() != Actor.LEAVING && npcs[n].getState() != Actor.HELD && hasGoodiesLeft() && spawners != null) {
                    int nearest = -1;
                    int bestDistance = 9999999;
                    int spawnX = 0;
                    int spawnY = 0;
                    for (int s = 0; s < spawners.length; s++) {
                        if (spawnerActors[s] == null) {
                            int x = spawners[s] & 0xfff;
                            int y = spawners[s] >> 12 & 0xfff;
                            int dx = (player.position()[0] >> 8) - x;
                            int dy = (player.position()[1] >> 8) - y;
                            // Squared pixel distances are at most 432² + 420² = 363024, well below
                            // the start value of 9999999.
                            int distance = dx * dx + dy * dy;
                            if (distance < bestDistance) {
                                // The NPC is placed at the spawner sprite's horizontal centre and
                                // bottom edge.
                                spawnX = x + (spawnerBlinkSprite.width >> 1);
                                spawnY = y + spawnerBlinkSprite.height;
                                bestDistance = distance;
                                nearest = s;
                            }
                        }
                    }
                    if (nearest != -1) {
                        // The NPC stays HELD at the spawn point, while its spawner starts blinking
                        // from 0.
                        spawnerTimers[nearest] = 0;
                        spawnerActors[nearest] = npcs[n];
                        npcs[n].setState(Actor.HELD);
                        npcs[n].setPosition(spawnX << 8, spawnY << 8);
                    }
                }
            }
        }
        // spawner timer: below 256 blinking, below 512 opening, above closing again
        if (spawners != null) {
            for (int n = 0; n < spawners.length; n++) {
                if (spawnerActors[n] != null) {
                    if (spawnerTimers[n] < 256) {
                        spawnerTimers[n]++;
                        // The blink lasts six ticks per blink frame: with 4 frames, the timer
                        // jumps to 256 after 24 ticks.
                        if (spawnerTimers[n] >= spawnerBlinkSprite.frameCount * 6) {
                            spawnerTimers[n] = 256;
                        }
                    } else if (spawnerTimers[n] < 512) {
                        spawnerTimers[n]++;
                        // With 5 open frames, the timer goes from 256 to 261 and then releases the
                        // NPC by setting LEAVING. paint holds frame 4 meanwhile.
                        if ((spawnerTimers[n] & 0xff) == spawnerOpenSprite.frameCount) {
                            spawnerActors[n].setState(Actor.LEAVING);
                        }
                        // Once the NPC's own update moves it out of LEAVING, the timer jumps to
                        // 512 plus the last frame index to start closing.
                        if (spawnerActors[n].getState() != Actor.LEAVING && spawnerActors[n].getState() != Actor.HELD) {
                            spawnerTimers[n] = spawnerOpenSprite.frameCount - 1 + 512;
                        }
                    } else {
                        // Counting down from 516 shows frames 4 to 0 in reverse. Below 512 the
                        // spawner becomes free.
                        spawnerTimers[n]--;
                        if (spawnerTimers[n] < 512) {
                            spawnerTimers[n] = 0;
                            spawnerActors[n] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits until the camera is near kikuPos, then drains the time bonus and steps kikuState. The
     * freed animation plays once at two ticks per frame, then the dance starts with music 3.
     * levelFinished is set after the dance has looped four times, for example 48 ticks for 6 dance
     * frames.
     */
    private void updateLevelComplete() {
        if (levelComplete && cameraNearTarget()) {
            countTimeBonus();
            if (kikuState == 1) {
                kikuAnimTick++;
                if (kikuAnimTick >> 1 >= freeSprite.frameCount) {
                    kikuState = 2;
                    HugoBDF.sound().playMusic(false, 3);
                    kikuAnimTick = 0;
                }
            } else if (kikuState == 2) {
                kikuAnimTick++;
                if (kikuAnimTick >> 1 >= danceSprite.frameCount << 2) {
                    levelFinished = true;
                }
            }
        }
    }

    /**
     * Acts on every second call. Each step removes one displayed second and adds 5 points. With
     * 12500 left, 12 steps add 60 points, and the thirteenth goes negative and is clamped to 0
     * without points.
     */
    private void countTimeBonus() {
        timeBonusTick++;
        if (timeBonusTick > 1 && !timerRunning && timeLeft > 0L) {
            timeBonusTick = 0;
            timeLeft -= msPerSecond;
            if (timeLeft >= 0L) {
                Game.score += 5;
            } else {
                timeLeft = 0L;
            }
        }
    }

    /**
     * True when any goodie has a nonzero state, whether waiting (1) or marked as next (2). With no
     * goodie array it returns false.
     */
    public boolean hasGoodiesLeft() {
        if (goodies != null) {
            for (int n = 0; n < goodies.length; n++) {
                if (goodies[n] != null && goodies[n].state != 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Marks the remaining goodie with the lowest order, below 1000, as state 2. On ties the
     * earlier index wins. Returns false when none remain, which collectGoodie uses to choose its
     * last-goodie sound.
     */
    public boolean setDiamondFocus() {
        System.out.println("setDiamondFocus()");
        int lowestOrder = 1000;
        int goodieIndex = -1;
        if (goodies != null) {
            for (int n = 0; n < goodies.length; n++) {
                if (goodies[n] != null && goodies[n].order < lowestOrder && goodies[n].state != 0) {
                    lowestOrder = goodies[n].order;
                    goodieIndex = n;
                }
            }
        }
        System.out.println(new StringBuffer().append("goodieIndex=").append(goodieIndex).toString());
        if (goodieIndex != -1) {
            goodies[goodieIndex].state = 2;
            return true;
        }
        return false;
    }

    private void showWhip(int[] position) {
        if (!whipVisible) {
            whipVisible = true;
            // Centres the whip sprite horizontally on the NPC and vertically 19 pixels above the
            // NPC's position.
            whipPos[0] = (position[0] >> 8) - (whipSprite.width >> 1);
            whipPos[1] = (position[1] >> 8) - 19 - (whipSprite.height >> 1);
            whipFrame = 0;
        }
    }

    /**
     * Near means less than half a view away on both axes, compared in whole pixels.
     */
    private boolean cameraNearTarget() {
        int dx = Math.abs(cameraTarget[0] - cameraPos[0]) >> 8;
        int dy = Math.abs(cameraTarget[1] - cameraPos[1]) >> 8;
        if (dx < Sprite.viewWidth >> 1 && dy < Sprite.viewHeight >> 1) {
            return true;
        }
        return false;
    }

    /**
     * Scans the floor rows of this floor and the ones below in the same column, returning the top
     * pixel of the first = or H. For column 4, row 3 it checks row 5 first; an = there returns 48
     * + 60 = 108. Returns -1 if no floor tile is found.
     */
    public int floorBelow(int col, int row) {
        int x = col;
        for (int r = row - row % 3 + 2; r < ROWS; r += 3) {
            char c = tile(x, r);
            if (c == '=' || c == 'H') {
                return 48 + FLOOR_HEIGHT * (r / 3);
            }
        }
        return -1;
    }

    /**
     * Takes fixed-point coordinates and returns the platform top pixel of the floor containing y
     * when the tile under x is = or H, else -1. Only columns below 36 are read.
     */
    public int floorAt(int x, int y) {
        char c = ' ';
        int px = x >> 8;
        int floor = (y >> 8) / FLOOR_HEIGHT;
        int row = floor * 3 + 2;
        int col = px / TILE_W;
        if (col < COLS) {
            c = tile(col, row);
        }
        if (c != '=' && c != 'H') {
            return -1;
        }
        return floor * FLOOR_HEIGHT + 48;
    }

    /**
     * Maps a fixed-point position to a tile. At y = 100 pixels, the floor is 1 and the offset 40,
     * which is above 24 but not above 48, so the row is 4. Returns the floor index.
     */
    public int toTile(int[] position, int[] tilePos) {
        int floor = position[1] / FLOOR_HEIGHT >> 8;
        int offset = position[1] - (floor * FLOOR_HEIGHT << 8) >> 8;
        int subRow = 0;
        if (offset > ROW_OFFSETS[1]) {
            subRow++;
        }
        if (offset > ROW_OFFSETS[2]) {
            subRow++;
        }
        tilePos[0] = (position[0] >> 8) / TILE_W;
        tilePos[1] = floor * 3 + subRow;
        return floor;
    }

    public int floorIndex(int[] position) {
        return (position[1] >> 8) / FLOOR_HEIGHT;
    }

    /**
     * Bounds-checked tile read; outside the map it returns '\0', which matches no map code.
     */
    public char tileAt(int col, int row) {
        if (col >= 0 && col < COLS && row >= 0 && row < ROWS) {
            return tile(col, row);
        }
        return '\0';
    }

    /**
     * Writes whole pixels, not fixed point. Row 4, column 2 gives x 24 and y 60 + 24 = 84.
     */
    public void tileToPosition(int col, int row, int[] position) {
        int floor = row / 3;
        int subRow = row % 3;
        position[0] = col * TILE_W;
        position[1] = floor * FLOOR_HEIGHT + ROW_OFFSETS[subRow];
    }

    public int tileToPixel(int col) {
        return col * TILE_W;
    }

    /**
     * First keeps the box inside the 432 by 420 pixel world in fixed point (110592 is 432 << 8 and
     * 107520 is 420 << 8). It then lands the actor on a platform when the previous y was at or
     * above the floor top and any spanned column holds = or an H left of =. On landing, y snaps to
     * the top and it returns true. Moving up from below never lands.
     */
    public boolean collideFloor(int[] position, int[] previous, int height, int width) {
        int left = (position[0] >> 8) - (width >> 1);
        int right = left + width;
        int previousY = previous[1] >> 8;
        int y = position[1] >> 8;
        if (left < 0) {
            // width << 7 is half the width in fixed point, so a 16-pixel actor is centred at 8
            // pixels.
            position[0] = width << 7;
        }
        if (right > 432) {
            position[0] = 110592 - (width << 7);
        }
        if (y > 420) {
            position[1] = 107520;
        }
        int floor = y / FLOOR_HEIGHT;
        int floorY = floor * FLOOR_HEIGHT + 48;
        if (previousY <= floorY) {
            int row = floor * 3 + 2;
            if (row < ROWS) {
                int firstCol = left / TILE_W;
                int lastCol = right / TILE_W;
                for (int col = firstCol; col <= lastCol && col < COLS; col++) {
                    char c = tile(col, row);
                    if (c == '=') {
                        if (y > floorY) {
                            position[1] = floorY << 8;
                            return true;
                        }
                    } else if (c == 'H' && y > floorY && col + 1 < COLS && tile(col + 1, row) == '=') {
                        position[1] = floorY << 8;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sizes act as half-extents: two boxes overlap when the distance between their centres is less
     * than the sum of their sizes on both axes.
     */
    public boolean overlaps(int[] positionA, int[] sizeA, int[] positionB, int[] sizeB) {
        int maxX = sizeA[0] + sizeB[0];
        int maxY = sizeA[1] + sizeB[1];
        int dx = Math.abs(positionA[0] - positionB[0]);
        int dy = Math.abs(positionA[1] - positionB[1]);
        if (dx < maxX && dy < maxY) {
            return true;
        }
        return false;
    }

    /**
     * Pushes a box given by its pixel centre and half-size back inside 0 to 432 by 0 to 408.
     * previous moves with position so their difference, the motion, is kept; on x, previous loses
     * its sub-pixel part. Returns 1 for the left edge, 2 for the right, and 0 otherwise; the top
     * and bottom edges do not change the result.
     */
    public int clampToBounds(int[] center, int[] halfSize, int[] position, int[] previous) {
        int left = center[0] - halfSize[0];
        int right = center[0] + halfSize[0];
        int top = center[1] - halfSize[1];
        int bottom = center[1] + halfSize[1];
        int maxX = 432;
        int maxY = 408;
        if (top <= 0) {
            position[1] -= top << 8;
            previous[1] -= top << 8;
        } else if (bottom >= maxY) {
            position[1] -= bottom - maxY << 8;
            previous[1] -= bottom - maxY << 8;
        }
        if (left <= 0) {
            position[0] -= left << 8;
            previous[0] = (previous[0] >> 8) - left << 8;
            return 1;
        }
        if (right >= maxX) {
            position[0] -= right - maxX << 8;
            previous[0] = (previous[0] >> 8) - (right - maxX) << 8;
            return 2;
        }
        return 0;
    }

    /**
     * Applies a picked-up goodie by type, plays its sound unless one is already playing, and
     * always leaves the goodie in state 0.
     */
    public void collectGoodie(Goodie goodie) {
        int sound = 1;
        switch (goodie.type) {
            case 0:
                sound = 2;
                Game.diamonds++;
                break;
            case 1:
                sound = 4;
                if (player != null) {
                    powerUpActive = true;
                }
                break;
            case 2:
                sound = 4;
                if (hasGoodiesLeft()) {
                    timeLeft = timeLimit * msPerSecond;
                    resetClock = true;
                }
                break;
            case 3:
                Game.score += 30;
                break;
            case 4:
                Game.score += 15;
                break;
            case 5:
                // The goodie marked by setDiamondFocus is worth 20 points and a different sound;
                // any other one is worth 10.
                if (goodie.state == 2) {
                    Game.score += 20;
                    sound = 5;
                } else {
                    Game.score += 10;
                }
                // Cleared before setDiamondFocus so this goodie is not marked again. A false
                // result means it was the last one.
                goodie.state = 0;
                if (!setDiamondFocus()) {
                    sound = 8;
                }
                break;
            case 6:
                sound = 3;
                Game.lives++;
                break;
            case 7:
                sound = 4;
                Game.score += 1000;
                break;
            case 8:
                sound = 4;
                if (npcs != null) {
                    for (int n = 0; n < npcs.length; n++) {
                        if (npcs[n].getState() != Actor.KNOCKED_OUT) {
                            npcs[n].setState(Actor.STUNNED);
                        }
                    }
                }
                break;
            case 9:
                sound = 4;
                if (player != null) {
                    bonusActive = true;
                }
                break;
            default:
                break;
        }
        if (!HugoBDF.sound().isPlaying()) {
            HugoBDF.sound().playSound(sound);
        }
        goodie.state = 0;
    }

    /**
     * Handles contact between an NPC and another actor in three cases. A knocked-out NPC touched
     * by anything not whipping dies and may drop goodies. A whip that faces the NPC for more than
     * 5 ticks flags it for whipNearestEnemy. Otherwise, an NPC that is neither stunned nor knocked
     * out kills the other actor.
     */
    public void handleCollision(Actor npc, Actor other) {
        if (npc.getState() == Actor.KNOCKED_OUT && other.getState() != Actor.WHIP) {
            HugoBDF.sound().playSound(7);
            npc.alive = false;
            if (drops != null) {
                // maxDrops is 0 or 1, and the loop stops once dropped exceeds it. So one or two
                // drops come out, limited by npc.goodieCount and free pool slots.
                int maxDrops = HugoBDF.random.nextInt() & 1;
                int dropped = 0;
                for (int n = 0; n < drops.length; n++) {
                    if (npc.goodieCount > 0 && drops[n] != null && drops[n].state == 0) {
                        drops[n].reset();
                        drops[n].setPosition(npc.position());
                        if (hasGoodiesLeft()) {
                            int special = 0;
                            // Rolls above 128 pick a special from the low 6 bits: 1 to 3 type 1, 4
                            // to 7 type 2, 8 to 15 type 7, 16 to 19 type 8, 20 to 23 type 9, 24 to
                            // 25 type 6. Types 1, 9 and 6 also need their allow flags, and 1 and 9
                            // need their effect to be inactive.
                            int roll = HugoBDF.random.nextInt() >> 4 & 0xff;
                            if (roll > 128) {
                                roll &= 0x3f;
                                if (roll > 0 && roll < 4 && !powerUpActive && powerUpDropAllowed) {
                                    special = 1;
                                    powerUpDropAllowed = false;
                                    drops[n].type = 1;
                                } else if (roll >= 4 && roll < 8) {
                                    special = 1;
                                    drops[n].type = 2;
                                } else if (roll >= 8 && roll < 16) {
                                    special = 1;
                                    drops[n].type = 7;
                                } else if (roll >= 16 && roll < 20) {
                                    special = 1;
                                    drops[n].type = 8;
                                } else if (roll >= 20 && roll < 24 && !bonusActive && bonusDropAllowed) {
                                    special = 1;
                                    bonusDropAllowed = false;
                                    drops[n].type = 9;
                                } else if (roll >= 24 && roll < 26 && extraLifeDropAllowed) {
                                    special = 1;
                                    extraLifeDropAllowed = false;
                                    drops[n].type = 6;
                                }
                            }
                            // A roll without a special gives type 4 (15 points) when its low 6
                            // bits are below 32, else type 3 (30 points).
                            if (special == 0) {
                                if ((roll & 0x3f) < 32) {
                                    drops[n].type = 4;
                                } else {
                                    drops[n].type = 3;
                                }
                            }
                        } else {
                            // Once no goodies remain, every drop is type 0, which collectGoodie
                            // counts in Game.diamonds.
                            drops[n].type = 0;
                        }
                        drops[n].launch();
                        dropped++;
                        npc.goodieCount--;
                        if (dropped > maxDrops) {
                            return;
                        }
                    }
                }
            }
            return;
        }
        if (other.getState() == Actor.WHIP && other.getStateTime() > 5) {
            int dx = other.position()[0] - npc.position()[0];
            // Direction 2 counts only when the whipping actor is left of the NPC, and direction 1
            // only when it is to the right. A whip facing away falls through to the deadly contact
            // case below.
            if (other.direction == 2 && dx < 0 || other.direction == 1 && dx > 0) {
                if (!other.whipHit) {
                    npc.hitByWhip = true;
                }
                return;
            }
        }
        if (npc.getState() != Actor.STUNNED && npc.getState() != Actor.KNOCKED_OUT && other.getState() != deadState) {
            other.setState(deadState);
            HugoBDF.sound().playSound(0);
        }
    }

    // level rows are 36 tiles wide: row * 32 + row * 4 + col
    private char tile(int col, int row) {
        // Callers must keep col and row in range; tileAt is the checked form. Row 2, column 5
        // reads levelOffset + 64 + 8 + 5 = levelOffset + 77.
        return (char) Game.levelData[levelOffset + ((row << 5) + (row << 2) + col)];
    }

    /**
     * Sets constants and allocates only the fixed-size buffers: camera vectors, 8 drop slots, two
     * ornament sprite slots and three NPC types. The map arrays, actors and sprites stay null
     * until loadLevel.
     */
    public GameLevel() {
        spacing = 20;
        topMargin = 10;
        lifeOffsetX = 30;
        rowHeight = 15;
        msPerSecond = 1000;
        dropSpeed = 5;
        climbSpeed = 5;
        labelX = 47;
        timerX = 20;
        speedX = 85;
        coinX = 22;
        livesX = 124;
        iconY = 28;
        hudY = 50;
        cheatLives = new byte[]{2, 3, 3, 2, 1};
        cheatTime = new byte[]{2, 3, 1, 1, 0};
        cheatSkipLevel = new byte[]{1, 0, 1, 1, 1, 0};
        cheatScore = new byte[]{1, 0, 1, 0, 3};
        ready = false;
        focusDuration = 100;
        deathDelayTicks = 50;
        npcTypeCount = 3;
        deadState = 1024;
        playerStart = new int[2];
        cameraActive = true;
        cameraPixel = new int[2];
        cameraPos = new int[2];
        cameraTarget = new int[2];
        cameraVelocity = new int[2];
        platforms = null;
        ladders = null;
        ornaments = null;
        spawners = null;
        spawnerTimers = null;
        spawnerActors = null;
        platformSprite = null;
        ladderSprite = null;
        ladderHalfSprite = null;
        ornamentSprites = new Sprite[2];
        backgroundSprite = null;
        trappedSprite = null;
        freeSprite = null;
        danceSprite = null;
        spawnerBlinkSprite = null;
        spawnerOpenSprite = null;
        platformSprites = null;
        whipSprite = null;
        livesIcon = null;
        timeIcon = null;
        diamondIcon = null;
        player = null;
        npcs = null;
        goodies = null;
        drops = new Goodie[8];
        kikuPos = new int[2];
        whipPos = new int[2];
        npcTypes = new int[npcTypeCount];
    }
}
