/*
 * Checks that loading a level fills every sprite field it uses and that paint draws the player. It
 * paints into an offscreen image, moves the player away, paints again and compares one pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** A level's sprites, and paint drawing the view and the HUD into an image. */
public class SpriteTest extends Play {

    @Test
    public void aLevelLoadsEverySpriteItNamesAndPaintDrawsThem() {
        Sprite[] sprites = {level.platformSprite, level.ladderSprite, level.ladderHalfSprite, level.ornamentSprites[0],
            level.ornamentSprites[1], level.backgroundSprite, level.spawnerBlinkSprite, level.spawnerOpenSprite,
            level.trappedSprite, level.freeSprite, level.danceSprite, level.whipSprite, level.livesIcon, level.timeIcon,
            level.diamondIcon};
        for (int n = 0; n < sprites.length; n++) {
            assertNotNull(sprites[n]);
        }
        assertEquals(2, level.trappedSprite.frameCount);
        assertEquals(1, level.ornamentSprites[0].frameCount);
        assertTrue(level.ornamentSprites[1].frameCount > 1);
        // Every platform's top byte must index a non-null entry of platformSprites.
        assertEquals(level.platforms.length, count(level.platformSprites));
        Image image = Image.createImage(HugoBDF.screenWidth, HugoBDF.screenHeight);
        // Screen point 10 pixels above the player's position: the fixed-point position shifted
        // down to pixels, minus the camera offset.
        int[] player = {(level.player.position()[0] >> 8) - level.cameraPixel[0], (level.player.position()[1] >> 8) - 10 - level.cameraPixel[1]};
        level.paint(image.getGraphics());
        int drawn = pixel(image, player[0], player[1]);
        level.player.setPosition(0, fixed(48));
        level.paint(image.getGraphics());
        // After the player moves to (0, 48) that pixel must differ, which shows the player was
        // what had been drawn there.
        assertNotEquals(drawn, pixel(image, player[0], player[1]));
        // the HUD band below the view
        assertEquals(0x303030, pixel(image, 1, HugoBDF.screenHeight - 1));
    }

    /** How many platforms a sprite of platformSprites can stand for: all of them. */
    int count(Sprite[] sprites) {
        int count = 0;
        for (int n = 0; n < level.platforms.length; n++) {
            // The top byte of the entry is the index, e.g. 0x03000000 >> 24 & 0xff = 3.
            if (sprites[level.platforms[n] >> 24 & 0xff] != null) {
                count++;
            }
        }
        return count;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha so the value compares with plain RGB such as
        // 0x303030.
        return rgb[0] & 0xffffff;
    }
}
