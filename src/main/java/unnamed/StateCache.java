package unnamed;

import java.util.Hashtable;

/**
 * A content cache: the screens attached to it and the key each was attached under. Attaching a
 * page with a key loads its data: key "0" only on its first attachment, a higher key every time.
 */
public final class StateCache {

    private Hashtable entries = new Hashtable();

    public void init() {
        entries = new Hashtable();
    }

    public void attach(Screen screen, String key, Object value) {
        if (screen == null) {
            return;
        }
        boolean attachedBefore = entries.containsKey(screen.getName());
        entries.put(screen.getName(), key == null ? "" : key);
        if (key != null && screen instanceof PageContainer && (!attachedBefore || !key.equals("0"))) {
            ((PageContainer) screen).getDataSource().load();
        }
    }
}
