/*
 * Starts a new game on a fresh emulator and, once the intro shows, reads the stores it rebuilt.
 * The game record in store "a" starts at level 1 in the Harbour with no points or units and a
 * target of 12. Store "l" holds four sector records, and cell 0 has its action text. Closing the
 * intro puts the player at 0,1.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NewGameTest {

    @Test
    public void rebuildsTheStoresAndShowsTheIntro() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.menu(Emulator.NEW_GAME);
        assertEquals(e.string(16), e.field("statusText"));

        e.waitForState("stateIntro");
        assertEquals(e.string(40), e.text("textLines"));
        GameState saved = new GameState(Emulator.record("a"));
        assertEquals(1, saved.level.number);
        assertEquals("Harbour", saved.location.name);
        assertEquals(0, saved.points);
        assertEquals(12, saved.pointsNeeded);
        assertNull(saved.units);
        RecordStore sectors = RecordStore.openRecordStore("l", false);
        assertEquals(4, sectors.getNumRecords());
        sectors.closeRecordStore();
        assertEquals("Inside the old crate lies a coil of rope. You take it.", Cell.get(0).actionText);

        e.closeText("stateIntro");
        e.waitForState("stateMoveCursor");
        assertEquals(0, e.game().playerCol);
        assertEquals(1, e.game().playerRow);
    }
}
