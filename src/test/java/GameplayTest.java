/*
 * Plays free mode against the computer. It checks that the face selector clamps at both ends, that
 * the computer answers one black stone with exactly one white one, and that a taken cell is
 * refused. It then walks the in-game menu: sound on, help scrolled to its end, and the quit prompt
 * answered no and then yes, which drops the scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayTest {
    @Test
    public void freeModeAgainstTheComputerAndTheInGameMenu() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(game, 0);
        assertEquals(15, game.getState());
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals(20, game.getState());
        Phone.key(Phone.LEFT);
        // LEFT at face 0 stays at 0. Eight RIGHT presses stop at 5, not 8.
        assertEquals("the selector stops at the first face", 0, game.heroIndex);
        for (int i = 0; i < 8; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("and at the last", 5, game.heroIndex);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(14, game.getState());
        assertEquals(GameUtil.playerNames[4], game.scene.opponentSide.getName());
        Phone.frames(16);

        Phone.place(game, 7, 7);
        assertEquals(1, Phone.cell(game, 7, 7));
        Phone.waitFor(() -> game.scene.playerTurn);
        // Counts white cells (value 2) over the whole 15 by 15 board. Any count other than one
        // fails.
        int white = 0;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                white += Phone.cell(game, x, y) == 2 ? 1 : 0;
            }
        }
        assertEquals("the computer answers with one white stone", 1, white);
        // FIRE on a cell that already holds a stone must leave the turn with the player.
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertTrue("a taken cell takes no stone", game.scene.playerTurn);

        Phone.key(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertEquals("the in-game menu", 1, Phone.sceneState(game));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("its second row switches sound on", GameMidlet.soundOn);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals("help", 12, Phone.sceneState(game));
        for (int i = 0; i < 60; i++) {
            Phone.key(Phone.DOWN);
        }
        // scrollY moves 18 px per row and stops when the last line is in view. For example, 20
        // help lines with 8 visible rows give -(20-8)*18 = -216.
        assertEquals(-(GameUtil.helpText.length - game.visibleRows) * 18, game.scrollY);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertEquals(1, Phone.sceneState(game));
        // Four DOWN presses from where the menu returns after help reach the quit row. The same
        // count is used again below after the prompt is declined.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals("the quit prompt", 100, Phone.sceneState(game));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertEquals("no goes back to the menu", 1, Phone.sceneState(game));
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        // FIRE opens the quit prompt again, and LEFT_SOFT answers yes.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("yes leaves to the main menu", 5, game.getState());
        assertNull(game.scene);
    }
}
