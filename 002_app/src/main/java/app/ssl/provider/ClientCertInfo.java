/*
 * Pairs a private key with its certificate chain, and lazily builds the set of issuer X500
 * principals of that chain.
 */
package app.ssl.provider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

class ClientCertInfo {

	PrivateKey privateKey;

	X509Certificate[] certificates;

	/* 证书颁发者集合, 延迟生成 */
	private Set issuers;

	/**
	 * 唯一的构造方法
	 * 
	 * @param privateKey
	 * @param certificates
	 */
	ClientCertInfo(PrivateKey privateKey, X509Certificate[] certificates) {
		this.privateKey = privateKey;
		this.certificates = certificates;
	}

	/**
	 * The set is built once on first call and the same instance is returned afterwards.
	 */
	synchronized Set getIssuers() {
		if (issuers == null) {
			issuers = new HashSet();
			for (int i = 0; i < certificates.length; i++) {
				issuers.add(certificates[i].getIssuerX500Principal());
			}
		}
		return issuers;
	}
}
