package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A pager: its own fields plus one page of fields shown at a time. Left and right turn the page.
 * On a widget page it is a gallery whose fields' images are filled in as they load.
 */
public class ImagePage extends MenuPage {

    private MenuPage[] pages = new MenuPage[0];
    private String[] titles = new String[0];
    private String nextTitle = "";
    private int current;
    boolean autoLoad;

    public ImagePage(String name) {
        super(name);
    }

    public void setPages(String[] titles, MenuPage[] pages) {
        this.titles = titles;
        this.pages = pages;
        setCurrentIndex(current);
    }

    public MenuPage[] getPages() {
        return pages;
    }

    public int getPageCount() {
        return pages.length;
    }

    /** The title given to the pages added next. */
    public void setCaption(String caption) {
        nextTitle = caption;
    }

    public void addPage(MenuPage page) {
        MenuPage[] morePages = new MenuPage[pages.length + 1];
        String[] moreTitles = new String[pages.length + 1];
        System.arraycopy(pages, 0, morePages, 0, pages.length);
        System.arraycopy(titles, 0, moreTitles, 0, pages.length);
        morePages[pages.length] = page;
        moreTitles[pages.length] = nextTitle;
        setPages(moreTitles, morePages);
    }

    public int getCurrentIndex() {
        return current;
    }

    /** Shows the page at index, kept within the pages; the selection moves onto the new page. */
    public void setCurrentIndex(int index) {
        boolean onPage = selectedField() instanceof MenuPage;
        current = Math.max(0, Math.min(index, pages.length - 1));
        for (int i = 0; i < pages.length; i++) {
            pages[i].visible = i == current;
        }
        if (onPage && pages.length > 0) {
            select(items.size(), 1);
        }
        refresh();
    }

    /** Turns dx pages. */
    public void slide(int dx, int mode) {
        setCurrentIndex(current + dx);
    }

    /** Whether the gallery's stored models are shown as soon as they load. */
    public boolean isAutoLoad() {
        return autoLoad;
    }

    protected Vector children() {
        Vector fields = new Vector();
        for (int i = 0; i < items.size(); i++) {
            fields.addElement(items.elementAt(i));
        }
        if (pages.length > 0) {
            fields.addElement(pages[current]);
        }
        return fields;
    }

    public boolean handlePress(int keyCode, int gameAction) {
        if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && pages.length > 1) {
            int before = current;
            slide(gameAction == Canvas.RIGHT ? 1 : -1, 1);
            return current != before;
        }
        return super.handlePress(keyCode, gameAction);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (pages.length > 1) {
            int x = left + width / 2 - pages.length * 5;
            for (int i = 0; i < pages.length; i++) {
                g.setColor(i == current ? 0xFFFFFF : 0x708090);
                g.fillArc(x + i * 10, top + height - 30, 6, 6, 0, 360);
            }
        }
    }
}
