/*
 * Acts on the commands of the BaseScreen list. Selecting an entry or pressing Ok writes its text
 * to the hidden field, Cancel writes an empty string instead, and both switch back to the main
 * canvas. Other commands leave everything as it was.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class ListSelectListener implements CommandListener
{
    private final BaseScreen screen;
    private final HiddenField callback;

    ListSelectListener(BaseScreen screen, HiddenField hiddenField)
    {
        this.screen = screen;
        this.callback = hiddenField;
    }

    public final void commandAction(final Command command, Displayable displayable)
    {
        // The label match is case-sensitive, so only the exact strings "Ok" and "Cancel" are acted
        // on.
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
