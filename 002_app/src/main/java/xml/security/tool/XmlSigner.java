/*
 * Creates and checks enveloped XML signatures over a whole DOM document with the Java XML Digital
 * Signature API. Each instance's factory fixes it in sign mode or verify mode. The signing methods
 * require sign mode and the verifying methods require verify mode, and a mismatch throws
 * IllegalStateException. Signing instances hold a private key and certificates, either loaded from
 * a key store through the inherited loadPrivateKey or passed in. Verifying instances hold either
 * no certificates, relying on the document's KeyInfo, or certificates whose first entry supplies
 * the public key.
 */
package xml.security.tool;

import cfca.ra.boc.CFCARAForBoc;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * XmlSigner supplies methods to sign and verify a XML document with an
 * enveloped signature.
 * 
 */
public class XmlSigner extends KeyStoreSupport {

    private static final int SIGN_MODE = 1;

    private static final int VERIFY_MODE = 2;

    /**
     * Set once by the private constructor; it decides which public operations the instance allows.
     */
    private int mode = 0;

    // sign
    private X509Certificate[] certificates = null;

    /**
     * Only set in sign mode; its algorithm name chooses between DSA and RSA signing.
     */
    private PrivateKey privateKey = null;

    /**
     * Receives the failure details from verify and the status values from verifyCertStatus.
     */
    private static Log LOG2 = LogFactory.getLog(XmlSigner.class);

    private XmlSigner(int mode) {
        this.mode = mode;
    }

    //
    // instantiate for signature, private key ,certificate chain
    //
    public static XmlSigner loadFromKeyStore(final InputStream keyStoreIs,
                                             final String type,
                                             final String keyStorePassword,
                                             final String keyPassword) {
        init();
        // certList is handed to loadPrivateKey, and whatever it holds afterwards becomes the
        // instance's certificate array.
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        PrivateKey privateKey = loadPrivateKey(keyStoreIs, type,
                                               keyStorePassword,
                                               keyPassword, certList);

        XmlSigner ds = new XmlSigner(SIGN_MODE);
        // In sign mode certificates[0] supplies the KeyValue written by sign2; in verify mode a
        // non-null array makes verify use certificates[0]'s public key.
        ds.certificates = certList.toArray(new X509Certificate[0]);
        ds.privateKey = privateKey;
        return ds;
    }

    public static XmlSigner forPrivateKey(final PrivateKey key,
                                          final X509Certificate[] certs) {
        init();
        XmlSigner ds = new XmlSigner(SIGN_MODE);
        // The array is kept as passed, and nothing checks that it matches key.
        ds.certificates = certs;
        ds.privateKey = key;
        return ds;
    }

    //
    // instantiate for verify.
    //
    public static XmlSigner forVerification() {
        init();
        // Without certificates, verify can use only a key found through the document's KeyInfo.
        return new XmlSigner(VERIFY_MODE);
    }

    public static XmlSigner forCertificateStream(final InputStream certStream,
                                                 final String type) {
        init();
        X509Certificate certs[] = loadCertificates(certStream, type);
        XmlSigner tool = new XmlSigner(VERIFY_MODE);
        tool.certificates = certs;
        return tool;
    }

    public static XmlSigner forCertificates(final X509Certificate[] certs) {
        init();
        XmlSigner tool = new XmlSigner(VERIFY_MODE);
        tool.certificates = certs;
        return tool;
    }

    /**
     * Signs with the private key. When withKeyInfo is true it embeds a KeyValue built from
     * certificates[0], so that case needs a non-empty certificates array.
     */
    public Document sign2(Document xmlDoc, boolean withKeyInfo) throws ClassNotFoundException,
                    IllegalAccessException, InstantiationException,
                    InvalidAlgorithmParameterException, KeyException,
                    NoSuchAlgorithmException, MarshalException,
                    XMLSignatureException {
        boolean withKeyValue = withKeyInfo;
        if (this.mode != SIGN_MODE) {
            throw new IllegalStateException(
                           "call a XMLDSTool instance not for signature.");
        }
        // Create a DOM XMLSignatureFactory that will be used to generate the
        // enveloped signature.
        String providerName = System.getProperty("jsr105Provider",
                        "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
        // The provider class named by the jsr105Provider property, defaulting to the Apache
        // XMLDSig implementation, is created by reflection on each call; an unknown name throws
        // ClassNotFoundException.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance(
                        "DOM",
                        (Provider) Class.forName(providerName).newInstance());

        // Create a Reference to the enveloped document (in this case we are
        // signing the whole document, so a URI of "" signifies that) and also
        // specify the SHA1 digest algorithm and the ENVELOPED Transform.
        DigestMethod dm = fac.newDigestMethod(DigestMethod.SHA1, null);
        // The enveloped-signature transform removes the Signature element itself from the digested
        // content, and the empty URI makes the reference cover the whole document.
        Transform et = fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                                        (TransformParameterSpec) null);

        Reference ref = fac.newReference("", dm, Collections.singletonList(et),
                        null, null);

        SignatureMethod sm;
        String keyAlg = privateKey.getAlgorithm();
        // Any key algorithm other than DSA is signed with RSA-SHA1; the digest is SHA-1 in both
        // cases.
        if (keyAlg.equalsIgnoreCase("DSA")) {
            sm = fac.newSignatureMethod(SignatureMethod.DSA_SHA1, null);
        } else {// RSA
            sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
        }

        // Create the SignedInfo.
        CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
                        (C14NMethodParameterSpec) null);
        // Inclusive canonicalization with comments is used, so XML comments in the document are
        // part of what is signed.
        SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));

        // Create a KeyValue containing the public key of the first certificate.
        KeyInfo ki = null;
        if (withKeyValue) {
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            KeyValue kv = kif.newKeyValue(certificates[0].getPublicKey());

            // Create a KeyInfo and add the KeyValue to it
            ki = kif.newKeyInfo(Collections.singletonList(kv));
        }

        // Create a DOMSignContext and specify the PrivateKey and
        // location of the resulting XMLSignature's parent element
        DOMSignContext dsc = new DOMSignContext(this.privateKey, xmlDoc.getDocumentElement());

        // Marshal, generate, and sign the enveloped signature
        XMLSignature signature = fac.newXMLSignature(si, ki);
        // Given only a parent, the context appends the Signature element as the last child of the
        // root, so xmlDoc is changed in place and the same object is returned.
        signature.sign(dsc);
        return xmlDoc;
    }

    /**
     * Builds the same signature as sign2, except that KeyInfo, when requested, carries cert as
     * X509Data instead of a KeyValue; cert is not compared with the private key.
     */
    public Document signWithCertificate(Document xmlDoc, boolean withKeyInfo, Certificate cert) throws ClassNotFoundException,
                    IllegalAccessException, InstantiationException,
                    InvalidAlgorithmParameterException,
                    NoSuchAlgorithmException, MarshalException,
                    XMLSignatureException {
        if (this.mode != SIGN_MODE) {
            throw new IllegalStateException(
                           "call a XMLDSTool instance not for signature.");
        }
        String providerName = System.getProperty("jsr105Provider",
                        "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance(
                        "DOM",
                        (Provider) Class.forName(providerName).newInstance());
        DigestMethod dm = fac.newDigestMethod(DigestMethod.SHA1, null);
        Transform et = fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                                        (TransformParameterSpec) null);

        Reference ref = fac.newReference("", dm, Collections.singletonList(et),
                        null, null);
        SignatureMethod sm;
        String keyAlg = privateKey.getAlgorithm();
        if (keyAlg.equalsIgnoreCase("DSA")) {
            sm = fac.newSignatureMethod(SignatureMethod.DSA_SHA1, null);
        } else {// RSA
            sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
        }
        CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
                        (C14NMethodParameterSpec) null);
        SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));
        KeyInfo ki = null;
        X509Data x509d = null;
        if (withKeyInfo) {
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            x509d = kif.newX509Data(Collections.singletonList(cert));
            ki = kif.newKeyInfo(Collections.singletonList(x509d));
        }
        DOMSignContext dsc = new DOMSignContext(this.privateKey, xmlDoc.getDocumentElement());
        XMLSignature signature = fac.newXMLSignature(si, ki);
        signature.sign(dsc);
        return xmlDoc;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions such as XMLSignatureException escape without a
     * throws clause; a normal return means the signature validated.
     */
    @SneakyThrows
    public void verify(Document xmlDoc) {
        if (this.mode != VERIFY_MODE) {
            throw new IllegalStateException(
                           "call a XMLDSTool instance not for verify.");
        }

        // Find Signature element
        NodeList nl = xmlDoc.getElementsByTagNameNS(XMLSignature.XMLNS,
                                            "Signature");
        // Only the first Signature element in document order, nl.item(0), is unmarshalled and
        // validated below.
        if (nl.getLength() == 0) {
            throw new XMLSignatureException("Cannot find Signature element");
        }

        boolean foundKeyInfo = false;
        // KeyInfo is searched across the whole document, not only inside the Signature element
        // being checked.
        if (xmlDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").getLength() > 0) {
            foundKeyInfo = true;
        }

        // Create a DOM XMLSignatureFactory that will be used to unmarshal the
        // document containing an XMLSignature
        String providerName = System.getProperty("jsr105Provider",
                        "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance(
                        "DOM",
                        (Provider) Class.forName(providerName).newInstance());

        // Create a DOMValidateContext and specify a KeyValue KeySelector
        // and document context
        DOMValidateContext valContext = null;

        // Configured certificates take precedence and certificates[0]'s public key is used; only
        // without them does KeyValueSelector pick the key, and then a KeyInfo must exist.
        if (certificates == null) {
            if (foundKeyInfo) {
                valContext = new DOMValidateContext(new KeyValueSelector(), nl.item(0));
            } else {
                throw new IllegalStateException(
                               "XMLDSTool.verify xml without keyInfo and certificate==null.");
            }
        } else {
            valContext = new DOMValidateContext(certificates[0].getPublicKey(), nl.item(0));
        }

        // unmarshal the XMLSignature
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        // Validate the XMLSignature
        boolean coreValidity = signature.validate(valContext);

        // Check core validation status
        if (coreValidity == false) {
            // On failure, the signature value and each reference are validated again only to log
            // which part failed, and then the exception is thrown.
            LOG2.error("Signature failed core validation");
            boolean sv = signature.getSignatureValue().validate(valContext);
            LOG2.debug("signature validation status: " + sv);
            // check the validation status of each Reference
            Iterator i = signature.getSignedInfo().getReferences().iterator();
            for (int j = 0; i.hasNext(); j++) {
                boolean refValid = ((Reference) i.next()).validate(valContext);
                LOG2.debug("ref[" + j + "] validity status: " + refValid);
            }
            throw new XMLSignatureException("Signature failed core validation.");
        } else {
            LOG2.debug("Signature passed core validation");
        }
    }


    /**
     * 验证证书CRL
     */
    @SneakyThrows
    public void verifyCertStatus(Document xmlDoc, CFCARAForBoc cfcaraForBoc) {
        try {
            // Signature validation runs first, so a bad signature throws before any status lookup
            // is made.
            verify(xmlDoc);
            // 证书的序列号
            String idNo = this.getCertificates()[0].getSerialNumber().toString(16);

            // The serial number of certificates[0] was turned into lowercase hexadecimal without
            // leading zeros, e.g. 255 becomes "ff", so this method needs an instance built with
            // certificates.
            if(LOG2.isDebugEnabled()){
              LOG2.debug("idNo------------>" + idNo);
            }
            String certStatus = cfcaraForBoc.queryCertStatusByRefno(idNo)
                           .getCertStatus();
            if(LOG2.isDebugEnabled()){
              LOG2.debug("------------>" + certStatus);
            }
            // Only the status string "4" passes; a null, blank or any other value throws with the
            // status in the message.
            if (certStatus == null || certStatus.trim().equals("")) {
                throw new Exception("证书有效性：" + null);
            } else if (!certStatus.equals("4")) {
                throw new Exception("证书有效性：" + certStatus);
            }
            LOG2.debug("证书crl验证通过");
        } catch (Exception e) {
            throw e;
        }
    }

    private static void init() {
    }

    public PrivateKey getPrivateKey()
    {
        return this.privateKey;
    }


    /**
     * Returns the stored array itself, not a copy; verifyCertStatus reads its first element.
     */
    public X509Certificate[] getCertificates()
    {
        return this.certificates;
    }
}
