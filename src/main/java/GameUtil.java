/*
 * Holds the game's shared fonts, text and menu tables and sprite-sheet rectangles, plus static
 * helpers for drawing, splitting strings, random numbers and saving progress. levelIndex and
 * baseScore are static state that saveProgress writes as one record to the record store
 * "BLUETOOTH11" and that loadProgress reads back. The drawing helpers skip null images, so a
 * failed loadImage leaves only a gap. fillScreen and drawRegion assume a 240 by 320 screen. The
 * menu arrays are built from menuLabels when the class initialises.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameUtil {

    /**
     * Created once at class load; GameCanvas sets smallFont before each game paint.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final String[] buttonLabels = new String[]{"确定", "继续", "返回", "菜单", "道具", "是", "否"};
    /**
     * Seven rows of four ints, as many rows as buttonLabels has entries.
     */
    public static final int[][] softLabelRects = new int[][]{
            {14, 0, 25, 15},
            {25, 30, 25, 15},
            {0, 15, 24, 14},
            {24, 15, 26, 15},
            {0, 30, 25, 14},
            {39, 1, 14, 14},
            {0, 44, 13, 13}
    };
    /**
     * Static fields initialise in text order, so these read buttonLabels only because it is
     * declared above; indices 5 and 6 pick "是" and "否".
     */
    public static final String keyLeftAlt = buttonLabels[5];
    public static final String keyRightAlt = buttonLabels[6];
    public static final String[] overLines = new String[]{"恭喜您打擂成功，", "赢得美人归！"};
    /**
     * leftSoft and cmdOk are both 0, and rightSoft and cmdBack are both 1, so a stored byte cannot
     * tell either pair apart. These fields are not final and can be reassigned at
     * run time.
     */
    public static byte leftSoft = 0;
    public static byte rightSoft = 1;
    public static byte cmdOk = 0;
    public static byte cmdBack = 1;
    /**
     * Further command codes after cmdOk and cmdBack, distinct from each other.
     */
    public static byte cmdRound = 2;
    public static byte cmdNarrow = 3;
    public static byte cmdExit = 4;
    public static final String[] playerNames = new String[]{"管家", "丫鬟", "夫人", "员外", "小姐"};
    /**
     * Eighteen rows of four ints, the same count as menuLabels has entries.
     */
    public static int[][] menuClips = new int[][]{
            {0, 0, 64, 18},
            {0, 18, 56, 17},
            {0, 35, 63, 18},
            {0, 53, 62, 19},
            {0, 72, 61, 19},
            {0, 91, 61, 19},
            {0, 110, 39, 19},
            {0, 129, 31, 19},
            {0, 148, 63, 17},
            {0, 165, 59, 19},
            {39, 110, 13, 19},
            {56, 110, 10, 19},
            {0, 184, 64, 18},
            {0, 202, 64, 17},
            {0, 219, 64, 19},
            {0, 237, 62, 18},
            {0, 256, 62, 19},
            {0, 275, 64, 19}
    };
    public static String[] menuLabels = new String[]{
            "开始游戏", "自由模式", "剧情模式", "蓝牙对战", "多人模式", "关于我们", "声音", "帮助", "退出游戏",
            "回主菜单", "开", "关", "新的游戏", "继续游戏", "建立主机", "搜索主机", "灰色蓝牙对战", "更多游戏"
    };
    /**
     * Each menu array copies String references from menuLabels at class initialisation, so later
     * writes to menuLabels entries do not change these arrays; the index lists choose and order
     * the entries.
     */
    public static final String[] mainMenuItems = new String[]{menuLabels[0], menuLabels[17], menuLabels[6], menuLabels[7], menuLabels[5], menuLabels[8]};
    public static final String[] startMenuItems = new String[]{menuLabels[1], menuLabels[2], menuLabels[3], menuLabels[4]};
    public static final String[] listItems = new String[]{menuLabels[13], menuLabels[6], menuLabels[7], menuLabels[5], menuLabels[9]};
    public static final String[] singleMenuItems = new String[]{menuLabels[12], menuLabels[13]};
    public static final String[] bluetoothMenuItems = new String[]{menuLabels[14], menuLabels[15]};
    /**
     * Entries alternate heading and value, with empty strings between groups.
     */
    public static final String[] aboutText = new String[]{
            "［游戏名称］", "超级美女五子棋对战", "",
            "［版本］", "1.0", "",
            "［开发商］", "示例游戏工作室", "",
            "［运营商］", "示例游戏工作室", "",
            "［客服电话］", "000-00000000", "",
            "［客服邮箱］", "support@studio.example", "",
            "感谢您的使用"
    };
    public static final String[] helpText = new String[]{
            "［游戏名称］", "超级美女五子棋对战", "",
            "［游戏操作］", "",
            "２ ： 上移动", "８ ： 下移动", "４ ： 左移动", "６ ： 右移动", "５ ： 落棋子", "",
            "左软键 : 道具使用", "右软键 : 取消/暂停菜单", "", "",
            "［道具说明］", "",
            "悔棋:", "强制悔棋一回合", "",
            "搜索:", "寻找最佳落子处", "",
            "禁地:", "禁止在某处下子", "", "",
            "［剧情介绍］", "王员外家刁蛮千金花容",
            "月貌国色天香，当嫁之年",
            "却要摆起五子擂台招亲。",
            "前来应征者络绎不绝，",
            "怎料得王千金天资聪慧，",
            "棋技精湛之极，众多男",
            "儿甘心苦逐，也只能走",
            "马观花式纷纷败下擂台。",
            "我看客官天庭饱满，",
            "地阁方圆，定是大福大",
            "贵之人，何不走上擂台",
            "以示身手，赢得美人归",
            "～！", ""
    };
    /**
     * State written by saveProgress and overwritten by a successful loadProgress.
     */
    public static byte levelIndex = 0;
    public static int baseScore = 0;

    /**
     * Fills within the current clip, so a caller that left a smaller clip fills only that area.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Returns null after showing an error alert with code 404. Results should go through
     * drawImage or be checked first.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // The code 404 is kept in Launcher.lastCode; the alert shows only the message, not the
            // path.
            Launcher.showError("载入资源失败", path, 404);
            e.printStackTrace();
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    public static void log(String message) {
    }

    /**
     * Only asks the VM to collect garbage; nothing is cached in this class.
     */
    public static void clearCache() {
        System.gc();
    }

    /**
     * Splits on each occurrence of delimiter and keeps empty pieces. Example: "a,b,,c" split on
     * "," finds indices 1, 3 and 4, then -1, and gives "a", "b", "", "c". A trailing delimiter
     * adds a trailing "", and a value without the delimiter, including "", gives one element. The
     * delimiter must be non-empty, since the search moves forward by its length.
     */
    public static String[] split(String value, String delimiter) {
        Vector parts = new Vector();
        int start = 0;
        String[] result;
        int index = value.indexOf(delimiter);
        while (index < value.length() && index != -1) {
            parts.addElement(value.substring(start, index));
            start = index + delimiter.length();
            index = value.indexOf(delimiter, index + delimiter.length());
        }
        // The piece after the last match is always added, so the result has one more entry than
        // there are matches.
        parts.addElement(value.substring(start));
        result = new String[parts.size()];
        int i = 0;
        while (i < parts.size()) {
            result[i] = (String) parts.elementAt(i);
            i++;
        }
        return result;
    }

    /**
     * Draws the width by height region at offsetX, offsetY of img onto x, y, using only setClip
     * and drawImage. Mode 0 draws it as is; modes 1 and 2 mirror it by drawing one column or one
     * row per pass. Afterwards the clip is the full 240 by 320 screen, replacing the caller's
     * clip.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int offsetX, int offsetY, int width, int height, int mode) {
        if (img == null) {
            return;
        }
        if (mode == 0) {
            g.setClip(x, y, width, height);
            g.drawImage(img, x - offsetX, y - offsetY, 0);
        } else if (mode == 1) {
            // Column i shows source column offsetX + width - 1 - i. Example: with width 3 and
            // offsetX 10, i = 0 draws column 12 and i = 2 draws column 10, so the region appears
            // flipped left to right.
            for (int i = 0; i < width; i++) {
                g.setClip(x + i, y, 1, height);
                g.drawImage(img, (x + 1 - offsetX) - width + (i * 2), y - offsetY, 0);
            }
        } else if (mode == 2) {
            // Row i shows source row offsetY + height - 1 - i, which flips the region top to
            // bottom.
            for (int i = 0; i < height; i++) {
                g.setClip(x, y + i, width, 1);
                g.drawImage(img, x - offsetX, (y + 1 - offsetY) - height + (i * 2), 0);
            }
        } else if (mode == 3) {
            for (int i = 0; i < width; i++) {
                g.setClip(x + i, y, 1, height);
                g.drawImage(img, (x - offsetX) - width + (i * 1), y - offsetY, 0);
            }
        }
        // Also reached for a mode outside 0 to 3, which draws nothing.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the text four times, shifted one pixel in each direction in outlineColor, then once in
     * place in fillColor, giving a one-pixel outline; the graphics colour is left as fillColor.
     */
    public static void drawBorderString(Graphics g, String text, int outlineColor, int fillColor, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The unsigned shift clears the sign bit, so the result lies in 0..limit-1. A limit of 0
     * throws ArithmeticException. Every call draws from the one shared MathUtils.random.
     */
    public static int random(int limit) {
        return (MathUtils.random.nextInt() >>> 1) % limit;
    }

    /**
     * Returns 1 after reading a record and 0 when the store is empty or anything fails. If the
     * read fails after the byte, levelIndex is updated but baseScore is not.
     */
    public static byte loadProgress() {
        try {
            // The true argument creates the store if absent, so a first run finds no records and
            // returns 0 with levelIndex and baseScore untouched.
            RecordStore store = RecordStore.openRecordStore("BLUETOOTH11", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return 0;
            }
            // Only the first record id the enumeration gives is read, matching the record that
            // saveProgress overwrites.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);
            // getRecord returns a copy of the bytes, so the enumeration can be destroyed before
            // the stream is read.
            enumeration.destroy();
            levelIndex = dis.readByte();
            baseScore = dis.readInt();
            dis.close();
            store.closeRecordStore();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The record is one byte for levelIndex, then a four-byte big-endian int for baseScore, five
     * bytes in all. This matches the read order in loadProgress.
     */
    public static void saveProgress() {
        // The five bytes are built in memory before the store is opened.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(levelIndex);
            dos.writeInt(baseScore);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        byte[] buffer = baos.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore("BLUETOOTH11", true);
            // The first save adds the record; later saves overwrite the first enumerated record,
            // so the store keeps one progress record.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                store.setRecord(enumeration.nextRecordId(), buffer, 0, buffer.length);
                enumeration.destroy();
            }
            // Closes the store opened above; a RecordStoreException from any step is printed and
            // the save is skipped.
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
}
