/*
 * Runs a two-player game. From the main menu the game reaches face selection (state 21), where
 * each player picks a face. Both players then take turns on one phone until black's fifth stone in
 * a row ends the game, and "yes" starts a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest {
    @Test
    public void twoPlayersChooseFacesTakeTurnsAndFiveInARowWins() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(game, 0);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals(21, game.getState());
        // Player one moves one face right and confirms with the left soft key, giving index 1.
        // Player two moves two faces right, giving index 2, and the game then enters state 13.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(13, game.getState());
        assertEquals(1, game.hero1Index);
        assertEquals(2, game.hero2Index);
        Phone.frames(16);

        for (int x = 3; x < 7; x++) {
            Phone.place(game, x, 7);
            assertEquals(1, Phone.cell(game, x, 7));
            Phone.place(game, x, 9);
            assertEquals("white answers on the same phone", 2, Phone.cell(game, x, 9));
        }
        Phone.place(game, 7, 7);
        Phone.frames(1);
        assertEquals("five in a row ends the game", 5, Phone.sceneState(game));
        assertFalse("black made the last move", game.scene.playerTurn);
        // The winning line starts at x = 3, and lineDirection 0 matches its run along row 7.
        assertEquals(3, ((Number) Phone.get(game.scene, "targetX")).intValue());
        assertEquals(0, ((Number) Phone.get(game.scene, "lineDirection")).intValue());
        Phone.waitForResultPanel(game);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals("yes starts a new game", 0, Phone.sceneState(game));
        assertEquals(0, Phone.cell(game, 7, 7));
        assertTrue(game.scene.playerTurn);
        assertTrue(game.blackTurn);
    }
}
