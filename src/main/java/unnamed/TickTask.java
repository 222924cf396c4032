package unnamed;

import java.util.TimerTask;

/**
 * One tick of a page's timer: its scrolling captions move on a step and the panel is repainted.
 */
final class TickTask extends TimerTask {

    private final WidgetPanel panel;

    TickTask(TimerStarter starter, WidgetPanel panel) {
        this.panel = panel;
    }

    public void run() {
        FormField.marqueeStep++;
        panel.refresh();
    }
}
