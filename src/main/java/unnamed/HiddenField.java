package unnamed;

/**
 * A field whose value is set by the page rather than typed: a choice made from a native list.
 */
public class HiddenField extends EditableField {

    public HiddenField() {
        super(255);
    }
}
