/*
 * Checks the stream client's DSignXMLResponseParser on three answer shapes: a successful doDSign,
 * a doDSign with status="false", and an errBussiness exception. Each test writes only the Response
 * element and lets parse add the XML declaration and the DSignContext root. It then checks the
 * answer type and its success flag, error code or signature text.
 */
package cn.com.talvevo.assp.client.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import cn.com.talvevo.assp.client.response.DSignResponseSet;
import cn.com.talvevo.assp.client.response.ExceptionRespSet;
import cn.com.talvevo.assp.client.response.ResponseSet;

/**
 * The stream client's (assp.client) parser of doDSign answers.
 */
class DSignXMLResponseParserTest {

    /**
     * Wraps the given Response fragment in a UTF-8 declaration and a DSignContext Version 1.0
     * root, so the parser always gets a complete document.
     */
    private static ResponseSet parse(String response) throws Exception {
        return new DSignXMLResponseParser().parserXML(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DSignContext Version=\"1.0\">" + response
                        + "</DSignContext>");
    }

    @Test
    void successGivesTheSignatureText() throws Exception {
        ResponseSet rs = parse("<Response svcid=\"doDSign\"><doDSignResult status=\"true\"/>"
                + "<DSignData>U0lHTkVE</DSignData></Response>");

        // assertInstanceOf checks the type and returns the cast value, so the stream getter can be
        // called without a separate cast.
        DSignResponseSet ds = assertInstanceOf(DSignResponseSet.class, rs);
        assertTrue(ds.isSucceed());
        // the text is kept after parsing, so it can still be read as a stream
        try (InputStream in = ds.getSignedDataStream()) {
            assertEquals("U0lHTkVE", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void statusFalseGivesTheErrorCode() throws Exception {
        ResponseSet rs = parse("<Response svcid=\"doDSign\">"
                + "<doDSignResult status=\"false\" errcode=\"-10701204\"/></Response>");

        assertFalse(rs.isSucceed());
        assertEquals("-10701204", rs.getErrorCode());
        // The message must be non-blank even though this answer carries only errcode and no
        // errdesc.
        assertFalse(rs.getErrorMessage().trim().isEmpty());
    }

    @Test
    void businessErrorGivesAnExceptionAnswer() throws Exception {
        // The svcid errBussiness with an Exception child must give an ExceptionRespSet rather than
        // a DSignResponseSet, and the code still comes from the errcode attribute.
        ResponseSet rs = parse("<Response svcid=\"errBussiness\"><Exception errcode=\"-123\"/></Response>");

        assertInstanceOf(ExceptionRespSet.class, rs);
        assertEquals("-123", rs.getErrorCode());
    }
}
