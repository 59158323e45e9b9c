import javax.microedition.lcdui.Graphics;

/**
 * Diagonal grid of growing or shrinking translucent boxes used as a screen transition.
 */
public class BoxEffect {
    public final int BOX_SIZE = 24;
    /**
     * setColor(int) uses only the low 24 bits, so the high byte is ignored and the boxes are drawn
     * black.
     */
    public final int BOX_COLOR = 0x66000000;
    public int MAX_BOXCOUNT_ROW;
    private int SCREEN_WIDTH = 252;
    private int SCREEN_HEIGHT = 325;
    public int TIME = 0;

    public byte action = 1;

    public int ox;
    public int oy;

    public BoxEffect() {
    }

    /**
     * 初始化参数
     * isAction 动作
     */
    public void reset(boolean isAction) {
        if (isAction) {
            TIME = 0;
            action = 1;
        } else {
            // Counting down from 24, isDone turns true after 25 draws. Counting up from 0, it
            // turns true after 48 draws.
            action = 0;
            TIME = 24;
        }

        ox = BOX_SIZE / 2;
        oy = BOX_SIZE / 2;
        int maxBoxSize = SCREEN_WIDTH > SCREEN_HEIGHT ? SCREEN_WIDTH : SCREEN_HEIGHT;

        // The grid is square and sized to the larger screen side. For example, 325 / 24 + 1 gives
        // 14 boxes per row.
        MAX_BOXCOUNT_ROW = maxBoxSize / BOX_SIZE + 1;
        GameUtil.log("MAX_BOXSIZE=" + (SCREEN_WIDTH / BOX_SIZE + 1));
        GameUtil.log("MAX_BOXCOUNT_ROW=" + MAX_BOXCOUNT_ROW);
    }

    /**
     * Draw boxes
     */
    public void draw(Graphics g) {
        g.setColor(BOX_COLOR);

        // Each draw lowers TIME by one when shrinking (action 0) and raises it by one when growing.
        // A row's first box size is TIME - i, and each box grows by one along the row. A row stops
        // at the first non-positive size.
        TIME += action == 0 ? -1 : 1;
        int x = ox;
        int y = oy;
        int counter = TIME;

        for (int i = 0; i < MAX_BOXCOUNT_ROW; i++) {
            int tx = x;
            int ty = y;
            for (int j = 0; j < MAX_BOXCOUNT_ROW; j++) {
                g.fillRect(tx - BOX_SIZE / 2 - 8, ty - BOX_SIZE / 2 - 18, counter, counter);
                tx += BOX_SIZE + 1;
                ty--;
                counter++;
                if (counter <= 0) {
                    break;
                }
            }
            counter = TIME - i - 1;
            x--;
            if (action == 0) {
                y += BOX_SIZE + 1;
            } else {
                y -= BOX_SIZE - 1;
            }

            if (counter <= 0) {
                break;
            }
        }
        // The origin drifts two px right and one px up on each frame.
        ox += 2;
        oy--;
    }

    /**
     * 是否完毕
     */
    public boolean isDone() {
        // Any TIME outside 0..47 counts as finished.
        if (TIME >= 48 || TIME < 0) {
            return true;
        }
        return false;
    }
}
