/*
 * Animates the spinner in slot 0 until BaseScreen.fastRunning is cleared. Every 120 ms it stores
 * the next frame in the shared static BaseScreen.fastFrame, draws that frame at host.spinnerY and
 * refreshes the host.
 */
package unnamed;

final class FastSpinnerThread extends Thread
{
    private final BaseScreen host;

    FastSpinnerThread(BaseScreen screen)
    {
        this.host = screen;
    }

    public final void run()
    {
        int step = 0;
        BaseScreen.fastFrame = 0;
        // The flag is only read here, so clearing it stops the thread after the current sleep
        // ends.
        while (BaseScreen.fastRunning)
        {
            // Steps 0, 1, 2 and 3 give frames 0, 5, 0 and 4, so frame 0 appears between each of
            // the other two.
            switch (step)
            {
                default:
                case 0:
                case 2:
                    BaseScreen.fastFrame = 0;
                    break;
                case 1:
                    BaseScreen.fastFrame = 5;
                    break;
                case 3:
                    BaseScreen.fastFrame = 4;
                    break;
            }
            BaseScreen.drawSpinner(host, 0, host.spinnerY, BaseScreen.fastFrame);
            host.refresh();
            ++step;
            if (step > 3)
            {
                step = 0;
            }
            try
            {
                Thread.sleep(120L);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }
}
