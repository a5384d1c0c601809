import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in this JVM as MicroEmulator's headless mode starts it, and drives it through
 * MainCanvas's own key methods. Every test class gets a JVM of its own (see the pom).
 */
final class Emulator {

    static final int LEFT = -3, RIGHT = -4, DOWN = -2, FIRE = -5;
    static final int BOUND_MS = 30000;
    /** Main-menu entries by position. */
    static final int NEW_GAME = 0, CONTINUE = 1, SAVE = 2, SOUND = 3, KEYS = 4, CREDITS = 5, EXIT = 6;

    final MainCanvas canvas;
    final MapScreen screen;

    /** Starts the emulator and the MIDlet, and waits for the canvas; the splash is still up. */
    Emulator() throws Exception {
        this(null);
    }

    private Emulator(Displayable old) throws Exception {
        if (old == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + BOUND_MS;
        // The emulator makes the canvas current through its event queue.
        while (!(shown() instanceof MainCanvas) || shown() == old) {
            assertTrue("the canvas never showed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        canvas = (MainCanvas) shown();
        screen = (MapScreen) get(canvas, "screen");
    }

    static Displayable shown() {
        return MIDletBridge.getCurrentMIDlet() == null ? null
            : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Ends the MIDlet with Exit on the main menu and starts it again in the same emulator. */
    Emulator restart() throws Exception {
        menu(EXIT);
        return new Emulator(canvas).atMenu();
    }

    Emulator atMenu() throws Exception {
        waitForState("stateMain");
        return this;
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Presses the key once the curtains are still, since keys are ignored while they move. */
    void pressWhenStill(int keyCode) throws Exception {
        waitFor("slideDir", new Integer(0));
        press(keyCode);
    }

    Object field(String name) throws Exception {
        return get(screen, name);
    }

    int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    boolean inState(String stateName) throws Exception {
        return field(stateName) == ((StateMachine) field("navigator")).current();
    }

    GameState game() throws Exception {
        return (GameState) field("gameState");
    }

    String string(int id) throws Exception {
        return ((String[]) field("strings"))[id];
    }

    /**
     * Waits for the state, with no deferred action left to run. It looks under the canvas's lock,
     * so the state's enter work is done.
     */
    void waitForState(String stateName) throws Exception {
        long end = System.currentTimeMillis() + BOUND_MS;
        while (true) {
            synchronized (get(canvas, "lock")) {
                if (inState(stateName) && intField("pendingAction") == -1) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("never reached " + stateName);
            }
            Thread.sleep(20);
        }
    }

    void waitFor(String fieldName, Object value) throws Exception {
        long end = System.currentTimeMillis() + BOUND_MS;
        while (!value.equals(field(fieldName))) {
            if (System.currentTimeMillis() > end) {
                fail(fieldName + " never became " + value + ", is " + field(fieldName));
            }
            Thread.sleep(20);
        }
    }

    /** Selects the main-menu entry with right presses, and confirms it. */
    void menu(int entry) throws Exception {
        while (intField("menuIndex") != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Starts a new game from the main menu and closes the intro text, into cursor mode. */
    void newGame() throws Exception {
        menu(NEW_GAME);
        if (inState("stateConfirmNewGame")) {
            press(FIRE);
        }
        waitForState("stateIntro");
        closeText("stateIntro");
        waitForState("stateMoveCursor");
    }

    /** Moves the cursor with the number keys; a move off the map would be ignored. */
    void moveCursor(int col, int row) throws Exception {
        while (cursor()[0] != col || cursor()[1] != row) {
            int[] at = cursor();
            if (at[0] != col) {
                pressWhenStill(at[0] < col ? Canvas.KEY_NUM9 : Canvas.KEY_NUM1);
            } else {
                pressWhenStill(at[1] < row ? Canvas.KEY_NUM7 : Canvas.KEY_NUM3);
            }
            assertTrue("the cursor did not move", at[0] != cursor()[0] || at[1] != cursor()[1]);
        }
    }

    /** Walks to a tile of the open map, or next to the cell standing on it. */
    void walkTo(int col, int row) throws Exception {
        moveCursor(col, row);
        pressWhenStill(FIRE);
        long end = System.currentTimeMillis() + BOUND_MS;
        while (inState("stateWalk")) {
            assertTrue("the walk never ended", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The walk's last step and the cell menu come in one update, under the canvas's lock.
        synchronized (get(canvas, "lock")) {
        }
    }

    /** Walks to the cell and chooses a cell-menu entry (0 the action, 1 use a unit). */
    void cellMenu(int col, int row, int entry) throws Exception {
        walkTo(col, row);
        assertTrue("no cell menu", inState("stateCellMenu"));
        for (int i = 0; i < entry; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The cell's action, read to the end. */
    void act(int col, int row) throws Exception {
        cellMenu(col, row, 0);
        closeText("stateActionText");
    }

    /** Uses the carried unit with this id on the cell and reads the text to the end. */
    void use(int col, int row, int unit) throws Exception {
        cellMenu(col, row, 1);
        while (game().units[intField("selUnit")] != unit) {
            press(RIGHT);
        }
        press(FIRE);
        closeText("stateUseText");
    }

    /** From cursor mode: walks to the start tile, which leaves for the level select. */
    void leave() throws Exception {
        byte[][] tiles = game().location.tiles;
        for (int col = 0; col < tiles.length; ++col) {
            for (int row = 0; row < tiles[col].length; ++row) {
                if (tiles[col][row] == 2) {
                    walkTo(col, row);
                }
            }
        }
        waitForState("stateLevelSelect");
    }

    /** On the level select: opens the sector in this grid slot. */
    void open(int col, int row) throws Exception {
        moveCursor(col, row);
        press(FIRE);
        waitForState("stateMoveCursor");
    }

    int[] cursor() throws Exception {
        return new int[] { intField("cursorCol"), intField("cursorRow") };
    }

    /** Reads a text box to its end with confirm; the box shows 3 lines at a time. */
    void closeText(String stateName) throws Exception {
        while (true) {
            waitFor("slideDir", new Integer(0));
            if (!inState(stateName)) {
                return;
            }
            press(FIRE);
        }
    }

    /** The lines of the text box, joined again. */
    String text(String linesField) throws Exception {
        String[] lines = (String[]) field(linesField);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            joined.append(lines[i]);
        }
        return joined.toString();
    }

    /** Back on a map or the level select, then the in-game menu's entry. */
    void inGameMenu(int entry) throws Exception {
        press(Canvas.KEY_POUND);
        while (intField("menuSelected") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
