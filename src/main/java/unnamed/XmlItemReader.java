/*
 * Scans an HTTP response body for start tags with one element name and turns each tag into a
 * WidgetInfo kept in a vector. onResponse walks the text tag by tag. readAttributes splits each
 * tag's attribute text into quoted name and value pairs, set sends known names to their setters,
 * and decode undoes five XML entities. Items collect across calls, since the vector is never
 * emptied, and onComplete does nothing.
 */
package unnamed;

import java.util.Vector;

/**
 * Reads the elements of one name, e.g. &lt;item name="Twitter" url="..." icon="..."/&gt;, into
 * WidgetInfo objects. Attributes: name, url, icon, description, label, id, type, key, value.
 * When withText is set, an element's text content is taken as its description.
 */
public final class XmlItemReader implements HttpListener {

    private final String element;
    private final boolean withText;
    private final Vector items = new Vector();

    public XmlItemReader(String element, boolean withText) {
        this.element = element;
        this.withText = withText;
    }

    public Vector getItems() {
        return items;
    }

    public void onResponse(String xml) {
        String open = "<" + element;
        int at = 0;
        while ((at = xml.indexOf(open, at)) >= 0) {
            int end = xml.indexOf('>', at);
            // The character after the name separates a real match from a longer name. For element
            // "item", "<items" has 's' here, so the scan skips to that tag's '>'.
            char next = xml.charAt(at + open.length());
            if (end < 0) {
                break;
            }
            if (next != ' ' && next != '/' && next != '>' && next != '\n' && next != '\t' && next != '\r') {
                at = end;
                continue;
            }
            // A '/' just before '>' marks a self-closing tag with no body, and it is left out of
            // the attribute text.
            boolean closed = xml.charAt(end - 1) == '/';
            WidgetInfo item = new WidgetInfo();
            readAttributes(xml.substring(at + open.length(), closed ? end - 1 : end), item);
            at = end + 1;
            if (!closed) {
                // With no closing tag the body runs to the end of the text, which also ends the
                // scan after this item.
                int close = xml.indexOf("</" + element + ">", at);
                if (close < 0) {
                    close = xml.length();
                }
                // The trimmed, decoded body replaces any description attribute read above. A body
                // of only whitespace leaves that attribute in place.
                if (withText && xml.substring(at, close).trim().length() > 0) {
                    item.setDescription(decode(xml.substring(at, close).trim()));
                }
                // Resuming at the closing tag skips the body, so tags inside it are not scanned.
                at = close;
            }
            items.addElement(item);
        }
    }

    public void onComplete() {
    }

    private static void readAttributes(String text, WidgetInfo item) {
        int at = 0;
        int equals;
        // The name is the text before the next '=', and each pass resumes after the closing quote.
        // So in name="a" url="x?y=1" the '=' inside the url value is never taken as a separator.
        while ((equals = text.indexOf('=', at)) > 0) {
            String name = text.substring(at, equals).trim();
            int quoteAt = equals + 1;
            while (quoteAt < text.length() && text.charAt(quoteAt) == ' ') {
                quoteAt++;
            }
            if (quoteAt >= text.length()) {
                break;
            }
            // Either quote character may open a value, and the value ends at the next copy of that
            // same character. So url='a"b' keeps its double quote.
            char quote = text.charAt(quoteAt);
            int end = text.indexOf(quote, quoteAt + 1);
            // An unclosed quote or a trailing '=' stops parsing, and the pairs read before it are
            // kept.
            if (end < 0) {
                break;
            }
            set(item, name, decode(text.substring(quoteAt + 1, end)));
            at = end + 1;
        }
    }

    /**
     * Names not listed here are ignored, and a repeated name overwrites the earlier value.
     */
    private static void set(WidgetInfo item, String name, String value) {
        if (name.equals("name")) {
            item.setName(value);
        } else if (name.equals("url")) {
            item.setUrl(value);
        } else if (name.equals("icon")) {
            item.setIconUrl(value);
        } else if (name.equals("description")) {
            item.setDescription(value);
        } else if (name.equals("label")) {
            item.setLabel(value);
        } else if (name.equals("id")) {
            item.setId(value);
        } else if (name.equals("type")) {
            item.setType(value);
        } else if (name.equals("key")) {
            item.setKey(value);
        } else if (name.equals("value")) {
            item.setValue(value);
        }
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
     */
    private static String decode(String text) {
        text = StringUtil.replace(text, "&lt;", "<");
        text = StringUtil.replace(text, "&gt;", ">");
        text = StringUtil.replace(text, "&quot;", "\"");
        text = StringUtil.replace(text, "&apos;", "'");
        return StringUtil.replace(text, "&amp;", "&");
    }
}
