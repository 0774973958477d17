/*
 * Builds a DefaultHttpClient whose https scheme on port 443 uses a TLS socket factory with the
 * browser-compatible host name check.
 */
package app.http;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

import lombok.Lombok;

@SuppressWarnings("deprecation")
public class TrustAllHttpClient extends DefaultHttpClient {

	public TrustAllHttpClient(){
		try{
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null arguments select the JVM's default key managers, trust managers and random
			// source.
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = this.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", 443, ssf));
		}catch(Throwable e){
			// Any setup error is rethrown unchecked.
			throw Lombok.sneakyThrow(e);
		}
	}
}
