package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page of fields with one selected: up and down move the selection, fire and pointer presses go
 * to the selected field. A page may hold other pages. With a handle it is a drawer that shows its
 * fields only while expanded.
 */
public class MenuPage extends FormField {

    protected final Vector items = new Vector();
    protected int selected = -1;
    protected ScrollBar handle;
    protected boolean expanded;

    /** Set for lists and overfull pages: fields below the bottom scroll into view when selected. */
    boolean scrolls;
    int scroll;

    public MenuPage(String name) {
        setName(name);
    }

    public void add(FormField field) {
        items.addElement(field);
        refresh();
    }

    public void remove(FormField field) {
        FormField current = selectedField();
        items.removeElement(field);
        selected = children().indexOf(current);
        refresh();
    }

    /** Sets the image of the field at index, e.g. a gallery's picture once it has loaded. */
    public void setImage(Image image, int index) {
        if (index >= 0 && index < items.size()) {
            itemAt(index).setImage(image);
        }
    }

    public FormField itemAt(int index) {
        return (FormField) items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    /** The fields the selection moves over. */
    protected Vector children() {
        return items;
    }

    protected FormField selectedField() {
        Vector fields = children();
        return selected >= 0 && selected < fields.size() ? (FormField) fields.elementAt(selected) : null;
    }

    /** The selected field, looked up through nested pages; null when nothing is selected. */
    public FormField getSelectedItem() {
        FormField field = selectedField();
        if (field instanceof MenuPage && ((MenuPage) field).getSelectedItem() != null) {
            return ((MenuPage) field).getSelectedItem();
        }
        return field;
    }

    /** The drawer's handle. */
    public FormField getHandle() {
        return handle;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refresh();
    }

    /** A drawer opens for a positive dx and closes for a negative one, its handle moving with it. */
    public void slide(int dx, int mode) {
        expanded = dx > 0;
        if (handle != null) {
            handle.moveTo(expanded);
        }
        refresh();
    }

    public boolean isFocusable() {
        if (!super.isFocusable() || (handle != null && !expanded)) {
            return false;
        }
        Vector fields = children();
        for (int i = 0; i < fields.size(); i++) {
            if (((FormField) fields.elementAt(i)).isFocusable()) {
                return true;
            }
        }
        return false;
    }

    /** Selects the field at index; a page selected this way selects its first or last field. */
    protected void select(int index, int step) {
        FormField old = selectedField();
        if (old != null) {
            old.focused = false;
        }
        selected = index;
        FormField field = selectedField();
        if (field != null) {
            field.focused = true;
            if (field instanceof MenuPage && ((MenuPage) field).selectedField() == null) {
                ((MenuPage) field).move(step > 0 ? -1 : ((MenuPage) field).children().size(), step);
            }
            if (scrolls) {
                scroll = Math.max(Math.min(scroll, field.top - top), field.top + field.height - top - height);
            }
        }
        refresh();
    }

    protected boolean move(int from, int step) {
        Vector fields = children();
        for (int i = from + step; i >= 0 && i < fields.size(); i += step) {
            if (((FormField) fields.elementAt(i)).isFocusable()) {
                select(i, step);
                return true;
            }
        }
        return false;
    }

    public boolean handlePress(int keyCode, int gameAction) {
        FormField field = selectedField();
        if (field != null && field.handlePress(keyCode, gameAction)) {
            return true;
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            return move(selected, gameAction == Canvas.UP ? -1 : 1);
        }
        return false;
    }

    public boolean handleRelease(int keyCode, int gameAction) {
        FormField field = selectedField();
        return field != null && field.handleRelease(keyCode, gameAction);
    }

    /** A press lands on a page when it lands on one of its fields, inside its bounds or not. */
    public boolean hits(int x, int y) {
        if (scrolls && !contains(x, y)) {
            return false;
        }
        y += scroll;
        Vector fields = children();
        for (int i = 0; i < fields.size(); i++) {
            FormField field = (FormField) fields.elementAt(i);
            if (field.isFocusable() && field.hits(x, y)) {
                return true;
            }
        }
        return false;
    }

    public boolean onSelectPress(int x, int y) {
        y += scroll;
        Vector fields = children();
        for (int i = fields.size() - 1; i >= 0; i--) {
            FormField field = (FormField) fields.elementAt(i);
            if (field.isFocusable() && field.hits(x, y)) {
                if (i != selected) {
                    select(i, 1);
                }
                return field.onSelectPress(x, y);
            }
        }
        return false;
    }

    public boolean onSelectRelease(int x, int y) {
        FormField field = selectedField();
        return field != null && field.hits(x, y + scroll) && field.onSelectRelease(x, y + scroll);
    }

    public void paint(Graphics g) {
        if (handle != null && !expanded) {
            return;
        }
        super.paint(g);
        if (scrolls) {
            g.clipRect(left, top, width, height);
        }
        g.translate(0, -scroll);
        paintFields(g, children());
        g.translate(0, scroll);
    }

    protected static void paintFields(Graphics g, Vector fields) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < fields.size(); i++) {
            FormField field = (FormField) fields.elementAt(i);
            if (field.visible) {
                field.paint(g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
}
