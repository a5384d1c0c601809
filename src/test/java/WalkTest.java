import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WalkTest {

    @Test
    public void shortestRouteAlongColumnsAndRows() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        // The cursor stays inside the map.
        e.press(Canvas.KEY_NUM1);
        assertEquals(0, e.cursor()[0]);

        // The island at 5,4 has gaps on both sides: no route, no walk.
        e.walkTo(5, 4);
        assertTrue(e.inState("stateMoveCursor"));
        assertEquals(0, e.game().playerCol);
        assertEquals(1, e.game().playerRow);

        // To 4,2 the gaps in column 3 force a way round through row 3: 7 steps.
        e.moveCursor(4, 2);
        e.press(Emulator.FIRE);
        int steps = 0, col = 0, row = 1;
        long end = System.currentTimeMillis() + Emulator.BOUND_MS;
        while (e.inState("stateWalk") && System.currentTimeMillis() < end) {
            GameState game = e.game();
            int nowCol = game.playerCol, nowRow = game.playerRow;
            if (nowCol != col || nowRow != row) {
                assertEquals("one step along a column or a row", 1,
                    Math.abs(nowCol - col) + Math.abs(nowRow - row));
                assertTrue(e.intField("walkDir") >= 0);
                col = nowCol;
                row = nowRow;
                ++steps;
            }
            Thread.sleep(10);
        }
        assertEquals(4, e.game().playerCol);
        assertEquals(2, e.game().playerRow);
        assertEquals(7, steps);

        // Stopping next to the fisherman, whose talk is active, opens the cell menu.
        e.walkTo(5, 1);
        assertTrue(e.inState("stateCellMenu"));
        assertEquals(1, Math.max(Math.abs(e.game().playerCol - 5), Math.abs(e.game().playerRow - 1)));
    }
}
