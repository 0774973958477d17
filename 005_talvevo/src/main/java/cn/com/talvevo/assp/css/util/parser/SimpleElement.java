package cn.com.talvevo.assp.css.util.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a parsed XML message: tag name, attributes, child elements and text.
 * Built by {@link SimpleDOMParser}; also used by the parsers of {@code cn.com.talvevo.assp.client.parser}.
 */
public class SimpleElement {

    private final String tagName;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<SimpleElement> childElements = new ArrayList<SimpleElement>();
    private String text = "";

    public SimpleElement(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The child elements in document order (never null; empty for a leaf). */
    public Object[] getChildElements() {
        return childElements.toArray();
    }

    public void addChildElement(SimpleElement element) {
        childElements.add(element);
    }

    /** The element's own text (entities decoded, leading and trailing white space removed); "" if none. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The text as a Reader; the text is held in memory, so this works after the input is closed. */
    public Reader getReader4Text() {
        return new StringReader(text);
    }

    @Override
    public String toString() {
        return "<" + tagName + attributes + ">" + (text.length() > 40 ? text.substring(0, 40) + "..." : text);
    }
}
