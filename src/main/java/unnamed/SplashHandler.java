/*
 * Builds and shows a page's splash after an optional delay. It adds the background, then each
 * non-empty title, subtitle and footer field, then the logo. It then shows the page without
 * passing a field, clears the title, records "splash" as the current page and calls finishSplash.
 */
package unnamed;

final class SplashHandler extends Thread
{
    private final PageContainer page;
    private final int delayMs;

    SplashHandler(PageContainer page, int delayMs)
    {
        this.page     = page;
        this.delayMs = delayMs;
    }

    public final void run()
    {
        try
        {
            if (this.delayMs > 0)
            {
                sleep(this.delayMs);
            }
            page.addComponent(page.splashBackground);
            if (!page.titleField.getText().equals(""))
            {
                page.addComponent(page.titleField);
            }
            if (!page.subtitleField.getText().equals(""))
            {
                page.addComponent(page.subtitleField);
            }
            if (!page.footerField.getText().equals(""))
            {
                page.addComponent(page.footerField);
            }
            page.addComponent(page.logo);
            PageContainer.show(page, (FormField) null);
            page.setTitle("");
            page.settings.setCurrentPage("splash");
            PageContainer.finishSplash(page);
        }
        catch (Exception e)
        {
            Event.log("@handleSplash: " + e.toString());
        }
    }
}
