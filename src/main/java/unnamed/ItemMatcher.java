package unnamed;

/**
 * Handles an Event; each implementation decides what it acts on, and returns whether it did.
 */
public interface ItemMatcher {
    boolean handleCommand(Event event);
}
