/*
 * Builds requests with three request builders, writes them as XML, and reads them back with
 * SimpleDOMParser and Base64. The checks cover service ids, child elements, attributes and Base64
 * payloads. The child helper walks one element's direct children, so each check names the path
 * down from the Request element. The file request is read twice: once for the outer Request, and
 * again for the wrapper decoded out of its PlainData.
 */
package cn.com.talvevo.assp.client.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.angel.request.WSSetCertTrustListRequestSet;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.util.parser.SimpleDOMParser;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

/**
 * What the request builders write can be read back with SimpleDOMParser and Base64
 * (the same classes read the server's answers and the file wrapper).
 */
class RequestRoundTripTest {

    private static SimpleElement parse(String xml) throws Exception {
        return new SimpleDOMParser().parse(new StringReader(xml));
    }

    /**
     * Returns the first direct child with the given tag. A missing tag fails the test with an
     * AssertionError naming both the parent and the child tag, instead of returning null.
     */
    private static SimpleElement child(SimpleElement parent, String tag) {
        for (Object o : parent.getChildElements()) {
            SimpleElement e = (SimpleElement) o;
            if (e.getTagName().equals(tag)) {
                return e;
            }
        }
        throw new AssertionError("no <" + tag + "> in <" + parent.getTagName() + ">");
    }

    @Test
    void cssSignRequestRoundTrips() throws Exception {
        // Chinese text with "&" and "<data>" is Base64-encoded before it is set, so the check is
        // that the UTF-8 bytes come back unchanged through Base64, not through XML escaping.
        byte[] plain = "签名原文 & <data>".getBytes(StandardCharsets.UTF_8);
        cn.com.talvevo.assp.css.util.RequestSet req = new cn.com.talvevo.assp.css.util.RequestSet();
        req.setSid(1);
        req.setApplyID("cert01");
        req.setPlainData(new String(Base64.encode(plain)));
        req.setPlainDataType(0);
        req.setDSignMode(1);
        req.setDigestAlg("SHA256");

        SimpleElement root = parse(req.toXMLString());
        assertEquals("DSignContext", root.getTagName());
        assertEquals("1.0", root.getAttribute("Version"));
        SimpleElement request = child(root, "Request");
        assertEquals("doDSign", request.getAttribute("svcid"));
        assertEquals("cert01", child(request, "ApplyID").getText());
        assertEquals("0", child(request, "PlainData").getAttribute("type"));
        assertArrayEquals(plain, Base64.decode(child(request, "PlainData").getText()));
        assertEquals("1", child(request, "DSignMode").getText());
        // The digest algorithm is written under the tag DSDigestALG, not under a name matching
        // setDigestAlg.
        assertEquals("SHA256", child(request, "DSDigestALG").getText());
        // SimpleElement gives null for an attribute the element does not have.
        assertEquals(null, request.getAttribute("absent"));
    }

    @Test
    void streamSignRequestOfAFileRoundTrips(@TempDir Path dir) throws Exception {
        // Storing (byte) i for i from 0 to 499 wraps past 127 into negative values, so every byte
        // value from -128 to 127 occurs at least once. For example, i = 200 stores -56.
        byte[] content = new byte[500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        File file = Files.write(dir.resolve("contract.pdf"), content).toFile();
        DSignRequestSet req = new DSignRequestSet(null);
        req.setFile(file);
        req.setAppId("cert01");
        req.setDsignMode(1);
        req.setPlainDateType(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        req.writeIn2OutAsXml(out);

        SimpleElement request = child(parse(out.toString("UTF-8")), "Request");
        assertEquals("doDSign", request.getAttribute("svcid"));
        // PlainData is Base64 of the GB2312-declared <DSign><File> wrapper, whose content has CRLF lines
        String wrapper = new String(Base64.decode(child(request, "PlainData").getText()), StandardCharsets.ISO_8859_1);
        SimpleElement fileElement = child(parse(wrapper), "File");
        assertEquals("contract.pdf", new String(Base64.decode(child(fileElement, "name").getText())));
        assertArrayEquals(content, Base64.decode(child(fileElement, "content").getText()));
    }

    @Test
    void trustListRequestEscapesItsValues() throws Exception {
        WSSetCertTrustListRequestSet req = new WSSetCertTrustListRequestSet();
        // A value with <, >, & and quotes only reads back equal if write2XMLString escapes it when
        // writing.
        req.setCtlAltName("ctl<1>");
        req.setCtlContent("a & \"b\"");

        SimpleElement request = child(parse(req.write2XMLString()), "Request");
        assertEquals("WSsetCTL", request.getAttribute("svcid"));
        assertEquals("ctl<1>", child(request, "ctlAltName").getText());
        assertEquals("a & \"b\"", child(request, "ctlContent").getText());
    }
}
