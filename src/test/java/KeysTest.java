/*
 * Opens the key settings from the main menu and rebinds the third action to key 0. It checks that
 * the binding table MapScreen.KEY_CODES and the shown key names change at once. After the static
 * table is reset by hand and the MIDlet restarts, the stored binding is loaded again, and key 0
 * then moves the cursor in a new game.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KeysTest {

    @Test
    public void rebindsSavesAndDrivesTheGame() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.menu(Emulator.KEYS);
        assertTrue(e.inState("stateKeys"));
        String[] names = (String[]) e.field("keyNames");
        assertEquals(11, names.length);
        assertEquals(e.canvas.keyName(Canvas.KEY_NUM1), names[0]);

        // Up-right is the third row.
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        // The pause lets any scroll settle before keyScroll is read.
        Thread.sleep(300);
        assertEquals("all rows fit: no scroll", 0, e.intField("keyScroll"));
        e.press(Emulator.FIRE);
        e.press(Canvas.KEY_NUM0);
        assertEquals(Canvas.KEY_NUM0, MapScreen.KEY_CODES[2]);
        assertEquals(e.canvas.keyName(Canvas.KEY_NUM0), names[2]);
        e.press(Canvas.KEY_POUND);
        assertTrue(e.inState("stateMain"));

        // A phone starts with the default bindings; the stored ones replace them.
        MapScreen.KEY_CODES[2] = Canvas.KEY_NUM3;
        e = e.restart();
        assertEquals(Canvas.KEY_NUM0, MapScreen.KEY_CODES[2]);
        e.newGame();
        e.press(Canvas.KEY_NUM0);
        // Key 0 now does the row-lowering move that key 3 had by default, so the cursor ends on
        // 0,0.
        assertEquals(0, e.intField("cursorCol"));
        assertEquals(0, e.intField("cursorRow"));
    }
}
