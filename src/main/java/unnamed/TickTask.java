package unnamed;

import java.util.TimerTask;

/**
 * One tick of a page's timer: the panel is repainted, which moves its scrolling captions on.
 */
final class TickTask extends TimerTask {

    private final WidgetPanel panel;

    TickTask(TimerStarter starter, WidgetPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.refresh();
    }
}
