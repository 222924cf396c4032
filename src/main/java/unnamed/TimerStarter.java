/*
 * When run, creates a TickTask for the container and schedules it on the Timer made at
 * construction, first after 20 ms and then every 100 ms.
 */
package unnamed;

import java.util.Timer;

final class TimerStarter implements Runnable
{
    private TickTask tickTask;
    private WidgetPanel container;
    private Timer timer;

    TimerStarter(WidgetPanel taskForm,
                 WidgetPanel container)
    {
        this.container = container;

        this.timer = new Timer();
    }

    public final void run()
    {
        tickTask = new TickTask(this, container);
        timer.schedule(tickTask, 20L, 100L);
    }
}
