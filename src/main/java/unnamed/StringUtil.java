package unnamed;

import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil {

    /** Replaces every occurrence of from; a null replacement counts as "". */
    public static String replace(String text, String from, String to) {
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, at)).append(to == null ? "" : to);
            start = at + from.length();
        }
        return out.append(text.substring(start)).toString();
    }

    /** Splits on the separator; an empty text gives no parts. */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        if (text != null && text.length() > 0) {
            int start = 0;
            int at;
            while ((at = text.indexOf(separator, start)) >= 0) {
                parts.addElement(text.substring(start, at));
                start = at + separator.length();
            }
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
