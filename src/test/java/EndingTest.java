/*
 * Plays a whole run from a new game, acting and using units across several sectors until level 1
 * ends, then finishes level 2 in the Cave. It checks each screen the endings pass through in
 * order: level end text, title, next-level text, then final text, logo and the ending statistics.
 * Afterwards no game is in memory and Continue is greyed out.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class EndingTest {

    @Test
    public void twoLevelsThenTheEndingShortOfTheTarget() throws Exception {
        Emulator e = new Emulator().atMenu();
        e.newGame();
        e.act(2, 0);
        e.use(5, 1, 0);
        e.leave();
        e.open(2, 3);
        e.act(4, 3);
        e.leave();
        e.open(4, 0);
        e.use(2, 0, 1);

        // The level table is kept before the end screens, since game().level refers to level 2
        // once the next level opens.
        LevelTable first = e.game().level;
        e.waitForState("stateLevelEnd");
        assertEquals(1, ((Integer) Emulator.get(e.canvas, "track")).intValue());
        assertEquals("Harbour", e.game().location.name);
        assertEquals(first.texts[0], e.text("textLines"));
        throughTitle(e);
        e.waitForState("stateNextLevel");
        assertEquals(first.texts[1], e.text("textLines"));
        e.closeText("stateNextLevel");
        e.waitForState("stateMoveCursor");
        assertEquals(2, e.game().level.number);
        assertEquals("Cave", e.game().location.name);
        assertFalse("the harbour is locked", Sector.get(0).unlocked);

        // Giving unit 2 at the cave's tile 4,1 ends the last level.
        e.use(4, 1, 2);
        LevelTable last = e.game().level;
        e.waitForState("stateLevelEnd");
        throughTitle(e);
        e.waitForState("stateFinalText");
        assertEquals(last.texts[1], e.text("textLines"));
        e.closeText("stateFinalText");
        e.waitForState("stateLogo");
        e.press(Emulator.FIRE);
        e.waitForState("stateEnding");
        assertEquals(9, e.game().points);
        assertNull("the last unit given away leaves none", e.game().units);
        assertEquals(e.string(22), e.text("statLines"));
        e.press(Emulator.FIRE);
        e.waitForState("stateMain");
        assertNull(e.game());
        // A finished game leaves no record to continue from.
        assertFalse(((boolean[]) e.field("menuEnabled"))[Emulator.CONTINUE]);
    }

    /** Reads the level's end text, then leaves the title screen that follows. */
    private static void throughTitle(Emulator e) throws Exception {
        e.closeText("stateLevelEnd");
        e.waitForState("stateTitle");
        e.pressWhenStill(Emulator.FIRE);
    }
}
