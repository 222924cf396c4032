package unnamed;

/**
 * A page field listing form items.
 */
public class FormPage extends MenuPage {

    public FormPage(String name) {
        super(name);
    }
}
