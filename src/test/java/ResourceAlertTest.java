/*
 * Checks that loading a missing image returns null and, after a short pause for the display to
 * switch, leaves an Alert on screen showing the expected load-failure message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ResourceAlertTest {
    @Test
    public void anImageThatFailsToLoadShowsTheAlert() {
        GameMidlet game = Phone.start();
        assertNull(GameUtil.loadImage("/g/missing.png"));
        Phone.pause(200);
        assertTrue(Display.getDisplay(game).getCurrent() instanceof Alert);
        assertEquals("载入资源失败", ((Alert) Display.getDisplay(game).getCurrent()).getString());
    }
}
