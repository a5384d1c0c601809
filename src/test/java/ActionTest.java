import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ActionTest {

    @Test
    public void effectsApplyOnClosingAndASpentActionIsDisabled() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.walkTo(2, 0);
        assertEquals(e.string(0), ((String[]) e.field("menuOptions"))[0]);
        e.press(Emulator.FIRE);
        assertTrue(e.inState("stateActionText"));
        assertEquals(Cell.get(0).actionText, e.text("textLines"));
        assertEquals(0, e.game().points);
        e.closeText("stateActionText");
        // The crate hides itself and gives the rope.
        assertFalse(Cell.get(0).visible);
        assertEquals(-1, e.game().location.cells[2][0]);
        assertEquals("[0]", java.util.Arrays.toString(e.game().units));
        assertEquals(1, e.game().points);

        // The barrel is swapped for the broken one, gives the coin and takes a lower pip.
        e.act(3, 4);
        assertFalse(Cell.get(2).visible);
        assertEquals(3, e.game().location.cells[3][4]);
        assertEquals("[0, 3]", java.util.Arrays.toString(e.game().units));
        assertEquals(2, e.game().lowerMeter);

        // The fisherman talks once; then his talk is shown disabled.
        e.walkTo(5, 1);
        assertEquals(e.string(1), ((String[]) e.field("menuOptions"))[0]);
        e.press(Emulator.FIRE);
        e.closeText("stateActionText");
        e.walkTo(5, 1);
        assertFalse(((boolean[]) e.field("menuItemEnabled"))[0]);
        assertEquals(1, e.intField("menuSelected"));
    }
}
