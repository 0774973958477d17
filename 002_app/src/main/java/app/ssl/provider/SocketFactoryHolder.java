/*
 * Static holder for one SocketFactory; ReflectiveSslSocketFactory stores its delegate here and
 * gives this class's name to HttpClient's ReflectionSocketFactory.
 */
package app.ssl.provider;

import javax.net.SocketFactory;

/**
 * HttpClient内部机构的伪装工厂类
 * 
 * 
 */
public class SocketFactoryHolder {

	/**
	 * SocketFactoryHolder()
	 * <p>
	 * SocketFactoryHolder的构造方法，缺省构造，无参数
	 * </p>
	 */
	public SocketFactoryHolder() {
	}

	/** HttpClient内部使用的套接工厂 */
	private static SocketFactory socketFactory;

	public static void setSocketFactory(SocketFactory aSocketFactory) {
		socketFactory = aSocketFactory;
	}

	public static SocketFactory getSocketFactory() {
		return socketFactory;
	}
}
