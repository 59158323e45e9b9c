/*
 * Choosing main-menu row 1 must send the home page URL as the first platform request and stop the
 * canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheHomePageAndCloses() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(game, 1);
        assertEquals(SplashScreen.homeUrl, Phone.requests.get(0));
        assertFalse(GameMidlet.canvas.running);
    }
}
