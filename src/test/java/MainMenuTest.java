/*
 * Checks the main menu at start: the label ids of its seven entries, and that left and right wrap
 * the selection around. It also checks that Continue and Save are disabled and that choosing them
 * changes no state, status text or game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {

    @Test
    public void cyclesAndDisabledEntriesDoNothing() throws Exception {
        Emulator e = new Emulator().atMenu();
        int[] labels = (int[]) e.field("menuActions");
        assertEquals("[10, 11, 12, 23, 13, 14, 15]", java.util.Arrays.toString(labels));
        assertEquals(0, e.intField("menuIndex"));
        e.press(Emulator.LEFT);
        assertEquals(6, e.intField("menuIndex"));
        // Seven right presses from entry 6 go once round the menu and end on entry 6 again.
        for (int i = 0; i < 7; ++i) {
            e.press(Emulator.RIGHT);
        }
        assertEquals(6, e.intField("menuIndex"));

        // No save record and no game in memory: Continue and Save are grey and do nothing.
        boolean[] enabled = (boolean[]) e.field("menuEnabled");
        assertFalse(enabled[Emulator.CONTINUE]);
        assertFalse(enabled[Emulator.SAVE]);
        e.menu(Emulator.CONTINUE);
        e.menu(Emulator.SAVE);
        // The pause gives any deferred change time to happen before the state is checked.
        Thread.sleep(300);
        assertTrue(e.inState("stateMain"));
        assertEquals("", e.field("statusText"));
        assertEquals(null, e.game());
    }
}
