package Tools;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Texts registered over the web are stored with HTML character references (&amp;, &uuml;, &#228;).
 */
public final class TextCodec {

    /**
     * The text with its character references turned back into characters; plain text stays.
     */
    public static String decode(String text) {
        return text == null ? null : StringEscapeUtils.unescapeHtml4(text);
    }
}
