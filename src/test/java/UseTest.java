/*
 * Checks using units on cells. With none carried, the use entry shows a no-units text, and back
 * from the unit list returns to the map. The wrong unit shows string 9 and changes nothing. The
 * right unit at 5,1 is swapped for unit 1, unlocks sector 1, raises the upper meter and points,
 * and turns the cell's use off.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UseTest {

    @Test
    public void onlyTheExpectedUnitWorks() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.cellMenu(2, 0, 1);
        assertTrue(e.inState("stateNoUnits"));
        assertEquals(e.string(37), e.text("textLines"));
        e.closeText("stateNoUnits");

        e.act(2, 0);
        e.act(3, 4);
        // Back from the unit list returns to the map.
        e.cellMenu(5, 1, 1);
        assertTrue(e.inState("stateUnitChoice"));
        e.press(Canvas.KEY_POUND);
        assertTrue(e.inState("stateMoveCursor"));

        // The coin is the wrong unit: its text, and nothing changes.
        e.cellMenu(5, 1, 1);
        // Right moves the selection from unit 0 to unit 3, the second carried unit.
        e.press(Emulator.RIGHT);
        e.press(Emulator.FIRE);
        assertEquals(e.string(9), e.text("textLines"));
        e.closeText("stateUseText");
        assertEquals("[0, 3]", java.util.Arrays.toString(e.game().units));
        assertEquals(1, e.game().points);
        assertTrue(Cell.get(1).useActive);

        e.use(5, 1, 0);
        assertEquals("[1, 3]", java.util.Arrays.toString(e.game().units));
        assertTrue("the lighthouse opens", Sector.get(1).unlocked);
        assertEquals(3, e.game().upperMeter);
        assertEquals(3, e.game().points);
        assertFalse(Cell.get(1).useActive);
    }
}
