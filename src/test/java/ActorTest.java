/*
 * The tests drive level 1 tick by tick with key indexes fed to HugoBDF and check where the actors
 * end up. They cover walking, climbing a ladder both ways, falling off a floor's end, the whip,
 * touches that kill either side, and an NPC coming back through the spawner.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The player and the NPCs on level 1, whose player starts on the bottom floor (floor line 408)
 * beside the foot of a ladder up to floor 5 (floor line 348), which runs from column 3 to 35.
 */
public class ActorTest extends Play {
    static final int BOTTOM = fixed(408);
    static final int FLOOR_5 = fixed(348);

    /**
     * The key stays held through every tick, so hold(2, 3) takes three steps of PLAYER_SPEED to
     * the left.
     */
    void hold(int key, int ticks) {
        HugoBDF.keyChanged(key, true);
        tick(ticks);
        HugoBDF.keyChanged(key, false);
    }

    @Test
    public void walkingClimbingAndFallingLandWhereTheLayoutSays() {
        holdNpcs();
        Actor player = level.player;
        int x = player.position()[0];
        hold(2, 3);
        // Three ticks at 512 each move x by 1536, that is 6 px, and turn the player to face left.
        assertEquals(x - 3 * Actor.PLAYER_SPEED, player.position()[0]);
        assertEquals(1, player.direction);
        int ladder = find('H', 19, 0);
        player.setPosition(fixed(ladder * GameLevel.TILE_W + 6), BOTTOM);
        hold(0, 40);
        assertEquals(FLOOR_5, player.position()[1]);
        assertEquals(Actor.WALK, player.getState());
        hold(1, 40);
        assertEquals(BOTTOM, player.position()[1]);
        // off the left end of floor 5, down to the bottom floor
        player.setPosition(fixed(4 * GameLevel.TILE_W + 6), FLOOR_5);
        hold(2, 10);
        // Falling speeds up by 64 each tick, so the 60 px drop (15360) takes about 22 ticks; 30
        // ticks leave time to land.
        tick(30);
        assertEquals(BOTTOM, player.position()[1]);
        assertTrue(player.position()[0] < fixed(3 * GameLevel.TILE_W));
    }

    @Test
    public void whipStunsThenKnocksOutAndATouchKillsWithDrops() {
        Actor player = level.player;
        Actor npc = level.npcs[0];
        player.direction = 2;
        // The NPC starts 40 px in front of the player and faces it. The first whip stuns it and
        // the second knocks it out; WHIP_TICKS + 2 ticks let each whip end.
        for (int whip = 0; whip < 2; whip++) {
            npc.setPosition(player.position()[0] + fixed(40), BOTTOM);
            npc.direction = 1;
            tap(4);
            tick(Actor.WHIP_TICKS + 2);
            assertEquals(whip == 0 ? Actor.STUNNED : Actor.KNOCKED_OUT, npc.getState());
            assertTrue(player.whipHit);
        }
        assertEquals(Actor.WALK, player.getState());
        // Standing on the knocked-out NPC kills it with one tick, launches a drop and leaves the
        // player walking.
        player.setPosition(npc.position()[0], BOTTOM);
        tick(1);
        assertFalse(npc.alive);
        assertTrue(npc.goodieCount < Actor.GOODIES);
        assertTrue(level.drops[0].state != 0);
        assertEquals(Actor.WALK, player.getState());
    }

    @Test
    public void anActiveNpcTouchKillsThePlayerAndALifeIsLost() {
        Actor player = level.player;
        int[] start = {player.position()[0], player.position()[1]};
        // 10 px apart on the same floor, the bodies overlap, so the walking NPC kills the player.
        player.setPosition(fixed(100), BOTTOM);
        level.npcs[0].setPosition(fixed(110), BOTTOM);
        tick(1);
        assertEquals(Actor.DYING, player.getState());
        // After the death delay one life is gone, 3 to 2, and reset has put the player back at the
        // start.
        tick(level.deathDelayTicks + 1);
        assertEquals(2, Game.lives);
        assertEquals(Actor.WALK, player.getState());
        assertArrayEquals(start, player.position());
    }

    @Test
    public void aKilledNpcComesBackThroughTheSpawner() {
        Actor npc = level.npcs[0];
        level.player.setPosition(fixed(54), BOTTOM);
        npc.setState(Actor.KNOCKED_OUT);
        level.handleCollision(npc, level.player);
        tick(1);
        assertEquals(Actor.HELD, npc.getState());
        // Leaving, the NPC drops 1 px each tick until it lands, so the loop ends at 200 ticks if
        // it never walks.
        for (int n = 0; n < 200 && npc.getState() != Actor.WALK; n++) {
            tick(1);
        }
        assertTrue(npc.alive);
        assertEquals(Actor.GOODIES, npc.goodieCount);
        // out of the spawner's middle and down to the floor line under it
        int spawner = find('S', 18, 0);
        assertEquals(fixed(spawner * GameLevel.TILE_W + 12), npc.position()[0]);
        assertEquals(BOTTOM, npc.position()[1]);
    }
}
