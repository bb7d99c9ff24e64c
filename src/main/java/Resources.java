import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Loads sprites from the jar. A .kspr file is one byte, the frame count, followed by a PNG strip
 * of the frames side by side. Actor sprites are kept under a resource id until unload: id 0 is
 * the player, ids 1 up are the NPC sprite sets of the level, one per NPC type.
 */
public class Resources {
    public static int spriteSetCount;
    public static int spriteSetIndex;
    private static Sprite[] kept = new Sprite[4];
    // the NPC sprite set held by each set slot
    private static int[] setKeys = new int[0];

    public static Sprite load(String name) {
        try {
            InputStream in = Resources.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            int frames = in.read();
            Image image = Image.createImage(in);
            in.close();
            return new Sprite(image, frames);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append(name).append(": ").append(e).toString());
        }
    }

    public static Sprite load(int id, String name) {
        if (kept[id] == null) {
            kept[id] = load(name);
        }
        return kept[id];
    }

    public static void unload(int id) {
        if (kept[id] != null) {
            kept[id].release();
            kept[id] = null;
        }
    }

    /** Makes room for spriteSetCount sets; each NPC's loadSprites then fills or shares one. */
    public static void loadSpriteSets() {
        setKeys = new int[spriteSetCount];
    }

    public static Sprite spriteSet(int set, String name) {
        for (int n = 0; n < spriteSetIndex; n++) {
            if (setKeys[n] == set) {
                return kept[1 + n];
            }
        }
        setKeys[spriteSetIndex] = set;
        spriteSetIndex++;
        return load(spriteSetIndex, name);
    }
}
