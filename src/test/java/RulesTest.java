/*
 * Checks the board rules by pressing keys. One game is started for the whole class and reaches the
 * main menu, and each test opens a fresh game with newGame. Stones are placed with Phone.place,
 * and the scene's private state and board are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the games rest on, on boards set up with the keys (state 13 is two players). */
public class RulesTest {
    private static GameMidlet game;

    @BeforeClass
    public static void startTheGame() {
        game = Phone.toMainMenu(Phone.RIGHT_SOFT);
    }

    /**
     * The game returns to state 5, the main menu that toMainMenu waits for, before it enters the
     * wanted state, and then waits 16 frames before any key is sent.
     */
    private static void newGame(int state) {
        game.setState(5);
        game.setState(state);
        Phone.frames(16);
    }

    @Test
    public void sixInARowIsNoWin() {
        newGame(13);
        int[] blacks = {2, 3, 4, 6, 7, 8};
        for (int i = 0; i < blacks.length; i++) {
            Phone.place(game, blacks[i], 7);
            Phone.place(game, 2 * i, 0);
        }
        // This stone joins the two black groups into one unbroken line from x = 2 to x = 8, longer
        // than five. White's stones on row 0 sit two cells apart, so they never line up.
        Phone.place(game, 5, 7);
        Phone.frames(1);
        assertEquals("长连不算赢", 7, Phone.sceneState(game));
        Phone.key(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals("play goes on with white", 0, Phone.sceneState(game));
        assertFalse(game.scene.playerTurn);
    }

    @Test
    public void blackMayNotMakeTwoOpenThrees() {
        newGame(13);
        // Two black pairs meet at (7,7), one across row 7 and one down column 7, so a stone there
        // would make two open threes at once. White's replies go down column 0 at y = 0, 2, 4 and
        // 6.
        int[][] blacks = {{5, 7}, {6, 7}, {7, 5}, {7, 6}};
        for (int i = 0; i < blacks.length; i++) {
            Phone.place(game, blacks[i][0], blacks[i][1]);
            Phone.place(game, 0, 2 * i);
        }
        Phone.place(game, 7, 7);
        assertEquals("the stone is refused", 0, Phone.cell(game, 7, 7));
        assertTrue(game.scene.playerTurn);
        assertEquals("3-3禁手", 6, Phone.sceneState(game));
        Phone.key(Phone.LEFT_SOFT);
        Phone.place(game, 10, 10);
        assertEquals(1, Phone.cell(game, 10, 10));
    }

    @Test
    public void computerBlocksAFour() {
        // heroIndex is set before state 14 starts. The board is written directly: white at (3,7)
        // closes the left end of black's row 4..6, so black's stone at (7,7) makes four with only
        // (8,7) open for the computer's block.
        game.heroIndex = 1;
        newGame(14);
        int[][] board = (int[][]) Phone.get(game.scene, "board");
        board[3][7] = 2;
        board[4][7] = 1;
        board[5][7] = 1;
        board[6][7] = 1;
        Phone.place(game, 7, 7);
        Phone.waitFor(() -> game.scene.playerTurn);
        assertEquals(2, Phone.cell(game, 8, 7));
    }

    /**
     * The left soft key opens the skill panel, scene state 3. Each RIGHT press moves one skill
     * along from skill 0, and fire buys the chosen skill.
     */
    private static void buySkill(int skill) {
        Phone.key(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals(3, Phone.sceneState(game));
        for (int i = 0; i < skill; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        Phone.frames(1);
    }

    private static int shownPoints() {
        return ((Number) Phone.get(game.scene.heroSide, "displayHp")).intValue();
    }

    /**
     * canAfford is true at the given points and false one above them, which pins the exact value.
     * The shown bar must then reach that value and still hold it two frames later.
     */
    private static void assertPoints(int points) {
        assertTrue(game.scene.heroSide.canAfford(points));
        assertFalse(game.scene.heroSide.canAfford(points + 1));
        Phone.waitFor(() -> shownPoints() == points);
        Phone.frames(2);
        assertEquals("the bar stops at the points", points, shownPoints());
    }

    @Test
    public void skillsCostTheirPointsAndWork() {
        newGame(13);
        // The points go 200 → 150 after skill 0 (50 points), → 90 after skill 1 (60), and → 20
        // after skill 2 (70).
        assertPoints(200);
        Phone.place(game, 7, 7);
        Phone.place(game, 7, 8);

        buySkill(0);
        Phone.waitFor(() -> Phone.sceneState(game) == 0);
        assertEquals("悔棋 takes back both stones", 0, Phone.cell(game, 7, 7));
        assertEquals(0, Phone.cell(game, 7, 8));
        assertPoints(150);
        buySkill(0);
        assertEquals("one skill a turn", 3, Phone.sceneState(game));
        Phone.key(Phone.RIGHT_SOFT);

        // Black builds x = 3..6 on row 7, so both (2,7) and (7,7) would complete five. Those are
        // the two cells the hint may point to.
        for (int x = 3; x < 7; x++) {
            Phone.place(game, x, 7);
            Phone.place(game, 0, 2 * x);
        }
        buySkill(1);
        Phone.waitFor(() -> Phone.sceneState(game) == 0);
        byte[] hint = (byte[]) Phone.get(game.scene, "suggestedMove");
        assertTrue("搜索 points at a winning cell", (hint[0] == 2 || hint[0] == 7) && hint[1] == 7);
        assertTrue((Boolean) Phone.get(game.scene, "showSuggestion"));
        assertPoints(90);

        Phone.place(game, 12, 12);
        Phone.place(game, 14, 12);
        buySkill(2);
        Phone.moveTo(game, 7, 7);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.sceneState(game) == 0);
        assertEquals("禁地 blocks the cell", 3, Phone.cell(game, 7, 7));
        assertPoints(20);
        Phone.place(game, 7, 7);
        assertTrue("nobody may take it", game.scene.playerTurn);

        Phone.place(game, 12, 10);
        Phone.place(game, 14, 10);
        buySkill(0);
        assertEquals("技能值不足 keeps the panel", 3, Phone.sceneState(game));
        assertPoints(20);
    }
}
