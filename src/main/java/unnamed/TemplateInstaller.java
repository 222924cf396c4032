/*
 * Uninstalls a template while the page is marked busy and installing. It removes "Login" from the
 * name, deletes the widget store, clears two record groups and blanks the saved username and
 * password. It then removes the entry from the Home screen, shows Home, drops the template's
 * screen and widget, and reloads the page.
 */
package unnamed;

final class TemplateInstaller extends Thread
{
    private final PageContainer widget;

    TemplateInstaller(PageContainer widget)
    {
        this.widget = widget;
    }

    public final void run()
    {
        widget.setBusy(true);
        widget.setInstalling(true);
        try
        {
            // The shortened name is written back to the page, so each later step and the page
            // itself use it.
            if (widget.templateName.indexOf("Login") >= 0)
            {
                widget.templateName = StringUtil.replace(widget.templateName, "Login", "");
            }

            AppConfig.deleteStore(widget.templateName + "Widgets");

            RecordStorage.clear("~F4", widget.templateName);

            RecordStorage.clear("~M4", widget.templateName);

            RecordStoreUtil.writeRecord(widget.templateName + "_Username", "");
            RecordStoreUtil.writeRecord(widget.templateName + "_Password", "");

            HomeScreen homeScreen = (HomeScreen) BaseScreen.controller.findScreen("Home");
            homeScreen.removeItem(widget.templateName);
            BaseScreen.controller.showScreen(homeScreen, true);
            BaseScreen.controller.removeScreen(widget.templateName);
            BaseScreen.controller.removeWidget(widget.templateName);
            widget.reload();
        }
        catch (Exception e)
        {
            Event.log("@uninstallTemplate: " + e.toString());
        }

        // Both flags are reset after the try, so they are cleared on failure as well.
        widget.setBusy(false);
        widget.setInstalling(false);
    }
}
