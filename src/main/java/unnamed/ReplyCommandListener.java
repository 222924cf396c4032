package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Ok sends the TextBox's text as the reply through the retweet request; Cancel goes back to the
 * text page.
 */
final class ReplyCommandListener implements CommandListener {

    private final RetweetThread thread;
    private final TextBox box;

    ReplyCommandListener(RetweetThread thread, TextBox box) {
        this.thread = thread;
        this.box = box;
    }

    public void commandAction(Command command, Displayable displayable) {
        BaseScreen.controller.getDisplay().setCurrent(BaseScreen.controller.getMainCanvas());
        if (command.getCommandType() == Command.OK && box.getString().length() > 0) {
            new RetweetThread(RetweetThread.getOwner(thread), box.getString()).start();
        }
    }
}
