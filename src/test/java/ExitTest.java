/*
 * Chooses Exit on the main menu and checks that the canvas has cleared its loop field at once. It
 * then waits until the emulator shows something other than the canvas.
 */
import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExitTest {

    @Test
    public void endsTheMidlet() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.menu(Emulator.EXIT);
        assertNull(Emulator.get(e.canvas, "loop"));
        long end = System.currentTimeMillis() + Emulator.BOUND_MS;
        while (Emulator.shown() == e.canvas) {
            assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
