/*
 * Plays the story mode. With no saved record the intro plays first, and a won first level then
 * moves to the next opponent and saves the level and score. A lost level keeps the level and
 * offers it again. Wins and losses are forced by writing stones straight into the board array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void newGameIntroThenAWinMovesOnAndALossOffersTheLevelAgain() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(game, 0);
        Phone.choose(game, 1);
        assertEquals(6, game.getState());
        Phone.choose(game, 0);
        assertEquals("no record: the intro plays", 10, game.getState());
        assertTrue(game.waiting);
        assertNull(game.scene);
        Phone.frames(5);
        // The right soft key leaves the intro. The wait ends once the scene exists and loading has
        // finished.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.scene != null && !game.loading);
        Phone.frames(16);
        assertEquals(GameUtil.playerNames[0], game.scene.opponentSide.getName());
        Phone.keyUntil(game, Phone.LEFT_SOFT, 0);
        int before = game.scene.heroSide.getMp();
        // The hero's points fall on their own during play, and the wait checks that they drop by
        // more than 2.
        Phone.waitFor(() -> game.scene.heroSide.getMp() < before - 2);

        int[][] board = (int[][]) Phone.get(game.scene, "board");
        // Black stones at x = 3..6 on row 7 mean the move at (7,7) makes five and opens the win
        // dialogue, scene state 9.
        for (int x = 3; x < 7; x++) {
            board[x][7] = 1;
        }
        Phone.place(game, 7, 7);
        assertEquals("the win dialogue", 9, Phone.sceneState(game));
        Phone.keyUntil(game, Phone.LEFT_SOFT, 5);
        assertEquals(1, GameUtil.levelIndex);
        assertEquals(game.scene.heroSide.getMp(), GameUtil.baseScore);
        int score = GameUtil.baseScore;
        Phone.waitForResultPanel(game);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !game.loading);
        assertEquals("the next opponent", GameUtil.playerNames[1], game.scene.opponentSide.getName());
        assertEquals("plays its own pattern", 1, ((Number) Phone.get(game.scene, "patternType")).intValue());
        assertEquals(8, Phone.sceneState(game));
        // Zeroing levelIndex before loadProgress shows that the 1 comes from the saved record.
        GameUtil.levelIndex = 0;
        GameUtil.loadProgress();
        assertEquals("the level is saved", 1, GameUtil.levelIndex);
        assertEquals(score, GameUtil.baseScore);

        Phone.keyUntil(game, Phone.LEFT_SOFT, 0);
        board = (int[][]) Phone.get(game.scene, "board");
        // Four white stones on row 9 leave white one move from five. Black's stone at (12,12)
        // hands the computer that move, and the test waits for the dialogue in state 9.
        for (int x = 3; x < 7; x++) {
            board[x][9] = 2;
        }
        Phone.place(game, 12, 12);
        Phone.waitFor(() -> Phone.sceneState(game) == 9);
        Phone.keyUntil(game, Phone.LEFT_SOFT, 5);
        assertEquals("a loss keeps the level", 1, GameUtil.levelIndex);
        Phone.waitForResultPanel(game);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals("是 plays the level again", 0, Phone.sceneState(game));
        assertEquals(0, Phone.cell(game, 12, 12));
        assertEquals(GameUtil.playerNames[1], game.scene.opponentSide.getName());
    }
}
