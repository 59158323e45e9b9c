import javax.microedition.lcdui.Graphics;

/**
 * The in-game "quit?" prompt: a dialog frame with a soft label on each side.
 */
public class ExitDialog {
    private GameMidlet app;

    public ExitDialog(GameMidlet app) {
        this.app = app;
    }

    public void paint(Graphics graphics) {
        app.drawDialogFrame(graphics, 120, 160 - 35, 36);
    }

    /**
     * Draws only the label. The frame is drawn by paint.
     */
    public void paintAt(Graphics graphics, int side, String label) {
        app.drawName(graphics, label, side);
    }
}
