package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Ok puts the TextBox's text into the field it edits, Cancel leaves the field as it was; both
 * return to the main canvas.
 */
final class TextInputListener implements CommandListener {

    private final PageContainer page;
    private final EditableField field;

    TextInputListener(PageContainer page, EditableField field) {
        this.page = page;
        this.field = field;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            field.setText(((TextBox) displayable).getString());
        }
        BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        page.refresh();
    }
}
