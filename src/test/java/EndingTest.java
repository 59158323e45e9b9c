/*
 * Seeds a saved record at level 4 with score 300 and continues it. The test wins with a prepared
 * five in a row, passes the ending and returns to the main menu. It then checks that a new game
 * asks before overwriting the record, and that confirming plays the intro.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void continueAtTheSavedLevelBeatTheLastOpponentAndSeeTheEnding() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        // Level 4 pairs with playerNames[4], the opponent asserted below.
        GameUtil.levelIndex = 4;
        GameUtil.baseScore = 300;
        GameUtil.saveProgress();
        Phone.choose(game, 0);
        Phone.choose(game, 1);
        Phone.choose(game, 0);
        assertEquals("a record asks before it is overwritten", 22, game.getState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, game.getState());
        Phone.choose(game, 1);
        assertEquals(12, game.getState());
        Phone.frames(16);
        assertEquals(GameUtil.playerNames[4], game.scene.opponentSide.getName());
        assertEquals("the saved score plus the level's pool", 300 + 1000, game.scene.heroSide.getMp());

        Phone.keyUntil(game, Phone.LEFT_SOFT, 0);
        int[][] board = (int[][]) Phone.get(game.scene, "board");
        // Writes four player stones (value 1) straight into the board at (7,3)..(7,6). Placing at
        // (7,7) then makes five in one column and wins.
        for (int y = 3; y < 7; y++) {
            board[7][y] = 1;
        }
        Phone.place(game, 7, 7);
        Phone.keyUntil(game, Phone.LEFT_SOFT, 5);
        Phone.waitForResultPanel(game);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(game, 23);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, game.getState());

        Phone.choose(game, 0);
        Phone.choose(game, 1);
        Phone.choose(game, 0);
        assertEquals(22, game.getState());
        // Left soft confirms the overwrite, while right soft earlier declined it.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("overwriting plays the intro", 10, game.getState());
        assertEquals(true, game.waiting);
    }
}
