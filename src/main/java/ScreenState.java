import java.util.Hashtable;

/**
 * One screen of the game. It knows its outgoing transitions by token; the screen itself does the
 * work on entering and leaving.
 */
public final class ScreenState {

    private final Hashtable transitions = new Hashtable();

    public final void addTransition(Object token, ScreenState target) {
        transitions.put(token, target);
    }

    /**
     * Null when this state has no transition for the token.
     */
    final ScreenState target(Object token) {
        return (ScreenState) transitions.get(token);
    }
}
