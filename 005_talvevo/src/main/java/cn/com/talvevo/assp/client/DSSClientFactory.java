package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.css.client.Config;

import java.util.Properties;

public class DSSClientFactory {
	private Properties properties;
	static Class defaultClientClass;

	protected DSSClientFactory(){
	}
	
	/**
	 * @param props
	 */
	protected DSSClientFactory(Properties props) {
		this.properties=props;
	}
	
	/**
	 * 签名调用对象构造
	 * @param props
	 * @return
	 */
	public static DSSClientFactory newInstance(Properties props) {
		return new DSSClientFactory(props);
	}
	
	/**
	 * 签名调用对象构造
	 * 
	 * @param conf 请求的配置文件
	 * @return
	 */
	public static DSSClientFactory newInstance(Config conf) {
		Properties props = new Properties();
		props.putAll(conf.getConfigFileProp());
		// 客户端按名读取的配置项取配置对象的当前值（含set方法设置的值）
		String[] values = { "ServerURL", conf.getServerURLStr(), "HashActionPosition",
				Integer.toString(conf.getHashActionPosition()), "TSAType", conf.getTsaType(),
				"p1VerifyCertId", conf.getP1VerifyCertId(), "dss.client.class", conf.getDssClientImpl() };
		for (int i = 0; i < values.length; i += 2) {
			if (values[i + 1] != null) {
				props.setProperty(values[i], values[i + 1]);
			}
		}
		return new DSSClientFactory(props);
	}
	
	/**
	 * 生成客户端
	 * @return
	 */
	public DSSClient newClient() throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		String clientClassName = null;
		DSSClient client = null;
		Properties props = properties;
		Class clientClazz = DSSClientFactory.defaultClientClass;
		if (clientClazz == null) {
			try {
				clientClazz = Class.forName("cn.com.talvevo.assp.client.DSSClientHttpUrlConnectionImpl");
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			DSSClientFactory.defaultClientClass = clientClazz;
		}
		
		clientClassName = props.getProperty("dss.client.class", clientClazz.getName());
		Class clazz = Class.forName(clientClassName);
		client = (DSSClient) clazz.newInstance();
		client.setProperties(properties);
		return client;
	}
}
