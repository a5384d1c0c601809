import java.util.Vector;

/**
 * A stack of screen states. Entering and leaving are handed to the screen; a state below the top
 * stays entered while others are pushed over it.
 */
public final class StateMachine {

    private final GameCanvasBase screen;
    private final Vector stack = new Vector();

    /**
     * A deferred change: the token, the resumes left before it is entered (changeWith) and the
     * time left before it happens (changeAfter). Null when nothing waits.
     */
    private ScreenState waiting;
    private int resumesLeft;
    private Object timedToken;
    private long timeLeft;

    public StateMachine(GameCanvasBase screen) {
        this.screen = screen;
    }

    /**
     * Leaves only the current state: the ones under it are discarded without their leave work.
     */
    public final void start(ScreenState state) {
        ScreenState current = current();
        waiting = null;
        timedToken = null;
        if (current != null) {
            screen.onScreenLeave(current);
        }
        stack.removeAllElements();
        stack.addElement(state);
        screen.onScreenEnter(state);
    }

    public final ScreenState current() {
        if (stack.isEmpty()) {
            return null;
        }
        return (ScreenState) stack.lastElement();
    }

    public final void push(Object token) {
        ScreenState target = current().target(token);
        stack.addElement(target);
        screen.onScreenEnter(target);
    }

    /**
     * The state below becomes current again without being entered again.
     */
    public final void pop() {
        ScreenState current = current();
        screen.onScreenLeave(current);
        stack.removeElementAt(stack.size() - 1);
    }

    public final void change(Object token) {
        ScreenState target = replaceTop(token);
        screen.onScreenEnter(target);
    }

    /**
     * As change, but the target is entered only at the n-th resume after this call.
     */
    public final void changeWith(int n, Object token) {
        waiting = replaceTop(token);
        resumesLeft = n;
    }

    /**
     * The change happens once update has counted the given time.
     */
    public final void changeAfter(long ms, Object token) {
        timedToken = token;
        timeLeft = ms;
    }

    public final void update(long elapsed) {
        if (timedToken != null) {
            timeLeft -= elapsed;
            if (timeLeft <= 0L) {
                Object token = timedToken;
                timedToken = null;
                change(token);
            }
        }
    }

    public final void resume() {
        if (waiting != null && --resumesLeft <= 0) {
            ScreenState target = waiting;
            waiting = null;
            screen.onScreenEnter(target);
        }
    }

    private final ScreenState replaceTop(Object token) {
        ScreenState current = current();
        ScreenState target = current.target(token);
        screen.onScreenLeave(current);
        stack.setElementAt(target, stack.size() - 1);
        return target;
    }
}
