package unnamed;

/**
 * The panel that holds a page's fields.
 */
public class WidgetPanel extends MenuPage {

    public WidgetPanel(String name) {
        super(name);
    }
}
