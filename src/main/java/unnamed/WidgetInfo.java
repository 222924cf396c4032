package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A widget: its name, template URL (getUrl), icon, and the catalogue's description and label.
 * The icon is the item's image.
 */
public class WidgetInfo extends CachedItem {

    private String id;
    private String type;
    private String label;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The kind of a template field, e.g. "edit" or "button". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The label, or the name when there is none. */
    public String getLabel() {
        return label != null ? label : getName();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Image getIcon() {
        return getImage();
    }

    public void setIcon(Image icon) {
        setImage(icon);
    }
}
