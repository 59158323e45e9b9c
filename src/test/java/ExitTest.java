/*
 * Opens the exit prompt from the main menu and backs out of it, checking that the music stops and
 * then resumes. It then confirms the prompt and checks that a second LEFT_SOFT alone requests the
 * home page and stops the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitPromptBackRestoresSoundThenExitScreenOpensHomePageAndCloses() {
        GameMidlet game = Phone.toMainMenu(Phone.LEFT_SOFT);
        Phone.choose(game, 5);
        assertEquals(19, game.getState());
        Phone.frames(1);
        // Opening the prompt turns sound off, and the music track drops to -1.
        assertFalse(GameMidlet.soundOn);
        Phone.waitFor(() -> MidiPlayer.currentTrack == -1);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, game.getState());
        assertTrue(GameMidlet.soundOn);
        Phone.waitFor(() -> MidiPlayer.currentTrack == 0);

        Phone.choose(game, 5);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(100, game.getState());
        // Reaching state 100 sends no request yet.
        assertTrue(Phone.requests.isEmpty());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(SplashScreen.homeUrl, Phone.requests.get(0));
        assertFalse(GameMidlet.canvas.running);
    }
}
