/*
 * Opens the credits from the main menu and waits until the scroll position creditPos reaches 10.
 * It then checks that pressing key 7 returns to the main menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CreditsTest {

    @Test
    public void riseUntilAnyKey() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.menu(Emulator.CREDITS);
        assertTrue(e.inState("stateCredits"));
        e.waitFor("creditPos", new Integer(10));
        e.press(Canvas.KEY_NUM7);
        assertTrue(e.inState("stateMain"));
    }
}
