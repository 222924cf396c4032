/*
 * Handles commands from the BaseScreen list. The SELECT command or an Ok command copies the
 * selected entry's text into the hidden field, Cancel clears that field, and both return the
 * display to the main canvas. Any other command does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class ListSelectCopyListener implements CommandListener
{
    private final BaseScreen screen;
    private final HiddenField callback;

    ListSelectCopyListener(BaseScreen screen, HiddenField hiddenField)
    {
        this.screen = screen;
        this.callback = hiddenField;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Labels are compared exactly, so a command labelled "OK" or "ok" is ignored.
        if (command == List.SELECT_COMMAND || command.getLabel().equals("Ok"))
        {
            callback.setText(screen.list.getString(screen.list.getSelectedIndex()));
            BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        }
        if (command.getLabel().equals("Cancel"))
        {
            callback.setText("");
            BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        }
    }
}
