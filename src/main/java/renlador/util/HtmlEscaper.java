package renlador.util;

/**
 * Escapes text for insertion into the HTML pages the report classes build.
 */
public class HtmlEscaper {

    /**
     * Replaces &amp;, &lt;, &gt;, the double and the single quote by their entities; null gives "".
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The initial capacity is only a starting size, since entities lengthen the output. For
        // example, "a<b" becomes "a&lt;b", which is 6 characters.
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // All characters are handled in one pass, so the '&' of an emitted entity is never
                // escaped again.
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

}
