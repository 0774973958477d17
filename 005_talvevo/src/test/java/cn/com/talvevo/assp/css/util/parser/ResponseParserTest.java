/*
 * Feeds hand-built sign-server answers to the CSS ResponseParser and checks the ResponseSet it
 * returns. The answers cover doDSign, verifyDSign, errBussiness and the WS services
 * WSpriKeyDecrypt, WSvalidateCert and WSsetCTL. Success answers are passed through ResultSet or
 * read from the typed WS answer classes to check the decoded payloads. Failure answers check the
 * status flag, the errcode and that a description is available. HEAD and TAIL wrap each Response
 * element into a full document.
 */
package cn.com.talvevo.assp.css.util.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import cn.com.talvevo.angel.response.WSPriKeyDecryptResponseSet;
import cn.com.talvevo.angel.response.WSSetCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSValidateCertResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.util.ResponseSet;

/**
 * The CSS response parser (used by assp.dsign.DSign, assp.encrypt, angel and tsa) on success and
 * on status="false" answers of the sign server.
 */
class ResponseParserTest {

    /**
     * The declaration carries standalone="yes" and the root is DSignContext Version 1.0. parse
     * puts the test's Response element between HEAD and TAIL.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            + "<DSignContext Version=\"1.0\">";
    private static final String TAIL = "</DSignContext>";

    private static ResponseSet parse(String responseBody) throws CSSException {
        return new ResponseParser().parserXML(HEAD + responseBody + TAIL);
    }

    @Test
    void signSuccessGivesTheSignature() throws Exception {
        // CRLF line breaks frame the Base64 text inside DSignData. The check below expects it to
        // decode to exactly the ASCII bytes of SIGNED, so the breaks must not reach the output.
        ResponseSet rs = parse("<Response svcid=\"doDSign\"><doDSignResult status=\"true\"/>"
                + "<DSignData>\r\nU0lHTkVE\r\n</DSignData></Response>");

        assertTrue(rs.isSucceed());
        assertEquals("doDSign", rs.getSvcName());
        // A ResultSet built from the parsed answer returns the signature as decoded bytes from
        // getSignedData, not as the Base64 text.
        assertArrayEquals("SIGNED".getBytes(StandardCharsets.US_ASCII), new ResultSet(rs).getSignedData());
    }

    @Test
    void signFailureGivesTheCodeAndADescription() throws Exception {
        ResponseSet rs = parse("<Response svcid=\"doDSign\">"
                + "<doDSignResult status=\"false\" errcode=\"-10701204\" errdesc=\"key not found\"/></Response>");

        assertFalse(rs.isSucceed());
        assertEquals("-10701204", rs.getErrCode());
        // DSignClient throws only for a non-empty description: an empty one would be a silent success
        String desc = ErrorProcess.getInstance().getErrDesc(rs.getErrCode(), ErrorProcess.vDefServerInfo);
        assertFalse(desc.trim().isEmpty());
        // The description is checked two ways: from ErrorProcess for the code, and from the
        // answer's own errdesc attribute. Both must be non-blank.
        assertFalse(rs.getErrDesc().trim().isEmpty());
    }

    @Test
    void verifySuccessGivesPlainDataAndCertificateItems() throws Exception {
        // The plaindata item is Base64 split by CRLF and must decode to hello across the break.
        // The subject DN holds an escaped &amp;, which must come back as a plain &.
        ResponseSet rs = parse("<Response svcid=\"verifyDSign\"><verifyDSignResult status=\"true\"/>"
                + "<ReturnContent><DSInfo><Item name=\"plaindata\">aGVs\r\nbG8=</Item>"
                + "<Item name=\"digestAlg\">SHA256</Item></DSInfo>"
                + "<DSCertInfo><Item name=\"subjectdn\">CN=key001,O=T&amp;V,C=CN</Item></DSCertInfo>"
                + "</ReturnContent></Response>");

        assertTrue(rs.isSucceed());
        ResultSet result = new ResultSet(rs);
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), result.getPlainData());
        assertEquals("SHA256", result.getDigestAlgID());
        // getCertItemValue reads the DSCertInfo Item whose name attribute is subjectdn.
        assertEquals("CN=key001,O=T&V,C=CN", result.getCertItemValue("subjectdn"));
    }

    @Test
    void verifyFailureGivesTheCode() throws Exception {
        ResponseSet rs = parse("<Response svcid=\"verifyDSign\">"
                + "<verifyDSignResult status=\"false\" errcode=\"-10701104\"/></Response>");

        assertFalse(rs.isSucceed());
        assertEquals("-10701104", rs.getErrCode());
    }

    @Test
    void businessErrorGivesTheCode() throws Exception {
        // errBussiness has no status attribute, yet the answer must still read as failed and carry
        // the Exception's errcode.
        ResponseSet rs = parse("<Response svcid=\"errBussiness\"><Exception errcode=\"-10700000\"/></Response>");

        assertFalse(rs.isSucceed());
        assertEquals("-10700000", rs.getErrCode());
    }

    @Test
    void wsAnswersGiveTheirTypedResult() throws Exception {
        // Each WS service names its status element differently. WSpriKeyDecrypt uses a Result
        // suffix, while WSvalidateCert and WSsetCTL reuse the service name. Each must still read
        // as succeeded.
        ResponseSet decrypt = parse("<Response svcid=\"WSpriKeyDecrypt\"><WSpriKeyDecryptResult status=\"true\"/>"
                + "<PlainText>aGVsbG8=</PlainText></Response>");
        assertTrue(decrypt.isSucceed());
        // PlainText comes back as decoded bytes. The WSvalidateCertType value below comes back as
        // a String of its decoded text, here "0".
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII),
                assertInstanceOf(WSPriKeyDecryptResponseSet.class, decrypt).getPriKeyDecrypt());

        ResponseSet validate = parse("<Response svcid=\"WSvalidateCert\"><WSvalidateCert status=\"true\"/>"
                + "<WSvalidateCertType>MA==</WSvalidateCertType></Response>");
        assertTrue(validate.isSucceed());
        assertEquals("0", assertInstanceOf(WSValidateCertResponseSet.class, validate).getValidateCert());

        ResponseSet ctl = parse("<Response svcid=\"WSsetCTL\"><WSsetCTL status=\"true\"/>"
                + "<ctlResult status=\"true\"/></Response>");
        assertTrue(ctl.isSucceed());
        // getCtlResult gives the status attribute of ctlResult as a string, here "true".
        assertEquals("true", assertInstanceOf(WSSetCertTrustListResponseSet.class, ctl).getCtlResult());
    }

    @Test
    void wsFailureGivesTheCodeOnTheTypedResult() throws Exception {
        // a failed WSvalidateCert keeps its error code on its own answer type
        ResponseSet validate = parse("<Response svcid=\"WSvalidateCert\">"
                + "<WSvalidateCert status=\"false\" errcode=\"90900068\" errdesc=\"invalid\"/></Response>");
        assertFalse(validate.isSucceed());
        WSValidateCertResponseSet v = assertInstanceOf(WSValidateCertResponseSet.class, validate);
        assertEquals("90900068", v.getErrorCode());
        assertFalse(v.getErrorMessage().trim().isEmpty());

        ResponseSet ctl = parse("<Response svcid=\"WSsetCTL\">"
                + "<WSsetCTL status=\"false\" errcode=\"90900029\"/></Response>");
        assertFalse(ctl.isSucceed());
        assertEquals("90900029", assertInstanceOf(WSSetCertTrustListResponseSet.class, ctl).getErrorCode());
    }
}
