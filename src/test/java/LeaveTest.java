/*
 * Leaves the Harbour through its start tile after one action, then reads the record stores
 * directly. Store "a" holds a game with no location and one point. Store "d" holds the crate, read
 * as cell 0, still hidden.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LeaveTest {

    @Test
    public void theExitSavesAndOpensTheLevelSelect() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.act(2, 0);
        e.leave();
        GameState saved = new GameState(Emulator.record("a"));
        assertNull(saved.location);
        assertEquals(1, saved.points);
        Cell crate = Cell.read(new DataInputStream(new ByteArrayInputStream(Emulator.record("d"))), 0);
        assertFalse(crate.visible);
    }
}
