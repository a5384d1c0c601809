/*
 * Walks the in-game menu opened with the pound key. With no units, the first entry is disabled and
 * the selection starts on the second. Status shows the level summary, and Items shows each carried
 * unit's description and wraps between them. The third entry returns to the main menu with the
 * game kept and Save enabled.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class InGameMenuTest {

    @Test
    public void itemsStatusAndMainMenu() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.press(Canvas.KEY_POUND);
        assertTrue(e.inState("stateInGameMenu"));
        assertFalse("no units", ((boolean[]) e.field("menuItemEnabled"))[0]);
        assertEquals(1, e.intField("menuSelected"));

        e.press(Emulator.FIRE);
        assertTrue(e.inState("stateStatus"));
        assertEquals(e.game().level.summary, e.text("statLines"));
        e.press(Emulator.FIRE);
        e.press(Canvas.KEY_POUND);
        assertTrue(e.inState("stateMoveCursor"));

        // These two actions give units 0 and 3, so the item list has two entries to move between.
        e.act(2, 0);
        e.act(3, 4);
        e.inGameMenu(0);
        assertTrue(e.inState("stateItems"));
        assertEquals(UnitType.get(0).description, e.text("listLines"));
        e.press(Emulator.RIGHT);
        assertEquals(1, e.intField("selUnit"));
        assertEquals(UnitType.get(3).description, e.text("listLines"));
        // Key 2 scrolls the description one line, which listScroll counts.
        e.press(Canvas.KEY_NUM2);
        assertEquals(1, e.intField("listScroll"));
        // With two units, right from the second wraps back to the first.
        e.press(Emulator.RIGHT);
        assertEquals(0, e.intField("selUnit"));
        e.press(Emulator.FIRE);
        assertTrue(e.inState("stateInGameMenu"));

        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.waitForState("stateMain");
        assertNotNull("the game stays in memory", e.game());
        assertTrue(((boolean[]) e.field("menuEnabled"))[Emulator.SAVE]);
    }
}
