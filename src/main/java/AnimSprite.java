import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation cut from one image. The sprite data file is text with one line per action. A
 * line lists the action's frames separated by ';', and each frame is "x,y,w,h,dx,dy": the area
 * of the image that the frame shows, and where that area's top-left corner goes relative to the
 * sprite's position.
 */
public class AnimSprite {
    private int[][][] actions;
    private Image image;
    private int action = 0;
    public int frame = 0;
    private int x = 0;
    private int y = 0;
    /**
     * Passes an action plays before it holds its last frame. 0 repeats it for ever.
     */
    private int loop = 0;
    /**
     * Passes finished since the action or the loop count was last set. It is compared with loop.
     */
    private int played = 0;
    /**
     * nextFrame calls per frame step, so 2 plays at half speed.
     */
    private int speed = 1;
    /**
     * nextFrame calls since the last frame step. It goes back to 0 when it reaches speed.
     */
    private int ticks = 0;
    private boolean done = false;

    public AnimSprite(String dataPath, String imagePath) {
        actions = loadActions(dataPath);
        image = GameUtil.loadImage(imagePath);
    }

    /**
     * Shares the other sprite's frames and image. Position and animation state are its own.
     */
    public AnimSprite(AnimSprite other) {
        actions = other.actions;
        image = other.image;
    }

    /**
     * A file that cannot be read shows the resource alert and gives one empty frame.
     */
    private static int[][][] loadActions(String path) {
        Vector list = new Vector();
        try {
            // Each byte becomes one char, so only single-byte text is read as written.
            InputStream in = AnimSprite.class.getResourceAsStream(path);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
            // A "\r" left before each "\n" is removed by the trim below.
            String[] lines = GameUtil.split(text.toString(), "\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].trim().length() == 0) {
                    continue;
                }
                String[] frames = GameUtil.split(lines[i].trim(), ";");
                // Values past the sixth are ignored. A frame with fewer than six throws, and the
                // catch below then replaces the whole file.
                int[][] frameRects = new int[frames.length][6];
                for (int f = 0; f < frames.length; f++) {
                    String[] values = GameUtil.split(frames[f], ",");
                    for (int v = 0; v < 6; v++) {
                        frameRects[f][v] = Integer.parseInt(values[v].trim());
                    }
                }
                list.addElement(frameRects);
            }
        } catch (Exception e) {
            Launcher.showError("载入资源失败", path, 404);
            // Actions read before the failure are dropped, so the result is exactly one action
            // with one all-zero frame.
            list.removeAllElements();
            list.addElement(new int[1][6]);
        }
        int[][][] result = new int[list.size()][][];
        list.copyInto(result);
        return result;
    }

    public void setAction(int action) {
        this.action = action;
        frame = 0;
        played = 0;
        ticks = 0;
        done = false;
    }

    /**
     * Unlike setAction, this keeps the count of passes played.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        ticks = 0;
        done = false;
    }

    public void setLoop(int loop) {
        this.loop = loop;
        played = 0;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * isDone is true only after the step that ends a pass through the action. The frame then goes
     * back to 0, or stays on the last one once the loop count is used up.
     */
    public void nextFrame() {
        // done holds only until the next call, whether or not that call steps.
        done = false;
        ticks++;
        if (ticks < speed) {
            return;
        }
        ticks = 0;
        // With 3 frames and speed 2, the frame goes to 1 on call 2 and to 2 on call 4. The pass
        // ends on call 6, so the last frame is shown for 2 calls like the others.
        if (frame < actions[action].length - 1) {
            frame++;
            return;
        }
        done = true;
        played++;
        // Once the count is used up, each later step ends a pass again, so isDone turns true every
        // speed calls.
        if (loop == 0 || played < loop) {
            frame = 0;
        }
    }

    public boolean isDone() {
        return done;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void draw(Graphics g) {
        drawAt(g, x, y);
    }

    public void drawAt(Graphics g, int px, int py) {
        int[] f = actions[action][frame];
        GameUtil.drawRegion(g, image, px + f[4], py + f[5], f[0], f[1], f[2], f[3], 0);
    }

    public void release() {
        image = null;
        actions = null;
    }
}
