/*
 * Starts a new campaign from the main menu and walks the intro's phases 0 to 3. It turns pages
 * with LEFT_SOFT in phase 0 and FIRE in phase 2, then waits until the first opponent's scene has
 * finished loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntroTest {
    private static int dhPhase(GameMidlet game) {
        return ((Number) Phone.get(game, "dhPhase")).intValue();
    }

    /**
     * Waits for the phase with a page ready, then presses the key at most three times, stopping as
     * soon as dhReady goes false.
     */
    private static void turnPagesAt(GameMidlet game, int phase, int key) {
        Phone.waitFor(() -> dhPhase(game) == phase && (Boolean) Phone.get(game, "dhReady"), 30);
        for (int i = 0; i < 3 && (Boolean) Phone.get(game, "dhReady"); i++) {
            Phone.key(key);
        }
    }

    @Test
    public void theIntroPlaysItsFourPhasesWithItsPagesAndStartsTheCampaign() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(game, 0);
        Phone.choose(game, 1);
        Phone.choose(game, 0);
        assertEquals(10, game.getState());
        turnPagesAt(game, 0, Phone.LEFT_SOFT);
        Phone.waitFor(() -> dhPhase(game) == 1);
        // Phase 1 still has no game scene.
        assertNull(game.scene);
        turnPagesAt(game, 2, Phone.FIRE);
        Phone.waitFor(() -> dhPhase(game) == 3, 30);
        // Loading must finish too, not just the scene appear, before the opponent is read.
        Phone.waitFor(() -> game.scene != null && !game.loading, 30);
        assertEquals(GameUtil.playerNames[0], game.scene.opponentSide.getName());
    }
}
