package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Copies the selected List string into a HiddenField; Cancel empties it instead.
 */
final class ListSelectCopyListener implements CommandListener
{
    private final BaseScreen screen;
    private final HiddenField callback;

    ListSelectCopyListener(BaseScreen screen_0, HiddenField hiddenField_0)
    {
        this.screen = screen_0;
        this.callback = hiddenField_0;
    }

    public final void commandAction(Command command_0, Displayable displayable_0)
    {
        // SELECT_COMMAND is matched by identity and others by label. There must be a selection,
        // because getString rejects index -1.
        if (command_0 == List.SELECT_COMMAND || command_0.getLabel().equals("Ok"))
        {
            callback.setText(screen.list.getString(screen.list.getSelectedIndex()));
            BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        }
        if (command_0.getLabel().equals("Cancel"))
        {
            callback.setText("");
            BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        }
    }
}
