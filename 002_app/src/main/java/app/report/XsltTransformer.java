/*
 * Runs XSLT stylesheet files against a given source into a given result. Each stylesheet is
 * compiled once into Templates and cached by canonical file path in a map shared by all instances.
 * Every call builds a new Transformer from the cached Templates, installs a StringUriResolver and
 * copies in this instance's parameters.
 */
package app.report;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class XsltTransformer {

	private static final Map TEMPLATE_CACHE = new HashMap();
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
    private Map parameters = null;

    public XsltTransformer() {
        super();
    }

	public XsltTransformer(Map parameters) {
        super();
        // Held by reference, so later changes to the caller's map affect transformers built
        // afterwards.
        this.parameters = parameters;
    }

    public void transform2(File xsltPage, ReusableStreamSource inputXML, CapturingStreamResult streamResult) throws TransformerException {
        getTransformer(xsltPage).transform(inputXML, streamResult);
    }

    private Transformer getTransformer(File xsltFile) {
        Templates cachedTemplates;
        try {
			String xsltPage = xsltFile.getCanonicalPath();
			// The lock covers both the check and the put, so concurrent first calls for the same
			// path compile it only once.
			synchronized (TEMPLATE_CACHE) {
				if (!TEMPLATE_CACHE.containsKey(xsltPage)) {
					cachedTemplates = TRANSFORMER_FACTORY
							.newTemplates(new StreamSource(xsltFile));
					TEMPLATE_CACHE.put(xsltPage, cachedTemplates);
				} else {
					cachedTemplates = (Templates) TEMPLATE_CACHE.get(xsltPage);
				}
			}
			// Templates can be shared, but a Transformer holds per-run state, so a fresh one is
			// built per call.
			Transformer t = cachedTemplates.newTransformer();
			t.setURIResolver(new StringUriResolver(t));
			if (null != this.parameters) {
				Iterator entries = this.parameters.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry thisEntry = (Map.Entry) entries.next();
					t.setParameter((String) thisEntry.getKey(), thisEntry.getValue());
				}
			}
			return t;
		} catch (Throwable thrown) {
			// checked exceptions are passed on undeclared
			throw rethrowUnchecked(thrown);
		}
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
