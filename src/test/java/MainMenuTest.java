/*
 * Shares one game, started with music at the main menu, across all its tests. Before each test the
 * game is forced back to state 5, so the tests can run in any order. The tests toggle sound from
 * the menu, scroll help and about to both ends and back, and pause and resume the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

public class MainMenuTest {
    private static GameMidlet game;

    @BeforeClass
    public static void startWithMusic() {
        game = Phone.toMainMenu(Phone.LEFT_SOFT);
    }

    @Before
    public void backToMainMenu() {
        // Only switches state when needed, then runs a frame so the menu is drawn before keys
        // arrive.
        if (game.getState() != 5) {
            game.setState(5);
        }
        Phone.frames(1);
    }

    @Test
    public void soundEntrySwitchesMusicOffAndOn() {
        Phone.waitFor(() -> MidiPlayer.currentTrack == 0);
        Phone.choose(game, 2);
        assertFalse(GameMidlet.soundOn);
        // The menu stays open, so FIRE below toggles the same sound entry back on.
        assertTrue("the menu stays open", game.menu.isActive());
        Phone.waitFor(() -> MidiPlayer.currentTrack == -1);
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertTrue(GameMidlet.soundOn);
        Phone.waitFor(() -> MidiPlayer.currentTrack == 0);
    }

    @Test
    public void helpAndAboutScrollWithinTheirLinesAndReturn() {
        String[][] texts = {GameUtil.helpText, GameUtil.aboutText};
        // Entry 3 is help and entry 4 is about. Their states are 13+entry, that is 16 and 17, and
        // texts[entry-3] picks the matching lines.
        for (int entry = 3; entry <= 4; entry++) {
            Phone.choose(game, entry);
            assertEquals(13 + entry, game.getState());
            for (int i = 0; i < 60; i++) {
                Phone.key(Phone.DOWN);
            }
            // Sixty DOWN presses exceed any length here, so scrollIndex must stop at the lines
            // minus visibleRows. Sixty UP presses must bring both indexes back to 0.
            assertEquals(texts[entry - 3].length - game.visibleRows, game.scrollIndex);
            for (int i = 0; i < 60; i++) {
                Phone.key(Phone.UP);
            }
            assertEquals(0, game.scrollIndex);
            assertEquals(0, game.scrollY);
            Phone.key(Phone.RIGHT_SOFT);
            assertEquals(5, game.getState());
            Phone.frames(2);
            // Back at state 5, the menu grows in behind a box animation that is still running
            // after two frames.
            assertFalse("the menu comes back under growing boxes", game.dialog.isDone());
            Phone.waitFor(() -> game.dialog.isDone());
        }
    }

    @Test
    public void pausedAppShowsThePauseScreenUntilHash() throws MIDletStateChangeException {
        Phone.waitFor(() -> MidiPlayer.currentTrack == 0);
        // Pausing and starting again puts the canvas on its pause screen and stops the music.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        Phone.waitFor(() -> GameMidlet.canvas.isPaused);
        Phone.frames(1);
        Phone.waitFor(() -> MidiPlayer.currentTrack == -1);
        // DOWN must not move the menu selection while paused. Only '#' resumes, which also
        // restarts track 0.
        Phone.key(Phone.DOWN);
        assertEquals("keys other than # wait", 0, game.menu.getSelected());
        Phone.key('#');
        assertFalse(GameMidlet.canvas.isPaused);
        Phone.waitFor(() -> MidiPlayer.currentTrack == 0);
        assertEquals(5, game.getState());
    }
}
