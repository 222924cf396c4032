/*
 * Provides the string operations CLDC lacks: substring replacement, splitting on a separator, an
 * emptiness test, UTF-8 percent-encoding for URLs, and an http/https prefix check. Each method is
 * static and keeps no state.
 */
package unnamed;

import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil {

    /** Replaces every occurrence of from; a null replacement counts as "". */
    public static String replace(String text, String from, String to) {
        // An empty from is rejected, since indexOf("") would match at the same spot on every pass
        // and the loop would never end.
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, at)).append(to == null ? "" : to);
            // Matching resumes after the replaced text, so matches never overlap: replace("aaa",
            // "aa", "b") gives "ba".
            start = at + from.length();
        }
        return out.append(text.substring(start)).toString();
    }

    /** Splits on the separator; an empty text gives no parts. */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        // A trailing separator yields a trailing empty part: "a," gives {"a", ""}.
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

    /** The text's UTF-8 bytes for a URL: letters, digits and "-_.~" as they are, others as %XX. */
    public static String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // If UTF-8 is unsupported, the platform's default encoding is used instead.
            bytes = text.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF keeps bytes from 0x80 upward positive, so c >> 4 and c & 15 select
            // two hex digits: a space becomes "%20", and "é" (UTF-8 C3 A9) becomes "%C3%A9".
            char c = (char) (bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    public static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
