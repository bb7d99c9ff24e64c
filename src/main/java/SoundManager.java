import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects on the MMAPI. Music ids: 2 a level starts, 3 Kiku's dance, files
 * musicN.mid. Effect ids 0 to 8, files soundN.mid. A machine without sound makes the media calls
 * fail: the failure is printed and the game goes on without that sound.
 */
public class SoundManager {
    public Player music;
    public Player effect;

    private Player start(String name, String type, int loopCount) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            Player player = Manager.createPlayer(in, type);
            player.realize();
            player.setLoopCount(loopCount);
            player.start();
            return player;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("no sound ").append(name).append(": ").append(e).toString());
            return null;
        }
    }

    private static void close(Player player) {
        if (player != null) {
            player.close();
        }
    }

    public void playMusic(boolean loop, int id) {
        stopMusic();
        music = start(new StringBuffer().append("/music").append(id).append(".mid").toString(), "audio/midi", loop ? -1 : 1);
    }

    public void stopMusic() {
        close(music);
        music = null;
    }

    public void playSound(int id) {
        close(effect);
        effect = start(new StringBuffer().append("/sound").append(id).append(".mid").toString(), "audio/midi", 1);
    }

    /** True while a sound effect plays. */
    public boolean isPlaying() {
        return effect != null && effect.getState() == Player.STARTED;
    }
}
