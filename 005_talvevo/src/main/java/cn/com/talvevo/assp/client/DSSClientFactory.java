/*
 * Creates DSSClient instances configured from one Properties set, given directly or taken from a
 * Config. newClient instantiates by reflection the class named by the dss.client.class property,
 * defaulting to DSSClientHttpUrlConnectionImpl, and passes it the factory's properties.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.css.client.Config;

import java.util.Properties;

public class DSSClientFactory {
	private Properties properties;
	/**
	 * Resolved default class, shared by every factory and filled on the first newClient call.
	 */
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
		conf.putConfigValues2Properties();
		Properties props = conf.getConfigFileProp();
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
		
		// The property overrides the default. properties must be non-null here, so a factory built
		// through the no-argument constructor does not qualify.
		clientClassName = props.getProperty("dss.client.class", clientClazz.getName());
		Class clazz = Class.forName(clientClassName);
		// The named class needs an accessible no-argument constructor and must implement
		// DSSClient, or an exception propagates.
		client = (DSSClient) clazz.newInstance();
		client.setProperties(properties);
		return client;
	}
}
