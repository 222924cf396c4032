package unnamed;

/**
 * An event raised by a screen or field, and the application's log.
 * Types: 0 = press, 1 = release or select, 5 = activate or edit.
 */
public final class Event {

    private final Object source;
    private final int type;
    private final Object data;

    public Event(Object source, int type, Object data) {
        this.source = source;
        this.type = type;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }
}
