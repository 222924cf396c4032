package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A named entry with a key and value, a link, an icon location and an image: menu entries, stored
 * models and the values of the controller's widget maps.
 */
public class CachedItem {

    private String key;
    private String value;
    private String name;
    private String url;
    private String iconUrl;
    private Image image;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
