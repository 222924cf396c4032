package unnamed;

/**
 * Predicate over an Event; each implementation decides what counts as a match.
 */
public interface ItemMatcher {
    boolean matches(Event event);
}
