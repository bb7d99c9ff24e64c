import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one size side by side in one image. Positions are screen pixels of the frame's top
 * left corner.
 */
public class Sprite {
    // the play view; the HUD below it is drawn with paintDirect
    public static int viewWidth;
    public static int viewHeight;
    public int width;
    public int height;
    public int frameCount;
    private Image image;
    private int frame;
    private int x;
    private int y;

    public Sprite(Image image, int frameCount) {
        this.image = image;
        this.frameCount = frameCount;
        width = image.getWidth() / frameCount;
        height = image.getHeight();
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paintDirect(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** A new one-frame sprite of n copies of the current frame side by side. */
    public Sprite repeat(int n) {
        int[] rgb = new int[width * n * height];
        for (int k = 0; k < n; k++) {
            image.getRGB(rgb, k * width, width * n, frame * width, 0, width, height);
        }
        return new Sprite(Image.createRGBImage(rgb, width * n, height, true), 1);
    }

    public void release() {
        image = null;
    }
}
