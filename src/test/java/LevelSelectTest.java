import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LevelSelectTest {

    @Test
    public void movesPansAndOpensOnlyAvailableSectors() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.leave();
        Sector[][] grid = (Sector[][]) e.field("cells");
        assertEquals("Harbour", grid[3][2].name);
        assertEquals("Market", grid[2][3].name);
        assertEquals("Cave", grid[1][1].name);
        assertNull("the lighthouse is locked", grid[4][0]);
        assertEquals(3, e.cursor()[0]);
        assertEquals(2, e.cursor()[1]);

        // A move off the grid is ignored.
        e.moveCursor(2, 3);
        e.press(Canvas.KEY_NUM7);
        assertEquals(3, e.cursor()[1]);

        // An empty slot, and a sector of level 2 only: nothing opens.
        e.moveCursor(0, 0);
        e.press(Emulator.FIRE);
        e.moveCursor(1, 1);
        e.press(Emulator.FIRE);
        Thread.sleep(300);
        assertTrue(e.inState("stateLevelSelect"));

        // The held joystick pans to the grid's right bound: slot 5,0 at x 80, plus 8, less half
        // the screen.
        e.canvas.keyPressed(Emulator.RIGHT);
        e.waitFor("cameraX", new Integer(80 + 8 - MainCanvas.screenWidth / 2));
        Thread.sleep(200);
        assertEquals(80 + 8 - MainCanvas.screenWidth / 2, e.intField("cameraX"));
        e.canvas.keyReleased(Emulator.RIGHT);

        e.open(2, 3);
        assertEquals("Market", e.game().location.name);
    }
}
