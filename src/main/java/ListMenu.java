/*
 * Draws a vertical menu of image labels with a pair of bouncing arrows around the selected row,
 * and tracks the selection as the player moves up or down. setItems must run before draw or move,
 * because both read items and itemIcons. It also maps each label to a clip row through the host
 * and resets the cursor and scroll state. Each draw first passes a pending refresh on to
 * host.resetMenu once the host's timer allows it, then has the host paint the frame before the
 * rows are painted. move updates cursor with wraparound and arms that refresh.
 */
import javax.microedition.lcdui.Graphics;

public class ListMenu {

    private final int rowHeight = 24;

    private int menuX = 0;
    private int menuY = 172;

    private GameMidlet host;
    private String[] items;
    private byte[] itemIcons;
    /**
     * Set by move and cleared by draw once host.elapsedTenths(2) returns true, so resetMenu runs
     * once per move after the host timer passes.
     */
    public boolean needsRefresh = false;

    private int scrollOffset = 0;
    private byte scrollDir = 0;
    private boolean focused = false;
    private int[] colors = {
            0x5EA500, //94
            0x599B00, //89
            0x529000, //82
            0x4E8800, //78
            0x477C00, //71
            0x427400, //66
            0x3C6900, //60
            0x376000, //55
            0x325800, //50
            0x2D4E00, //45
            0x274500, //39
            0x1F3600, //31
            0x182A00, //24
            0x121F00, //18
            0x0B1300, //11
            0x000000
    };
    private int colorPos = colors.length - 1;
    public boolean closing = false;
    public byte arrowOffset = 3;
    public boolean arrowGrowing = true;
    private byte rowSpacing = 25;
    private int screenW;
    private int screenH;
    private int scrollPos;
    private int totalHeight;
    private int cursor;
    private int FINAL_COLOR = 0xA0C900;
    private int FINAL = 0x63AD00;
    private int[] colorsFS = {0x000000,
        0xE40000,
        0xD00000, 0xC40000,
        0xBD0000, 0xB60000,
        0xAE0000, 0xA60000,
        0x9D0000, 0x980000,
        0x8F0000, 0x860000,
        0x7F0000, 0x760000,
        0x6F0000, 0x670000,
        0x5F0000, 0x580000,
        0x4F0000, 0x470000,
        0x360000, 0x2B0000};

    private boolean scrollDone = false;
    private int scrollStep = 0;

    public ListMenu(GameMidlet host, int width, int height) {
        this.host = host;
        this.screenW = width;
        this.screenH = height;
    }

    public int visibleRows;

    public void init() {
        recalc();
    }

    public void setItems(String[] list) {
        items = list;
        // One scroll step is rowHeight + 2, which is 26 px, while rows are drawn rowSpacing apart.
        // totalHeight is the full cycle of items.length steps, and move wraps scrollPos back to 0
        // on reaching it in either direction.
        totalHeight = items.length * (rowHeight + 2);
        cursor = 0;
        scrollPos = 0;
        scrollDone = true;
        scrollStep = 0;
        scrollOffset = 0;
        closing = false;
        focused = true;

        if (items != null) {
            itemIcons = new byte[items.length];
            for (byte i = 0; i < items.length; i++) {
                // findIndex turns a label into the row of GameUtil.menuClips used to draw it, so
                // itemIcons and items share indices.
                itemIcons[i] = host.findIndex(items[i]);
            }
        }

        // The menu centre becomes x 120, y 80, replacing the field defaults, and the arrow bounce
        // restarts from 0 while growing.
        menuX = 120;
        menuY = 80;
        arrowGrowing = true;
        arrowOffset = 0;
    }

    public void draw(Graphics dc) {
        if (needsRefresh) {
            // resetMenu waits here for the host's timer, which move restarts, so it fires once
            // after the last key press rather than once for each press.
            if (host.elapsedTenths(2)) {
                host.resetMenu();
                needsRefresh = false;
            }
        }
        paintAt(dc, menuX, menuY);
    }

    public void select(boolean focused) {
        this.focused = focused;
        if (this.focused) {
            // Passes the current closing flag as open. A closing menu reopens, while a menu that
            // is not closing is set to closing and loses focus again.
            setClosing(closing);
        }
    }

    /**
     * Reports false only while colorPos sits at the last index of colors and closing is set.
     */
    public boolean isActive() {
        if (colorPos == colors.length - 1 && closing == true) {
            return false;
        }
        return true;
    }

    /**
     * open true clears closing and leaves focus as it is; false both drops focus and starts
     * closing.
     */
    public void setClosing(boolean open) {
        if (open) {
            this.closing = false;
        } else {
            focused = false;
            this.closing = true;
        }
    }

    public void paintAt(Graphics dc, int x, int y) {
        host.paintFrame(dc);
        paintItems(dc, x, y);
    }

    public void paintItems(Graphics dc, int x, int y) {
          // arrowOffset pushes both arrows outward. Traced from 0 while growing it goes 1, 2, 3,
          // 4, 5, then flips and shrinks from 4 down to -1, then flips back, so the arrows swing
          // within -1..5 px, one step per paint.
          if (arrowGrowing) {
            arrowOffset++;
            if (arrowOffset > 4) {
                arrowGrowing = false;
            }
        } else {
            arrowOffset--;
            if (arrowOffset < 0) {
                arrowGrowing = true;
            }
        }
        for (byte i = 0; i < items.length; i++) {
            if (getSelected() == i) {
                // The menuLabels[6] row draws a second clip to the right of its label. Its arrows
                // therefore sit 5 px further left, and on the right they reach past that clip's
                // width minus 2.
                if (GameUtil.menuLabels[6].equals(items[i])) {
                    host.drawMenuArrow(dc, x - GameUtil.menuClips[itemIcons[i]][2] / 2 - 5 - 5 - arrowOffset, y + 2 + i * rowSpacing, 0);
                    host.drawMenuArrow(dc, x + GameUtil.menuClips[itemIcons[i]][2] / 2 + 5 + GameUtil.menuClips[10][2] - 2 + arrowOffset, y + 2 + i * rowSpacing, 1);
                } else {
                    host.drawMenuArrow(dc, x - GameUtil.menuClips[itemIcons[i]][2] / 2 - 5 - arrowOffset, y + 2 + i * rowSpacing, 0);
                    host.drawMenuArrow(dc, x + GameUtil.menuClips[itemIcons[i]][2] / 2 + 5 + arrowOffset, y + 2 + i * rowSpacing, 1);
                }
            }
            if (GameUtil.menuLabels[6].equals(items[i])) {
                // The right-hand clip is menuClips[10] while the host's sound is on and
                // menuClips[11] while it is off, drawn at x + 15, where the label drawn below also
                // ends.
                if (host.isSoundOn()){
                host.drawMenuTxt(dc, x+15, y + i*rowSpacing,
                    GameUtil.menuClips[10][0], GameUtil.menuClips[10][1],
                    GameUtil.menuClips[10][2], GameUtil.menuClips[10][3], 0);
                }else{
                    host.drawMenuTxt(dc, x+15, y + i*rowSpacing,
                    GameUtil.menuClips[11][0], GameUtil.menuClips[11][1],
                    GameUtil.menuClips[11][2], GameUtil.menuClips[11][3], 0);
                }
                host.drawMenuTxt(dc, x - GameUtil.menuClips[itemIcons[i]][2] + 15, y + i * rowSpacing,
                        GameUtil.menuClips[itemIcons[i]][0], GameUtil.menuClips[itemIcons[i]][1],
                        GameUtil.menuClips[itemIcons[i]][2], GameUtil.menuClips[itemIcons[i]][3], 0);
            } else if (GameUtil.menuLabels[3].equals(items[i])){
                // Without Bluetooth the menuLabels[3] row shows clip 16 in place of its own clip,
                // centred the same way. Its arrows still use the item's own clip width.
                if (host.hasBluetooth){
                    host.drawMenuTxt(dc, x - GameUtil.menuClips[itemIcons[i]][2] / 2, y + i * rowSpacing,
                    GameUtil.menuClips[itemIcons[i]][0], GameUtil.menuClips[itemIcons[i]][1],
                    GameUtil.menuClips[itemIcons[i]][2], GameUtil.menuClips[itemIcons[i]][3], 0);
                }else{
                    host.drawMenuTxt(dc, x - GameUtil.menuClips[16][2] / 2 , y + i*rowSpacing,
                        GameUtil.menuClips[16][0], GameUtil.menuClips[16][1],
                        GameUtil.menuClips[16][2], GameUtil.menuClips[16][3], 0);
                }
            }else {
                host.drawMenuTxt(dc, x - GameUtil.menuClips[itemIcons[i]][2] / 2, y + i*rowSpacing,
                GameUtil.menuClips[itemIcons[i]][0], GameUtil.menuClips[itemIcons[i]][1],
                GameUtil.menuClips[itemIcons[i]][2], GameUtil.menuClips[itemIcons[i]][3], 0);
            }
        }
    }

    /**
     * up moves the cursor to the previous row and scrollPos up by 26; down does the reverse.
     * Example with three items: up from cursor 0 gives cursor 2 and scrollPos 26, then cursor 1
     * and 52, then scrollPos reaches 78 and both reset to 0.
     */
    public void move(boolean up) {
        if (items.length > 1) {
            if (up) {
                scrollDir = 2;
                scrollOffset = -(rowHeight + 2);
                scrollStep = 0;
                scrollPos += (rowHeight + 2);
                cursor--;
                if (cursor < 0) {
                    cursor = items.length - 1;
                }
                if (scrollPos == totalHeight) {
                    scrollPos = 0;
                    cursor = 0;
                }
            } else {
                scrollDir = 1;
                scrollOffset = (rowHeight + 2);
                scrollStep = 0;
                scrollPos -= (rowHeight + 2);
                cursor++;
                if (cursor > items.length - 1) {
                    cursor = 0;
                }
                if (scrollPos == -totalHeight) {
                    scrollPos = 0;
                    cursor = 0;
                }
            }
        }
        // These lines run even for a one-item list, so every key press restarts the host timer and
        // requests a menu reset.
        scrollDone = false;
        host.resetTimer(); //重置定时器
        needsRefresh = true;
        GameUtil.log("bx="+ cursor);
    }

    public int getSelected() {
        return cursor;
    }
    public int centerX;
    public int cellHeight = 24;

    public ListMenuItem[] cellsA = new ListMenuItem[15];
    public ListMenuItem[] cellsB = new ListMenuItem[45];

    private void recalc() {
        host.loadMenuImages();

        // Example: a width of 240 gives 240 / 24 = 10, halved to 5 visible rows, and centerX is
        // 120.
        visibleRows = screenW / rowHeight / 2;
        centerX = screenW / 2;
    }
}
