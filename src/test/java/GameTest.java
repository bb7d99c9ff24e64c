/*
 * The tests run Game without its thread and call tick themselves, with the demo level opened
 * before each test and closed after it. Key codes go through keyPressed and keyReleased, so the
 * canvas's key mapping and the tap handling are both part of the test. Each key is released before
 * its tick, so only the tap is there to be seen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game loop as the canvas drives it: demo, new game, pause and the cheat codes. */
public class GameTest {
    Game game;

    @BeforeClass
    public static void startEmulator() {
        Play.startEmulator();
    }

    @Before
    public void openDemo() {
        game = new Game();
        // No thread calls run here, so the demo level is opened as run would open it.
        game.level.start(true);
    }

    @After
    public void close() {
        game.level.close();
    }

    /**
     * Released before the tick, the key is seen by that one tick as a tap and is then cleared.
     */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.tick();
    }

    /**
     * All of the code's keys are pressed before a single tick; each byte is a key index from 0 to
     * 3 and is mapped back to its game action.
     */
    void type(byte[] code) {
        for (int n = 0; n < code.length; n++) {
            int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
            game.keyPressed(game.getKeyCode(actions[code[n]]));
            game.keyReleased(game.getKeyCode(actions[code[n]]));
        }
        game.tick();
    }

    /** Fire, then play until the camera has reached the player and play begins. */
    void startGame() {
        press(game.getKeyCode(Canvas.FIRE));
        // The 200 tick bound ends the test even if the camera never reaches the player.
        for (int n = 0; n < 200 && game.level.waitingForCamera; n++) {
            game.tick();
        }
    }

    @Test
    public void demoMovesByItselfAndFireStartsLevelOne() {
        int x = game.level.npcs[0].position()[0];
        for (int n = 0; n < 40; n++) {
            game.tick();
        }
        assertFalse(game.playing);
        assertNull(game.level.player);
        assertNotEquals(x, game.level.npcs[0].position()[0]);
        // The score is set beforehand to show that a new game sets it back to zero.
        Game.score = 99;
        startGame();
        assertTrue(game.playing);
        assertEquals(0, game.level.levelIndex);
        assertNotNull(game.level.player);
        assertEquals(Game.START_LIVES, Game.lives);
        assertEquals(0, Game.score);
    }

    @Test
    public void pauseKeyFreezesAndFireResumes() {
        startGame();
        press(Canvas.KEY_NUM0);
        assertTrue(Game.paused);
        int x = game.level.player.position()[0];
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        // The right key is held through a tick while paused, and the player does not move.
        game.tick();
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        assertEquals(x, game.level.player.position()[0]);
        press(game.getKeyCode(Canvas.FIRE));
        assertFalse(Game.paused);
    }

    @Test
    public void cheatCodesTypedWhilePaused() {
        startGame();
        press(Canvas.KEY_NUM0);
        type(game.level.cheatLives);
        assertEquals(Game.START_LIVES + 1, Game.lives);
        type(game.level.cheatScore);
        assertEquals(1000, Game.score);
        type(game.level.cheatTime);
        assertEquals(99000L, game.level.timeLeft);
        type(game.level.cheatSkipLevel);
        assertFalse(Game.paused);
        // The skip-level code unpauses the game, and one more tick moves play on to level index 1.
        game.tick();
        assertEquals(1, game.level.levelIndex);
        assertTrue(game.playing);
    }
}
