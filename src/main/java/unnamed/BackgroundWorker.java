/*
 * Endless daemon-style loop with three modes fixed at construction: a label gets the clock text, a
 * screen gets repainted, or with neither it runs garbage collection. Only the public constructors
 * choose the mode, so at most one of label and screen is set.
 */
package unnamed;

import java.util.Calendar;

import com.obrora.app.WidgetController;

/**
 * Repeats a small job every few seconds: shows the time on a label, repaints a screen while it is
 * shown, or, given neither, frees memory.
 */
public final class BackgroundWorker extends Thread {

    private final WidgetController controller;
    private final FormField label;
    private final Screen screen;
    private final int seconds;

    public BackgroundWorker(WidgetController controller, FormField label, int seconds) {
        this(controller, label, null, seconds);
    }

    public BackgroundWorker(WidgetController controller, Screen screen, int seconds) {
        this(controller, null, screen, seconds);
    }

    public BackgroundWorker(WidgetController controller, int seconds) {
        this(controller, null, null, seconds);
    }

    private BackgroundWorker(WidgetController controller, FormField label, Screen screen, int seconds) {
        this.controller = controller;
        this.label = label;
        this.screen = screen;
        this.seconds = seconds;
    }

    public void run() {
        while (true) {
            if (label != null) {
                label.setText(time(Calendar.getInstance()));
            } else if (screen != null) {
                // Repaints only while the screen is the canvas's current one, so hidden screens
                // cause no drawing.
                if (controller.getMainCanvas().getScreen() == screen) {
                    screen.refresh();
                }
            } else {
                System.gc();
            }
            try {
                // Multiplying by 1000L keeps the delay in long arithmetic, so large second counts
                // do not overflow an int.
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                // Interrupting the thread is the only way out of the loop.
                return;
            }
        }
    }

    /** The time as " 8:05 PM". */
    static String time(Calendar now) {
        // Twelve-hour clock: hour 0 is 12 AM, 12 is 12 PM, and 20 with minute 5 gives " 8:05 PM".
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        return " " + (hour % 12 == 0 ? 12 : hour % 12) + ":" + (minute < 10 ? "0" : "") + minute
                + (hour < 12 ? " AM" : " PM");
    }
}
