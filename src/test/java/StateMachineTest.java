/*
 * Tests StateMachine on its own, with a canvas stub whose enter and leave hooks append to a log,
 * and three states chained a to b to c by one transition token. The logs show which of push,
 * change, pop and start call the hooks. They also show that changeWith and changeAfter delay a
 * change, by a count of resume calls or by elapsed update time.
 */
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StateMachineTest {

    /** Writes down each enter (+) and leave (-) by the state's name. */
    static final class Recorder extends GameCanvasBase {
        final StringBuffer log = new StringBuffer();
        final ScreenState a = new ScreenState(), b = new ScreenState(), c = new ScreenState();

        String name(ScreenState s) {
            // Any state other than a or b is logged as c.
            return s == a ? "a" : s == b ? "b" : "c";
        }

        public void onScreenEnter(ScreenState s) {
            log.append("+" + name(s));
        }

        public void onScreenLeave(ScreenState s) {
            log.append("-" + name(s));
        }

        public void paint(Graphics g) {
        }

        public void keyPressed(int direction, int action) {
        }

        public void onKeyReleased(int direction, int action) {
        }

        public void onKeyRepeated(int direction, int action) {
        }

        public void update(long elapsed) {
        }

        public void handleDeferredAction() {
        }
    }

    /**
     * JUnit makes a new instance of the class for each test method, so each test gets a fresh
     * Recorder and an empty log.
     */
    private final Recorder r = new Recorder();
    private final Object next = new Object();

    /** a, b and c in a row by the token next, started at a. */
    private StateMachine started() {
        r.a.addTransition(next, r.b);
        r.b.addTransition(next, r.c);
        StateMachine m = new StateMachine(r);
        m.start(r.a);
        return m;
    }

    @Test
    public void pushPopChangeAndStart() {
        StateMachine m = started();
        m.push(next);
        m.change(next);
        // push enters b without leaving a; change then leaves b and enters c in its place.
        assertEquals("+a+b-b+c", r.log.toString());
        // pop leaves c and makes a current again without calling its enter hook.
        m.pop();
        assertEquals("a is current again, not entered again", r.a, m.current());
        m.push(next);
        // start leaves only the current state b before entering c; a, below it, gets no leave
        // call.
        m.start(r.c);
        // Only the top is left: the states under it are discarded.
        assertEquals("+a+b-b+c-c+b-b+c", r.log.toString());
    }

    @Test
    public void deferredChanges() {
        StateMachine m = started();
        // changeWith leaves a at once but enters b only on the second resume call.
        m.changeWith(2, next);
        assertEquals("+a-a", r.log.toString());
        m.resume();
        assertEquals("+a-a", r.log.toString());
        m.resume();
        assertEquals("+a-a+b", r.log.toString());

        // The change waits for 100 ms of summed update time: 60 is short of it, and 60 + 60 = 120
        // reaches it.
        m.changeAfter(100L, next);
        m.update(60L);
        assertEquals(r.b, m.current());
        m.update(60L);
        assertEquals(r.c, m.current());
        assertEquals("+a-a+b-b+c", r.log.toString());
    }
}
