/*
 * Static helpers that subclasses such as XmlCipherTool inherit. loadPrivateKey picks a keystore
 * alias whose leading certificate passes hasKeyUsage and checkValidity, then fetches that alias's
 * private key. loadCertificates parses X.509 certificates from DER or PKCS#7 bytes gathered with
 * readStream. Checked failures leave both loaders unchanged but undeclared through rethrow.
 */
package xml.security.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;

import app.codec.Base64Codec;

public class KeyStoreSupport {

	private static Log LOG = LogFactory.getLog(KeyStoreSupport.class);

	/**
	 * ksPass and keyPass must be non-null, because both become char arrays. A non-null certs list
	 * receives the chosen alias's certificate.
	 */
	protected static PrivateKey loadPrivateKey(InputStream in, String ksType, String ksPass, String keyPass, List certs){

		try{
			KeyStore ks = KeyStore.getInstance(ksType);
			ks.load(in, ksPass.toCharArray());

			// The loop stops at the first alias whose chain begins with a currently valid
			// certificate that either allows digital signature or has no key-usage extension.
			// Aliases without a chain are skipped.
			Enumeration aliases = ks.aliases();
			String alias = null;

			if(aliases != null){
				while(aliases.hasMoreElements()){
					alias = (String) aliases.nextElement();

					Certificate[] certChain = ks.getCertificateChain(alias);
					if (certChain == null || certChain.length == 0) {
						continue;
					}

					X509Certificate cert = (X509Certificate) certChain[0];
					// bit 0 of the key usage: digitalSignature
					if(!hasKeyUsage(cert.getKeyUsage(), 1)){
						continue;
					}

					try{
						cert.checkValidity();
						break;
					}catch(CertificateException ex){}
				}
			}

			// alias stays null only when the keystore lists no aliases at all.
			if(alias == null) {
				throw new GeneralSecurityException("None certificate for sign in this keystore");
			}
			LOG.debug(alias);
			LOG.debug("SIGNER =\n" + new Base64Codec().encode(ks.getCertificate(alias).getEncoded()));

			if(certs != null){
				// check whether this certificate is known to the keystore
				if (!ks.isKeyEntry(alias) && !ks.isCertificateEntry(alias)) {
					throw new GeneralSecurityException(alias + " is unknown to this keystore");
				}
				certs.add((X509Certificate) ks.getCertificate(alias));
			}

			PrivateKey key = (PrivateKey)ks.getKey(alias, keyPass.toCharArray());

			if(key == null){
				throw new GeneralSecurityException(alias + " could not be accessed");
			}
			return key;
		}catch(Throwable th){
			throw rethrow(th);
		}
	}

	/**
	 * type must be exactly "DER" or "PKCS7"; anything else, including null or "HEX", throws. The
	 * input is buffered so that bytes that fail binary parsing can be retried as Base64 text.
	 */
	protected static X509Certificate[] loadCertificates(InputStream in, String type){
		try{
			X509Certificate[] certs = null;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			if("DER".equals(type)){ // der
				byte[] content = readStream(in);
				try{
					certs = new X509Certificate[]{(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(content))};
				}catch(Exception ex){
					LOG.debug(ex);
					byte certBits[] = new Base64Codec().decode(new String(content));
					ByteArrayInputStream bais = new ByteArrayInputStream(certBits);
					certs = new X509Certificate[]{(X509Certificate) cf.generateCertificate(bais)};
				}
			}else if("PKCS7".equals(type)){ //pkcs7
				byte[] content = readStream(in);
				CMSSignedData p7b = null;
				try{
					p7b = new CMSSignedData(content);
				}catch(Exception ex){
					// the content may be Base64 encoded
					byte[] certBits = new Base64Codec().decode(new String(content));
					p7b = new CMSSignedData(certBits);
				}
				// A null selector matches every certificate in the bag, so the array gets one
				// entry per certificate.
				Collection holders = p7b.getCertificates().getMatches(null);
				certs = new X509Certificate[holders.size()];
				int n = 0;
				for(Iterator it = holders.iterator(); it.hasNext();){
					certs[n++] = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) it.next());
				}
			}else{
				throw new IllegalStateException("Unknown certificate type.");
			}

			return certs;
		}catch(Throwable th){
			throw rethrow(th);
		}
	}

	/**
	 * Matches the extension without regard to case, so "Ca.CER" gives "DER". A .txt name gives
	 * "HEX", and any other extension gives null.
	 */
	protected static String certificateFormatOf(String keyFile){
		if(keyFile.toLowerCase().endsWith(".txt")){
			return "HEX";
		}
		if(keyFile.toLowerCase().endsWith(".p7b")){
			return "PKCS7";
		}
		if(keyFile.toLowerCase().endsWith(".cer")){
			return "DER";
		}
		return null;
	}
	
	protected static String keyStoreTypeOf(String keyFile){
		if(keyFile.toLowerCase().endsWith(".txt")){
			return "HEX";
		}
		if(keyFile.toLowerCase().endsWith(".pfx")){
			return "PKCS12";
		}
		if(keyFile.toLowerCase().endsWith(".jks")){
			return "JKS";
		}
		return null;
	}

	/**
	 * Bit i of the keyusage mask requires keyUsage[i], and a zero mask or a missing extension
	 * passes. Example: mask 5 needs indexes 0 and 2. Mask 1<<10 against a 9-entry array returns
	 * true, because bits past the array length are never checked.
	 */
	protected static boolean hasKeyUsage(boolean[] keyUsage, int keyusage) {
		if(keyusage == 0)
			return true;
		if(keyUsage == null) {
			return true;
		}
		int max = Math.min(keyUsage.length, 32);
		for(int i = 0; i < max; i++) {
			if(((1 << i) & keyusage) != 0) {
				if(!keyUsage[i])
					return false;
			}
		}
		return true;
	}

	/**
	 * Copies in 256-byte chunks until end of stream. Closing the stream is left to the caller.
	 */
	protected static byte[] readStream(InputStream in) throws IOException{
		ByteArrayOutputStream buffout = new ByteArrayOutputStream();
		byte[] buff = new byte[256];
		int sz = -1;
		while((sz = in.read(buff)) > 0){
			buffout.write(buff, 0, sz);
		}
		return buffout.toByteArray();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		// The cast to T is erased, so the original throwable propagates as it is. Callers write
		// throw rethrow(th) so the compiler treats that path as ending.
		throw (T) thrown;
	}
}
