/*
 * With a save record present, New Game first asks for confirmation. Pound backs out, leaving
 * record "a" byte for byte as it was and the game in memory untouched. Confirming starts over with
 * zero points, both in memory and in the stored record.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameOverSaveTest {

    @Test
    public void asksFirstAndBackKeepsTheSave() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.act(2, 0);
        e.leave();
        e.inGameMenu(2);
        e.waitForState("stateMain");
        byte[] save = Emulator.record("a");

        e.menu(Emulator.NEW_GAME);
        assertTrue(e.inState("stateConfirmNewGame"));
        assertEquals(e.string(38), e.text("bannerLines"));
        e.press(Canvas.KEY_POUND);
        assertTrue(e.inState("stateMain"));
        assertArrayEquals(save, Emulator.record("a"));
        assertEquals(1, e.game().points);

        e.menu(Emulator.NEW_GAME);
        e.press(Emulator.FIRE);
        e.waitForState("stateIntro");
        assertEquals(0, e.game().points);
        // Reading the record again shows the new game is written by the time the intro shows.
        assertEquals(0, new GameState(Emulator.record("a")).points);
    }
}
