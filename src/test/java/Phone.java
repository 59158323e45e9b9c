import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet on MicroEmulator's own MIDP implementation without a display, set up as
 * org.microemu.app.Headless sets it up, and presses the keys that the phone would.
 */
public class Phone {
    /**
     * The codes the canvas receives for the soft keys, arrows and fire. Digit keys are sent as
     * their characters, as with key('5').
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The URLs the game handed to platformRequest. */
    public static final List<String> requests = new ArrayList<String>();

    public static GameMidlet start() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up on the current MIDlet's class, so they can only load
                // once the MIDlet exists.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning true tells the game that every request was accepted.
                return true;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // Record stores are kept in memory, so nothing saved outlives the JVM.
        params.add("--rms");
        params.add("memory");
        // Loading GameMidlet with the system class loader lets the tests see the same static
        // fields as the game, such as GameMidlet.canvas and GameUtil.
        params.add("--appclassloader");
        params.add("system");
        params.add("GameMidlet");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        // This starts the MIDlet, which becomes the current one for the cast below.
        emulator.initMIDlet(true);
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits while the phone paints the given number of frames. */
    public static void frames(int count) {
        // The extra frame skips the frame already being painted. For example, at frameCount 10,
        // frames(1) waits for 12.
        int end = GameMidlet.canvas.frameCount + count + 1;
        waitFor(() -> GameMidlet.canvas.frameCount >= end);
    }

    /** Presses a key as the canvas receives it. */
    public static void key(int code) {
        // The press and release run on the test thread. The pause gives the game's own thread time
        // to act on the key.
        GameMidlet.canvas.keyPressed(code);
        GameMidlet.canvas.keyReleased(code);
        pause(10);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Starts the game and answers the music prompt with the key, then opens the main menu. */
    public static GameMidlet toMainMenu(int answer) {
        GameMidlet game = start();
        // The music prompt takes keys only once the splash is waiting for one, at its fifth paint.
        waitFor(() -> SplashScreen.waitingForKey && GameMidlet.canvas.paintCount == 5);
        key(answer);
        waitForState(game, 3);
        // '5' is pressed only after the title screen has its key image.
        waitFor(() -> game.keyImage != null);
        key('5');
        waitForState(game, 5);
        return game;
    }

    /** Moves a menu's cursor from the top to the entry and chooses it. */
    public static void choose(GameMidlet game, int entry) {
        // The menu cursor wraps, so any existing entry is reached. An entry outside the menu loops
        // forever.
        while (game.menu.getSelected() != entry) {
            key(DOWN);
        }
        int state = game.getState();
        key(FIRE);
        // A choice is done when the state changes, a submenu opens or the canvas stops.
        waitFor(() -> game.getState() != state || game.menu.isActive() || !GameMidlet.canvas.running);
    }

    /** Reads a field that the class keeps to itself. */
    public static Object get(Object target, String name) {
        try {
            // Only fields declared on the runtime class itself are found, not inherited ones.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int sceneState(GameMidlet game) {
        // Going through Number accepts a field of any integer width.
        return ((Number) get(game.scene, "state")).intValue();
    }

    public static int cell(GameMidlet game, int x, int y) {
        // The board is indexed [x][y].
        return ((int[][]) get(game.scene, "board"))[x][y];
    }

    /** Moves the board cursor to the cell with the arrow keys. */
    public static void moveTo(GameMidlet game, int x, int y) {
        while (((Number) get(game.scene, "cursorX")).intValue() < x) key(RIGHT);
        while (((Number) get(game.scene, "cursorX")).intValue() > x) key(LEFT);
        while (((Number) get(game.scene, "cursorY")).intValue() < y) key(DOWN);
        while (((Number) get(game.scene, "cursorY")).intValue() > y) key(UP);
    }

    /** Moves the cursor to the cell, presses fire and waits a frame. */
    public static void place(GameMidlet game, int x, int y) {
        // Moves x first, then y. A cell the cursor cannot reach loops forever.
        moveTo(game, x, y);
        key(FIRE);
        frames(1);
    }

    /** Presses the key until the scene reaches the state, as the dialogue pages turn. */
    public static void keyUntil(GameMidlet game, int code, int sceneState) {
        // At most ten presses, one frame apart, before failing.
        for (int i = 0; i < 10 && sceneState(game) != sceneState; i++) {
            key(code);
            frames(1);
        }
        if (sceneState(game) != sceneState) {
            throw new AssertionError("scene state " + sceneState(game) + ", expected " + sceneState);
        }
    }

    /** Waits until the result panel takes keys, after the winning line has blinked. */
    public static void waitForResultPanel(GameMidlet game) {
        // State 5 shows the result, but keys only count once the transition has ended.
        waitFor(() -> sceneState(game) == 5 && !(Boolean) get(game.scene, "transitioning"));
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, int seconds) {
        // Polls every 50 ms, so ten seconds is 200 polls. The check after the loop catches a
        // condition that turned true during the last pause.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            pause(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }

    /** Waits up to ten seconds for the game to reach the state. */
    public static void waitForState(GameMidlet game, int state) {
        waitFor(() -> game.getState() == state);
    }
}
