/*
 * Sets state 13 and feeds strings straight to the scene's handleNetMessage, with no Bluetooth
 * link. It checks the stone message, the malformed strings that must be ignored, the skill
 * messages and how line data is read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How a scene reads the peer's messages, on a local board. */
public class NetMessageTest {
    private static int field(GameMidlet game, String name) {
        return ((Number) Phone.get(game.scene, name)).intValue();
    }

    @Test
    public void movesSkillsAndLinesAreReadAndBadMessagesDropped() {
        GameMidlet game = Phone.toMainMenu(Phone.RIGHT_SOFT);
        game.setState(13);
        Phone.frames(16);
        GomokuScene scene = game.scene;
        // split takes a multi-character separator whole. A string without the separator comes back
        // as one element.
        assertArrayEquals(new String[] {"1", "2"}, GameUtil.split("1;;2", ";;"));
        assertArrayEquals(new String[] {"12"}, GameUtil.split("12", ";;"));

        // The built type 1 message places a white stone at (3,4) and hands the turn away from the
        // player.
        scene.handleNetMessage(scene.buildNetMessage("1", (byte) 2, (byte) 3, (byte) 4, (byte) 2, 0, ""));
        assertEquals("a white stone at (3,4)", 2, Phone.cell(game, 3, 4));
        assertFalse(scene.playerTurn);
        // The entries are, in order: an occupied cell, 5 in the second field, x = 15 (off a board
        // indexed 0..14), 9 in the fifth field, a letter, too few fields, and a non-numeric type.
        // None may change the board or the turn.
        String[] dropped = {"1;1;3;4;1;0;", "1;5;5;5;1;0;", "1;1;15;5;1;0;", "1;1;5;5;9;0;", "1;a;5;5;1;0;", "1;1;5", "x;1;5;5;1;0;"};
        for (int i = 0; i < dropped.length; i++) {
            scene.handleNetMessage(dropped[i]);
            assertEquals(dropped[i], 2, Phone.cell(game, 3, 4));
            assertEquals(dropped[i], 0, Phone.cell(game, 5, 5));
            assertFalse(dropped[i], scene.playerTurn);
        }

        // Type 4 enters scene state 4 with skillIndex 2, then returns to 0 with cell (6,6) marked
        // 3. The affordability checks show the cost was charged to the opponent's side, which can
        // pay 130 but not 131.
        scene.handleNetMessage("4;0;6;6;0;0;");
        assertEquals(4, Phone.sceneState(game));
        assertEquals(2, field(game, "skillIndex"));
        Phone.waitFor(() -> Phone.sceneState(game) == 0);
        assertEquals("the peer's 禁地", 3, Phone.cell(game, 6, 6));
        assertTrue("is paid by the peer's side", scene.opponentSide.canAfford(130));
        assertFalse(scene.opponentSide.canAfford(131));
        scene.handleNetMessage("3;0;0;0;0;0;");
        assertEquals(1, field(game, "skillIndex"));
        // Extra trailing fields carry line data. Here they set lineDirection 2 and targetY 2, and
        // the second message's line would leave the board, so it changes nothing.
        scene.handleNetMessage("1;1;2;2;1;10000;2;2;2");
        assertEquals(2, field(game, "lineDirection"));
        assertEquals(2, field(game, "targetY"));
        scene.handleNetMessage("1;1;9;9;1;10000;1;11;11");
        assertEquals("a line off the board is not taken", 2, field(game, "lineDirection"));

    }
}
