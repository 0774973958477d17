/*
 * Serves XML stylesheet inputs from in-memory strings: a caller stores text under a key, and when
 * a transform asks for an href ending in ".string", the resolver pulls that entry and returns it
 * as a StreamSource. Any other href gets null, which leaves resolution to the processor's default.
 */
package app.report;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class StringUriResolver implements URIResolver
{
    private Transformer transformer;
    /**
     * Static, so every resolver instance shares these entries; access goes through the
     * synchronized store and take.
     */
    static private final Map pendingStrings = new HashMap();

    public StringUriResolver(Transformer transformer)
    {
        this.transformer = transformer;
    }

    public Source resolve(String href, String base)
    {
        if (href.endsWith(".string"))
        {
            // take removes the entry, so each stored string is served once per store.
            String content = take(href);

            return new StreamSource(new java.io.StringReader(content));
        }
        else
        {
            //default
            return null;
        }
    }

    public static synchronized void store(String key, String value)
    {
        pendingStrings.put(key, value);
    }

    public static synchronized String take(String key)
    {
        return (String)pendingStrings.remove(key);
    }
}
