/*
 * Checks the main menu's Continue entry in three cases. With the game still in memory, it goes
 * straight back to cursor mode at the player's tile. After a restart, it reads the saved record
 * and opens the level select. With record 1 of store "a" overwritten by one byte, it shows a
 * status text and greys Continue out.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ContinueTest {

    @Test
    public void opensWhereItWasAndABrokenRecordDisablesIt() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.walkTo(1, 2);

        // The game in memory, at its location; the intro does not show again.
        e.inGameMenu(2);
        e.waitForState("stateMain");
        e.menu(Emulator.CONTINUE);
        e.waitForState("stateMoveCursor");
        assertEquals(1, e.game().playerCol);
        assertEquals(2, e.game().playerRow);

        // The saved record, on the level select.
        e.leave();
        e.inGameMenu(2);
        e.waitForState("stateMain");
        // restart exits and starts the MIDlet again in the same emulator, so the game in memory is
        // gone while the in-memory record stores stay.
        e = e.restart();
        assertNull(e.game());
        e.menu(Emulator.CONTINUE);
        e.waitForState("stateLevelSelect");
        assertNull(e.game().location);

        e.inGameMenu(2);
        e.waitForState("stateMain");
        RecordStore save = RecordStore.openRecordStore("a", false);
        // This one-byte record replaces the saved game, and the test expects Continue to reject
        // it.
        save.setRecord(1, new byte[] { 1 }, 0, 1);
        save.closeRecordStore();
        e = e.restart();
        e.menu(Emulator.CONTINUE);
        e.waitFor("statusText", e.string(18));
        assertFalse(((boolean[]) e.field("menuEnabled"))[Emulator.CONTINUE]);
    }
}
