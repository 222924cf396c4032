package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Returns a List choice to a HiddenField, then goes back to the main canvas.
 */
final class ListSelectListener implements CommandListener
{
    private final BaseScreen screen;
    private final HiddenField callback;

    ListSelectListener(BaseScreen screen_0, HiddenField hiddenField_0)
    {
        this.screen = screen_0;
        this.callback = hiddenField_0;
    }

    public final void commandAction(final Command command_0, Displayable displayable_0)
    {
        // SELECT_COMMAND is matched by identity and other commands by label. The list must have a
        // selection, since getString rejects index -1.
        if (command_0 == List.SELECT_COMMAND || command_0.getLabel().equals("Ok"))
        {
            callback.setText(screen.list.getString(screen.list.getSelectedIndex()));
            BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        }
        if (command_0.getLabel().equals("Cancel"))
        {
            // Cancel clears the text instead of taking a list value.
            callback.setText("");
            BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        }
    }
}
