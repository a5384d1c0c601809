/*
 * Reaches a mid-level state, saves it from the main menu, restarts the MIDlet and continues. It
 * then checks that location, player tile, points, lower meter, units, the hidden crate and the
 * swapped barrel all come back as they were.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SaveTest {

    @Test
    public void continueFindsExactlyTheSavedState() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.act(2, 0);
        e.act(3, 4);
        e.walkTo(4, 2);
        e.inGameMenu(2);
        e.waitForState("stateMain");
        e.menu(Emulator.SAVE);
        // The status text string 19 marks that the save has finished, so the restart cannot come
        // before it.
        e.waitFor("statusText", e.string(19));

        e = e.restart();
        e.menu(Emulator.CONTINUE);
        e.waitForState("stateMoveCursor");
        GameState game = e.game();
        assertEquals("Harbour", game.location.name);
        assertEquals(4, game.playerCol);
        assertEquals(2, game.playerRow);
        assertEquals(1, game.points);
        assertEquals(2, game.lowerMeter);
        assertEquals("[0, 3]", java.util.Arrays.toString(game.units));
        assertFalse(Cell.get(0).visible);
        assertEquals(3, game.location.cells[3][4]);
    }
}
