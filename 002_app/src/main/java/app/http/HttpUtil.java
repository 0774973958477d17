package app.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import app.protocol.TransactionCodes;

/**
 * 调用客户接口：以表单参数 _method、_param POST 到客户接口地址，返回应答文本。
 */
public class HttpUtil {

	public static String callApi(String baseUrl, String method, String param) throws Exception {
		TrustAllHttpClient client = new TrustAllHttpClient();
		try {
			HttpPost post = new HttpPost(baseUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(TransactionCodes.METHOD_PARAM_NAME, method));
			params.add(new BasicNameValuePair(TransactionCodes.PARAM_NAME, param));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
