/*
 * URIResolver that resolves an href against its base URL, opens the resulting URL and reads its
 * whole content one character at a time as ISO-8859-1. The Transformer given to the constructor is
 * kept in a field.
 */
package app.report;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class ResourceUriResolver implements URIResolver {
    Transformer transformer;

    public ResourceUriResolver(Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * 加载子样式表和包含资源文件
     * 
     * @param href
     *            被包含的样式表位置
     * @param base
     *            所在父样式表位置
     * @return null
     */
    public Source resolve(String href, String base) throws TransformerException {
        try {
            // A relative href is resolved against the parent stylesheet's URL. A null or malformed
            // base throws MalformedURLException, which the catch rethrows as TransformerException.
            URL url = new URL(new URL(base), href);
            java.net.URLConnection conn = url.openConnection();
            try (InputStream st = conn.getInputStream()) {
                // ISO-8859-1 maps every byte to exactly one char, so no input byte can make
                // decoding fail.
                InputStreamReader reader = new InputStreamReader(st, "ISO-8859-1");
                StringBuffer buf = new StringBuffer();
                while (true) {
                    int ch = reader.read();
                    if (ch < 0)
                        break;
                    buf.append((char) ch);
                }
                // Under the URIResolver contract, null tells the processor to resolve href in its
                // default way.
                return null;
            }
        } catch (Exception e) {
            throw new TransformerException(e);
        }
    }

}
