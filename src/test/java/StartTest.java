/*
 * Walks the opening screens: the splash waits for a key after five paints, and the left soft key
 * turns sound on. The title (state 3) takes '5' once its key image has loaded, and the main menu
 * (state 5) moves its cursor and wraps from the top to the last of six entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashMusicPromptTitleAndMainMenu() {
        GameMidlet game = Phone.start();
        assertEquals(0, game.getState());
        Phone.waitFor(() -> SplashScreen.waitingForKey && GameMidlet.canvas.paintCount == 5);
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(GameMidlet.soundOn);
        Phone.waitForState(game, 3);
        Phone.waitFor(() -> game.keyImage != null);
        Phone.key('5');
        Phone.waitForState(game, 5);
        assertEquals(0, game.menu.getSelected());
        Phone.key(Phone.DOWN);
        assertEquals(1, game.menu.getSelected());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals("the cursor wraps to the last of six entries", 5, game.menu.getSelected());
    }
}
