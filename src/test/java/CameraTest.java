/*
 * Drives a new game through the Emulator helpers to check the camera. Moving the cursor shifts the
 * target lastCameraX, and cameraX then reaches it over later updates. Holding the down key scrolls
 * cameraY until it stops at the map's lower bound.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CameraTest {

    @Test
    public void glidesToTheCursorAndPansInsideTheMap() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        int startX = e.intField("cameraX");
        e.moveCursor(5, 1);
        int targetX = e.intField("lastCameraX");
        assertTrue("the target moves with the cursor", targetX > startX);
        // waitFor polls every 20 ms and fails after BOUND_MS, so a camera that never reaches the
        // target fails here.
        e.waitFor("cameraX", new Integer(targetX));

        // Held down, the view stops at the map's bottom corner: 5,4 at y 72, plus 4, less half the
        // screen.
        int bound = 72 + 4 - MainCanvas.screenHeight / 2;
        e.canvas.keyPressed(Emulator.DOWN);
        e.waitFor("cameraY", new Integer(bound));
        // The pause gives later updates a chance to push past the bound, so the equality after it
        // shows the limit holds while the key stays down.
        Thread.sleep(200);
        assertEquals(bound, e.intField("cameraY"));
        e.canvas.keyReleased(Emulator.DOWN);
        assertEquals(0, e.intField("scrollDirY"));
    }
}
