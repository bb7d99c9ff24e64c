import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

/** The sound manager's players, reached by a level start and by a collected goodie. */
public class SoundTest extends Play {

    @Test
    public void aLevelStartAndAnEventReachThePlayers() {
        SoundManager sound = HugoBDF.sound();
        // no effect yet, as when the program starts
        sound.effect = null;
        assertEquals(Player.STARTED, sound.music.getState());
        level.collectGoodie(level.goodies[0]);
        assertEquals(Player.STARTED, sound.effect.getState());
        assertTrue(sound.isPlaying());
    }
}
