/*
 * Checks goodie scoring and NPC drops on a level started by Play. goodie finds a placed goodie by
 * its order. walkInto puts the player where loadLevel puts that goodie's letter and runs one
 * update so the pick-up happens. The tests then read Game.score and the goodie and drop states.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Placed goodies collected in and out of order, and the drops of a killed NPC. */
public class GoodieTest extends Play {

    /**
     * Linear search by order; returns null when no goodie has it, so a missing order fails the
     * test with a NullPointerException.
     */
    Goodie goodie(int order) {
        for (int n = 0; n < level.goodies.length; n++) {
            if (level.goodies[n].order == order) {
                return level.goodies[n];
            }
        }
        return null;
    }

    /** Puts the player on the goodie whose letter is c, as loadLevel places it. */
    void walkInto(char c) {
        for (int row = 0; row < GameLevel.ROWS; row++) {
            for (int col = 0; col < GameLevel.COLS; col++) {
                if (level.tileAt(col, row) == c) {
                    // The loop does not stop at the first match, so a letter placed twice leaves
                    // the player on the last one; pixel positions become fixed point, e.g. col 2
                    // gives x = (3 * TILE_W) << 8.
                    level.player.setPosition(fixed((col + 1) * GameLevel.TILE_W), fixed(level.floorBelow(col, row)));
                }
            }
        }
        tick(1);
    }

    @Test
    public void theFocusedGoodieScores20AndTheFocusMovesOnAnotherScores10() {
        holdNpcs();
        // State 2 marks the goodie in focus and 0 a collected one, as the assertions after each
        // walk show.
        assertEquals(2, goodie(0).state);
        walkInto('a');
        assertEquals(20, Game.score);
        assertEquals(0, goodie(0).state);
        assertEquals(2, goodie(1).state);
        // Skipping past goodie 1 scores only 10 and leaves the focus on it: 20 + 10 = 30.
        walkInto('c');
        assertEquals(30, Game.score);
        assertEquals(0, goodie(2).state);
        assertEquals(2, goodie(1).state);
    }

    @Test
    public void aDropLandsOnTheFloorAndIsCollectedThere() {
        Actor npc = level.npcs[0];
        // Player and knocked-out NPC share one spot, so a single update kills the NPC and launches
        // its drops.
        npc.setState(Actor.KNOCKED_OUT);
        npc.setPosition(fixed(100), fixed(408));
        level.player.setPosition(fixed(100), fixed(408));
        tick(1);
        assertFalse(npc.alive);
        int launched = 0;
        for (int n = 0; n < level.drops.length; n++) {
            if (level.drops[n].state != 0) {
                // Forcing type 7 is what makes each launched drop worth the 1000 points asserted
                // below.
                level.drops[n].type = 7;
                launched++;
            }
        }
        assertTrue(launched > 0);
        // still in the air, then collected where it lands
        tick(1);
        assertEquals(0, Game.score);
        tick(40);
        assertEquals(1000 * launched, Game.score);
        assertFalse(level.drops[0].state != 0);
    }
}
