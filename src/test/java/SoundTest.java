/*
 * Switching sound off from the main menu changes that entry's label id from 23 to 24 and leaves
 * the canvas with no player. After a restart sound stays off, and switching again turns it on with
 * label 23.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SoundTest {

    @Test
    public void switchesAndSurvivesARestart() throws Exception {
        Emulator e = new Emulator().atMenu();
        assertTrue(e.canvas.soundOn);
        e.menu(Emulator.SOUND);
        assertFalse(e.canvas.soundOn);
        assertEquals(24, ((int[]) e.field("menuActions"))[Emulator.SOUND]);
        assertNull(Emulator.get(e.canvas, "player"));

        e = e.restart();
        assertFalse(e.canvas.soundOn);
        assertEquals(24, ((int[]) e.field("menuActions"))[Emulator.SOUND]);
        e.menu(Emulator.SOUND);
        assertTrue(e.canvas.soundOn);
        assertEquals(23, ((int[]) e.field("menuActions"))[Emulator.SOUND]);
    }
}
