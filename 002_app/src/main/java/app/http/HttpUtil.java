/*
 * Sends one signed form POST per call and returns the body as UTF-8 text. The four fields sit in a
 * TreeMap, so the signature string and the form list both follow key order, and the sign field is
 * appended last. A fresh client is created per call, and its connection manager is shut down in
 * finally, even when the call throws.
 */
package app.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.protocol.TransactionCodes;

/**
 * 调用客户接口：以表单参数 _method、_param、_app_key、_timestamp(毫秒)、_sign POST 到客户接口地址，返回应答文本；应答状态非 2xx 时抛出 ConfigException("1102")。
 * _app_key 取 configure.properties 的 _app_key；_sign = MD5(secret + 按名称排序的其余各参数名与值 + secret)，大写十六进制，
 * secret 取 configure.properties 的 secret。
 */
public class HttpUtil {

	public static String callApi(String baseUrl, String method, String param) throws Exception {
		TrustAllHttpClient client = new TrustAllHttpClient();
		try {
			HttpPost post = new HttpPost(baseUrl);
			// For example, with secret S and fields a=1 and b=2, the signed text is Sa1b2S; a null
			// value adds only its key.
			Map<String, String> fields = new TreeMap<String, String>();
			fields.put(TransactionCodes.METHOD_PARAM_NAME, method);
			fields.put(TransactionCodes.PARAM_NAME, param);
			fields.put(TransactionCodes.APP_KEY_PARAM, ConfigLoader.getDefault().getString(TransactionCodes.APP_KEY_PARAM));
			fields.put(TransactionCodes.TIMESTAMP_PARAM, String.valueOf(System.currentTimeMillis()));
			// A missing secret becomes empty, so the digest then covers the fields alone.
			String secret = StringUtils.defaultString(ConfigLoader.getDefault().getString(TransactionCodes.SECRET_KEY));
			StringBuilder signed = new StringBuilder(secret);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				signed.append(field.getKey()).append(StringUtils.defaultString(field.getValue()));
				params.add(new BasicNameValuePair(field.getKey(), field.getValue()));
			}
			params.add(new BasicNameValuePair(TransactionCodes.SIGN_PARAM,
					DigestUtils.md5Hex(signed.append(secret).toString().getBytes("UTF-8")).toUpperCase()));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			// Any status outside 200 to 299 throws; for example, 302 / 100 gives 3.
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				throw new ConfigException("1102", baseUrl + " error: " + response.getStatusLine());
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
