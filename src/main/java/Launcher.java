import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * 错误提示框，显示一段时间后自动关闭
 */
public class Launcher extends Alert {
    private static Image icon;
    private static Display display;

    private Launcher() {
        super("提示");
        setType(AlertType.ERROR);
        setTimeout(3 * 1000);    // 3秒
        setImage(icon);
    }

    public static void init(Image icon, Display d) {
        Launcher.icon = icon;
        Launcher.display = d;
    }

    /**
     * One alert instance is shared and built on first use, so its image is whatever icon was set
     * at that moment. init must run before any message, because display is used without a check.
     */
    private static Launcher instance = null;
    public static int lastCode;

    public static void showError(String message, String detail, int code) {
        if (instance == null) instance = new Launcher();
        lastCode = code;
        instance.setString(message);
        display.setCurrent(instance);
    }

    public static void showMessage(String message, int code) {
        if (instance == null) instance = new Launcher();
        lastCode = code;
        instance.setString(message);
        display.setCurrent(instance);
    }
}
