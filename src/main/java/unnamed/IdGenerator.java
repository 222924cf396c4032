package unnamed;

/**
 * Makes ids that differ on every call, e.g. for uploaded file names.
 */
final class IdGenerator {

    private static int counter;

    static synchronized String generate() {
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(++counter, 36);
    }
}
