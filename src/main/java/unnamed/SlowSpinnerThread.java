/*
 * Animates the spinner in slot 1 while BaseScreen.slowRunning holds. Every 200 ms it writes the
 * next frame to the shared static BaseScreen.slowFrame, draws it at host.slowY and refreshes the
 * host.
 */
package unnamed;

final class SlowSpinnerThread extends Thread
{
    private final BaseScreen host;

    SlowSpinnerThread(BaseScreen host)
    {
        this.host = host;
    }

    public final void run()
    {
        int n = 0;
        BaseScreen.slowFrame = 0;
        // Clearing the flag ends the loop only after the sleep in progress finishes.
        while (BaseScreen.slowRunning)
        {
            // The counter cycles 0 to 3 and maps to frames 0, 5, 0 and 4, so frame 0 comes back
            // every other step.
            switch (n)
            {
                default:
                case 0:
                case 2:
                    BaseScreen.slowFrame = 0;
                    break;
                case 1:
                    BaseScreen.slowFrame = 5;
                    break;
                case 3:
                    BaseScreen.slowFrame = 4;
                    break;
            }
            BaseScreen.drawSpinner(host, 1, host.slowY, BaseScreen.slowFrame);
            host.refresh();
            ++n;
            if (n > 3)
            {
                n = 0;
            }
            try
            {
                Thread.sleep(200L);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }
}
