/*
 * Checks that the splash state shows first with image 0 loaded. By the time the main menu is up,
 * image 0 is released while images 1 and 13 are loaded.
 */
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void splashThenMainMenuWithOnlyItsImages() throws Exception {
        Emulator e = new Emulator();
        assertTrue(e.inState("stateSplash"));
        assertNotNull(e.screen.images[0]);

        e.atMenu();
        assertNull("the splash is dropped", e.screen.images[0]);
        assertNotNull(e.screen.images[1]);
        assertNotNull(e.screen.images[13]);
    }
}
