/*
 * Encrypts and decrypts whole XML documents with Apache Santuario's XMLCipher and can wrap the
 * session key with a key-encryption key. Static factories turn user-supplied algorithm names,
 * through parallel lookup tables, into a JCA name and an XML Encryption URI. They build an
 * instance locked to one mode and attach the key-encryption key from a certificate, a keystore,
 * raw stream bytes or a supplied key. encrypt and decrypt check the mode, then run one XMLCipher
 * pass that changes the given document in place.
 */
package xml.security.tool;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlCipherTool extends KeyStoreSupport{

	static{
		// Santuario must be initialized before any XMLCipher or JCEMapper call, and this block
		// does it once at class load.
		Init.init();
	}

	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;

	/**
	 * Only the private constructor sets mode, and every factory passes ENCRYPT_MODE or
	 * DECRYPT_MODE.
	 */
	private int mode = 0; // 1: encrypt; 2:decrypt

	/**
	 * keyAlgorithm and cipherUri describe the data cipher, for example "AES" with the AES-128 URI.
	 * keyWrapUri and key stay null until a wrapping factory sets them.
	 */
	private String keyAlgorithm;
	private String cipherUri;
	private String keyWrapUri;
	private Key key = null;

	private XmlCipherTool(int mode){
		this.mode = mode;
	}

	public static XmlCipherTool newEncryptor(String algorithm){
		String algorithms[] = resolveDataAlgorithm(algorithm);

		XmlCipherTool tool = new XmlCipherTool(ENCRYPT_MODE);
		tool.keyAlgorithm = algorithms[0];
		tool.cipherUri = algorithms[1];

		return tool;
	}

	/**
	 * certificateType goes to loadCertificates, so it must be "DER" or "PKCS7". For a symmetric
	 * wrap algorithm, the stream bytes become the key as they are, named by the wrap algorithm's
	 * JCA name; for example "AES_KW" gives "AES".
	 */
	public static XmlCipherTool newEncryptorFromStream(String dataAlgorithm, String keyWrapAlgorithm, 
			InputStream in, String certificateType) throws IOException{

		XmlCipherTool tool = newEncryptor(dataAlgorithm);
		String algorithms[] = resolveKeyWrapAlgorithm(keyWrapAlgorithm);
		tool.keyWrapUri = algorithms[1];

		if(isAsymmetric(algorithms[0])){
			X509Certificate certs[] = loadCertificates(in, certificateType);
			if(certs == null || certs.length < 1){
				throw new IllegalArgumentException("X509Certificate not found.");
			}
			tool.key = certs[0].getPublicKey();
		}else{
			byte content[] = readStream(in);
			tool.key = new SecretKeySpec(content, algorithms[0]);
		}
		return tool;
	}

	public static XmlCipherTool newEncryptorWithKey(String dataAlgorithm, String keyWrapAlgorithm, PublicKey key){
		XmlCipherTool tool = newEncryptor(dataAlgorithm);
		String algorithms[] = resolveKeyWrapAlgorithm(keyWrapAlgorithm);
		tool.keyWrapUri = algorithms[1];
		tool.key = key;
		return tool;
	}

	public static XmlCipherTool newDecryptor(String dataAlgorithm){
		String algorithms[] = resolveDataAlgorithm(dataAlgorithm);

		XmlCipherTool tool = new XmlCipherTool(DECRYPT_MODE);
		tool.keyAlgorithm = algorithms[0];
		tool.cipherUri = algorithms[1];

		return tool;
	}

	public static XmlCipherTool newDecryptorFromKeyStore(String dataAlgorithm, String keyWrapAlgorithm,
			InputStream in, String keyStoreType, String ksPass, String keyPass){
		XmlCipherTool tool = newDecryptor(dataAlgorithm);
		String algorithms[] = resolveKeyWrapAlgorithm(keyWrapAlgorithm);

		if(!isAsymmetric(algorithms[0])){
			throw new IllegalArgumentException(keyWrapAlgorithm + " is not a asymmetrical algorithm.");
		}
		tool.keyWrapUri = algorithms[1];
		// A null certs list means the chosen certificate is not collected.
		tool.key = loadPrivateKey(in, keyStoreType, ksPass, keyPass, null);
		return tool;
	}

	public static XmlCipherTool newDecryptorWithKey(String dataAlgorithm, String keyWrapAlgorithm, PrivateKey key){
		XmlCipherTool tool = newDecryptor(dataAlgorithm);
		String algorithms[] = resolveKeyWrapAlgorithm(keyWrapAlgorithm);

		if(!isAsymmetric(algorithms[0])){
			throw new IllegalArgumentException(keyWrapAlgorithm + " is not a asymmetrical algorithm.");
		}
		tool.keyWrapUri = algorithms[1];
		tool.key = key;

		return tool;
	}

	public static XmlCipherTool newDecryptorFromStream(String dataAlgorithm, String keyWrapAlgorithm, 
			InputStream in) throws IOException{
		XmlCipherTool tool = newDecryptor(dataAlgorithm);
		String algorithms[] = resolveKeyWrapAlgorithm(keyWrapAlgorithm);

		// This path serves symmetric key wrapping only, so RSA wrap names are rejected.
		if(isAsymmetric(algorithms[0])){
			throw new IllegalArgumentException(keyWrapAlgorithm + " is not a asymmetrical algorithm.");
		}
		tool.keyWrapUri = algorithms[1];
		byte content[] = readStream(in);
		tool.key = new SecretKeySpec(content, algorithms[0]);
		return tool;
	}

	/**
	 * At least one of key or sendKey must be given. Supplied key bytes become the session key;
	 * otherwise a new one is generated. sendKey also wraps the session key with this.key, which
	 * needs a tool built by newEncryptorFromStream or newEncryptorWithKey.
	 */
	public Document encrypt(Document doc, boolean sendKey, byte[] key){

		try{
			if(mode != ENCRYPT_MODE){
				throw new IllegalStateException("call a XMLEDTool instance not for encrypt.");
			}
			
			SecretKey sKey = null;

			if(key != null){
				sKey = new SecretKeySpec(key, keyAlgorithm);
			}else if(sendKey){
				KeyGenerator keyGen = KeyGenerator.getInstance(keyAlgorithm);
				// The AES key size comes from the data URI, so the AES-256 URI gives 256 bits.
				// DESede keeps the generator's default size.
				if("AES".equals(keyAlgorithm)){
					keyGen.init(JCEMapper.getKeyLengthFromURI(cipherUri));
				}
				sKey = keyGen.generateKey();
			}else{
				throw new IllegalArgumentException("Key is null.");
			}

			XMLCipher xmlCipher = XMLCipher.getInstance(cipherUri);
			xmlCipher.init(XMLCipher.ENCRYPT_MODE, sKey);

			if(sendKey){
				XMLCipher keyCipher = XMLCipher.getInstance(keyWrapUri);
				keyCipher.init(XMLCipher.WRAP_MODE, this.key);
				EncryptedKey encryptedKey = keyCipher.encryptKey(doc, sKey);
				// The KeyInfo is attached to the cipher's own EncryptedData before doFinal, so the
				// EncryptedKey is written inside the EncryptedData element it emits.
				EncryptedData ed =xmlCipher.getEncryptedData();
				KeyInfo keyInfo = new KeyInfo(doc);
				keyInfo.add(encryptedKey);
				ed.setKeyInfo(keyInfo);
			}
			
			// Passing true encrypts the content of the root element. The root stays in place, and
			// its children are replaced by EncryptedData.
			return xmlCipher.doFinal(doc, doc.getDocumentElement(), true);
		}catch(Throwable th){
			throw rethrow(th);
		}
	}

	/**
	 * Only the first EncryptedData element in document order is decrypted. Any ds:KeyInfo anywhere
	 * in the document selects the unwrapping path; otherwise key bytes must be given as the data
	 * key.
	 */
	public Document decrypt(Document doc, byte[] key){

		try{
			if(mode != DECRYPT_MODE){
				throw new IllegalStateException("call a XmlEDTool instance not for decrypt.");
			}
			
			Element encryptedDataElement =
				(Element) doc.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA).item(0);
				
			boolean includeKeyInfo = false;
			if(doc.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_KEYINFO).getLength() > 0){
				includeKeyInfo = true;
			}
			
			XMLCipher xmlCipher = XMLCipher.getInstance();
			
			if(includeKeyInfo){
				// With a null data key and the KEK set, XMLCipher unwraps the EncryptedKey from
				// KeyInfo to get the data key.
				xmlCipher.init(XMLCipher.DECRYPT_MODE, null);
				xmlCipher.setKEK(this.key);
			}else if(key != null){
				xmlCipher.init(XMLCipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm));
			}else{
				throw new IllegalStateException("XmlEDTool.decrypt xml without keyInfo and key == null.");
			}
			
			return xmlCipher.doFinal(doc, encryptedDataElement);
		}catch(Throwable th){
			throw rethrow(th);
		}
	}

	/**
	 * dataUris, dataAlgorithms and dataAliases are parallel: index i of each names the same
	 * cipher, so all three must keep one order.
	 */
	private static final String dataUris[] = {
		XMLCipher.TRIPLEDES,
		XMLCipher.AES_128,
		XMLCipher.AES_192,
		XMLCipher.AES_256
	};
	private static final String dataAlgorithms[] = {
		"DESede",
		"AES",
		"AES",
		"AES"
	};
	private static final String[][] dataAliases = {
		{"TRIPLEDES", "3DES"},
		{"AES_128", "AES128"},
		{"AES_192", "AES192"},
		{"AES_256", "AES256"},
	};

	/**
	 * The first asymmetricAlgorithmCount entries of keyWrapAlgorithms are the RSA ones, and
	 * isAsymmetric depends on them staying first.
	 */
	private static final int asymmetricAlgorithmCount = 2;
	private static final String keyWrapUris[] = {
		XMLCipher.RSA_v1dot5,
		XMLCipher.RSA_OAEP,
		XMLCipher.TRIPLEDES_KeyWrap,
		XMLCipher.AES_128_KeyWrap,
		XMLCipher.AES_192_KeyWrap,
		XMLCipher.AES_256_KeyWrap
	};
	private static final String keyWrapAlgorithms[] = {
		"RSA",
		"RSAOAEP",
		"DESede",
		"AES",
		"AES",
		"AES"
	};
	/**
	 * Short aliases such as "AES_KW", "AES_KEYWRAP" and "KW_AES" appear in all three AES rows. The
	 * first match wins, so they resolve to AES-128 key wrap.
	 */
	private static final String[][] keyWrapAliases = {
		{"RSA_v1dot5", "RSA1_5"},
		{"RSA_OAEP", "RSAOAEP"},
		{"TRIPLEDES_KEYWRAP", "DESEDE_KEYWRAP", "3DES_KEYWRAP", "TRIPLEDES_KW", "DESEDE_KW", "3DES_KW", 
			"KW_TRIPLEDES", "KW_DESEDE", "KW_3DES"},
		{"AES_128_KEYWRAP", "AES128_KEYWRAP", "AES_KEYWRAP", "AES_128_KW", "AES128_KW", "AES_KW",
			"KW_AES_128", "KW_AES128", "KW_AES"},
		{"AES_192_KEYWRAP", "AES192_KEYWRAP", "AES_KEYWRAP", "AES_192_KW", "AES192_KW", "AES_KW",
			"KW_AES_192", "KW_AES192", "KW_AES"},
		{"AES_256_KEYWRAP", "AES256_KEYWRAP", "AES_KEYWRAP", "AES_256_KW", "AES256_KW", "AES_KW",
			"KW_AES_256", "KW_AES256", "KW_AES"},
	};

	/**
	 * Returns {JCA name, URI}. Exact JCA names or URIs are tried first, so "aes" resolves to the
	 * first AES row, AES-128. Otherwise dashes become underscores and the name is upper-cased
	 * before alias matching, so "aes-256" becomes "AES_256". An unknown name throws with its
	 * normalized form.
	 */
	private static String[] resolveDataAlgorithm(String algorithm){
		for(int i=0; i<dataAlgorithms.length; i++){
			if(dataAlgorithms[i].equalsIgnoreCase(algorithm) || 
					dataUris[i].equalsIgnoreCase(algorithm)){
				return new String[]{dataAlgorithms[i], dataUris[i]};
			}
		}
		algorithm = algorithm.replace('-', '_');
		algorithm = algorithm.toUpperCase();
		for(int i=0; i<dataAliases.length; i++){
			for(int j=0; j<dataAliases[i].length; j++){
				if(dataAliases[i][j].equalsIgnoreCase(algorithm)){
					return new String[]{dataAlgorithms[i], dataUris[i]};
				}
			}
		}
		throw new IllegalArgumentException("Unknown algorithm: " + algorithm);
	}

	/**
	 * Uses the same two-step lookup over the key-wrap tables, so "AES" likewise resolves to
	 * AES-128 key wrap.
	 */
	private static String[] resolveKeyWrapAlgorithm(String algorithm){
		for(int i=0; i<keyWrapAlgorithms.length; i++){
			if(keyWrapAlgorithms[i].equalsIgnoreCase(algorithm) ||
					keyWrapUris[i].equalsIgnoreCase(algorithm)){
				return new String[]{keyWrapAlgorithms[i], keyWrapUris[i]};
			}
		}
		algorithm = algorithm.replace('-', '_');
		algorithm = algorithm.toUpperCase();
		for(int i=0; i<keyWrapAliases.length; i++){
			for(int j=0; j<keyWrapAliases[i].length; j++){
				if(keyWrapAliases[i][j].equalsIgnoreCase(algorithm)){
					return new String[]{keyWrapAlgorithms[i], keyWrapUris[i]};
				}
			}
		}
		throw new IllegalArgumentException("Unknown algorithm: " + algorithm);
	}

	/**
	 * Accepts any wrap name that resolves. "RSA1_5" gives "RSA" and returns true, while "3des-kw"
	 * gives "DESede" and returns false; unknown names throw.
	 */
	public static boolean isAsymmetric(String algorithm){
		algorithm = resolveKeyWrapAlgorithm(algorithm)[0];
		for(int i=0; i<asymmetricAlgorithmCount; i++){
			if(keyWrapAlgorithms[i].equals(algorithm)){
				return true;
			}
		}
		return false;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		// The cast is erased, so the caught throwable propagates as it is and this method never
		// returns normally.
		throw (T) thrown;
	}

}
