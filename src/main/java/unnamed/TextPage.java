package unnamed;

/**
 * A page field listing text items.
 */
public class TextPage extends MenuPage {

    public TextPage(String name) {
        super(name);
    }
}
