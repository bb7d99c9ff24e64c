/*
 * Drives one GameLevel through the whole level sequence, a level's end, a timeout and the camera.
 * count tallies the map letters in a character range, so the first test can compare the actor,
 * goodie and spawner arrays with what the rows hold. Setting nextLevelRequested and calling update
 * moves the same object on to the next level. The other tests tick the level and read its timer,
 * score and camera fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The 20 levels, completing one, the timer and the camera. */
public class LevelTest extends Play {

    int count(char first, char last) {
        int count = 0;
        for (int row = 0; row < GameLevel.ROWS; row++) {
            for (int col = 0; col < GameLevel.COLS; col++) {
                char c = level.tileAt(col, row);
                // Rows where row % 3 == 2 (rows 2, 5, 8 and so on) are left out, so letters in
                // them are never counted.
                if (row % 3 != 2 && c >= first && c <= last) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void everyLevelLoadsWithThePartsItsRowsHoldThenTheGameEnds() {
        for (int index = 0; index < GameLevel.LEVEL_COUNT; index++) {
            assertEquals(index, level.levelIndex);
            assertEquals(1, count('P', 'P'));
            assertEquals(1, count('K', 'K'));
            assertEquals(count('0', '2'), level.npcs.length);
            assertEquals(count('a', 't'), level.goodies.length);
            assertEquals(count('S', 'S'), level.spawners.length);
            assertTrue(level.npcs.length > 0 && level.goodies.length > 0 && level.spawners.length > 0);
            assertTrue(level.timeLimit > 0);
            for (int col = 0; col < GameLevel.COLS; col++) {
                assertEquals('=', level.tileAt(col, GameLevel.ROWS - 1));
            }
            // every NPC stands on a floor
            for (int n = 0; n < level.npcs.length; n++) {
                int[] position = level.npcs[n].position();
                // An NPC's fixed-point y must equal the floor value for its position shifted left
                // by 8, so it stands exactly on that floor.
                assertEquals(position[1], level.floorAt(position[0], position[1]) << 8);
            }
            level.nextLevelRequested = true;
            int result = level.update(true);
            // update returns 2 while another level follows and 1 after the last, which also sets
            // Game.finished.
            assertEquals(index == GameLevel.LEVEL_COUNT - 1 ? 1 : 2, result);
        }
        assertTrue(Game.finished);
    }

    @Test
    public void aFinishedLevelFreesKikuCountsTheTimeBonusAndLoadsTheNext() {
        for (int n = 0; n < level.goodies.length; n++) {
            level.goodies[n].state = 0;
        }
        for (int n = 0; n < level.npcs.length; n++) {
            level.npcs[n].alive = false;
        }
        boolean danced = false;
        // The 2000-tick cap keeps the loop finite if the level never advances; kikuState 2 must be
        // seen at least once before it does.
        for (int n = 0; n < 2000 && level.levelIndex == 0; n++) {
            tick(1);
            danced |= level.kikuState == 2;
        }
        assertTrue(danced);
        assertEquals(1, level.levelIndex);
        // 5 points a second of time left, counted while Kiku dances
        assertTrue(Game.score >= 5 * 30);
    }

    @Test
    public void whenTheTimeRunsOutTheGoodiesGoAndTheNpcsRage() throws Exception {
        tick(1);
        level.timeLeft = 1;
        // The sleep lets real time pass between the two updates, so the one unit left runs out;
        // timeLeft must then stop at 0.
        Thread.sleep(10);
        tick(1);
        assertEquals(0L, level.timeLeft);
        assertFalse(level.hasGoodiesLeft());
        for (int n = 0; n < level.npcs.length; n++) {
            assertTrue(level.npcs[n].enraged);
        }
    }

    @Test
    public void theCameraHoldsThePlayerInTheMiddleOfTheView() {
        holdNpcs();
        // the middle of the world, on floor 3
        level.player.setPosition(fixed(216), fixed(228));
        tick(150);
        // 150 ticks give the camera time to catch up; the player's pixel position minus
        // cameraPixel must lie within 2 pixels of the view's middle.
        assertEquals(Sprite.viewWidth / 2, (level.player.position()[0] >> 8) - level.cameraPixel[0], 2);
        assertEquals(Sprite.viewHeight / 2, (level.player.position()[1] >> 8) - level.cameraPixel[1], 2);
    }
}
