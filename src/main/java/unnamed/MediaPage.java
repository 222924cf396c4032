package unnamed;

/**
 * A page field listing media items, each with its picture.
 */
public class MediaPage extends MenuPage {

    public MediaPage(String name) {
        super(name);
    }
}
