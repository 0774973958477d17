/*
 * Wraps one properties file, loaded through Commons Configuration's PropertiesConfiguration, and
 * offers typed getters that delegate to it. It also turns a configured name into a classpath file
 * path and reads messages from a resource bundle. Instances come only from the static factories.
 * The shared default uses configure.properties with bundle rspmsg and is built when the class
 * initializes, so a missing default file fails class initialization rather than a later call.
 */
package app.config;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.discovery.ResourceIterator;
import org.apache.commons.discovery.resource.DiscoverResources;

public final class ConfigLoader
{

	private static final String DEFAULT_FILE = "configure.properties";

	private static final String DEFAULT_BUNDLE = "rspmsg";

	private static final ConfigLoader DEFAULT_INSTANCE = new ConfigLoader(DEFAULT_FILE, DEFAULT_BUNDLE);

	public static ConfigLoader getDefault()
	{
		return DEFAULT_INSTANCE;
	}

	public static ConfigLoader forFile(String name)
	{
		return new ConfigLoader(name, DEFAULT_BUNDLE);
	}

	public static ConfigLoader forFileAndBundle(String name, String baseName)
	{
		return new ConfigLoader(name, baseName);
	}

	private final PropertiesConfiguration config;

	private final String bundleName;

	/**
	 * Loads the file at once; a ConfigurationException is rethrown as IllegalArgumentException
	 * without its cause, so only the name reaches the caller.
	 */
	private ConfigLoader(String name, String baseName)
	{
		try
		{
			config = new PropertiesConfiguration(name);
		} catch (ConfigurationException ex)
		{
			throw new IllegalArgumentException("Configuration " + name + " not found.");
		}
		this.bundleName = baseName;
	}

	/**
	 * A null locale falls back to Locale.CHINA; a missing bundle or key makes ResourceBundle throw
	 * MissingResourceException.
	 */
	public String getBundleString(String key, Locale locale)
	{
		if (locale == null)
		{
			locale = Locale.CHINA;
		}
		ResourceBundle rb = ResourceBundle.getBundle(bundleName, locale);
		String ret = rb.getString(key);
		//资源文件按ISO-8859-1读取，转为UTF-8
		try
		{
			// Each char read as ISO-8859-1 maps back to one byte, and those bytes are decoded as
			// UTF-8, e.g. é stored as bytes C3 A9 is first read as the two chars Ã© and comes back
			// as é. Both charsets exist on every Java platform, so the empty catch is not reached.
			ret = new String(ret.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
		}
		return ret;
	}

	/**
	 * A missing key, or a value of only spaces, gives null; any other value goes to
	 * resolveResourcePath.
	 */
	public String getResourcePath(String resourcePath)
	{
		String result = config.getString(resourcePath);
		if (result == null || result.trim().length() == 0)
		{
			return null;
		}
		return resolveResourcePath(result);
	}

	/**
	 * Uses only the first classpath match that commons-discovery finds.
	 */
	public String resolveResourcePath(String resourcePath)
	{
		DiscoverResources dr = new DiscoverResources();
		ResourceIterator ri = dr.findResources(resourcePath);
		if (ri.hasNext())
		{
			String result = ri.nextResource().getResource().getFile();
			try
			{
				// getFile gives the still percent-encoded URL path, e.g. a%20b.xml becomes a b.xml
				// here; URLDecoder also turns + into a space.
				return URLDecoder.decode(result, Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException e)
			{
			}
		}
		// When nothing is found, the caller gets its own input back rather than null.
		return resourcePath;
	}

	public BigDecimal getBigDecimal(String key)
	{
		return config.getBigDecimal(key);
	}

	public BigDecimal getBigDecimal(String key, BigDecimal defaultValue)
	{
		return config.getBigDecimal(key, defaultValue);
	}

	public BigInteger getBigInteger(String key)
	{
		return config.getBigInteger(key);
	}

	public BigInteger getBigInteger(String key, BigInteger defaultValue)
	{
		return config.getBigInteger(key, defaultValue);
	}

	/**
	 * Getters without a default throw NoSuchElementException for a missing key on primitive types,
	 * and ConversionException when the text does not convert; the overloads with a default return
	 * that default for a missing key.
	 */
	public boolean getBoolean(String key)
	{
		return config.getBoolean(key);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return config.getBoolean(key, defaultValue);
	}

	public byte getByte(String key)
	{
		return config.getByte(key);
	}

	public byte getByte(String key, byte defaultValue)
	{
		return config.getByte(key, defaultValue);
	}

	public java.lang.Byte getByte(String key, java.lang.Byte defaultValue)
	{
		return config.getByte(key, defaultValue);
	}

	public double getDouble(String key)
	{
		return config.getDouble(key);
	}

	public double getDouble(String key, double defaultValue)
	{
		return config.getDouble(key, defaultValue);
	}

	public Double getDouble(String key, Double defaultValue)
	{
		return config.getDouble(key, defaultValue);
	}

	public float getFloat(String key)
	{
		return config.getFloat(key);
	}

	public float getFloat(String key, float defaultValue)
	{
		return config.getFloat(key, defaultValue);
	}

	public Float getFloat(String key, Float defaultValue)
	{
		return config.getFloat(key, defaultValue);
	}

	public int getInt(String key)
	{
		return config.getInt(key);
	}

	public int getInt(String key, int defaultValue)
	{
		return config.getInt(key, defaultValue);
	}

	public Integer getInteger(String key, Integer defaultValue)
	{
		return config.getInteger(key, defaultValue);
	}

	public long getLong(String key)
	{
		return config.getLong(key);
	}

	public long getLong(String key, long defaultValue)
	{
		return config.getLong(key, defaultValue);
	}

	public Long getLong(String key, Long defaultValue)
	{
		return config.getLong(key, defaultValue);
	}

	public short getShort(String key)
	{
		return config.getShort(key);
	}

	public short getShort(String key, short defaultValue)
	{
		return config.getShort(key, defaultValue);
	}

	public Short getShort(String key, Short defaultValue)
	{
		return config.getShort(key, defaultValue);
	}

	/**
	 * getString2 and getString3 are the base string readers; getString, getStringOrDefault and
	 * getProperty below route through them, so a missing key gives null or the given default.
	 */
	public String getString2(String key)
	{
		return config.getString(key);
	}

	public String getString3(String key, String defaultValue)
	{
		return config.getString(key, defaultValue);
	}

	public String getString(String key)
	{
		return getString2(key);
	}

	public String getString(String key, String defaultValue)
	{
		return getString3(key, defaultValue);
	}

	public String getStringOrDefault(String key, String defaultValue)
	{
		return getString3(key, defaultValue);
	}

	public String getProperty(String key)
	{
		return getString2(key);
	}

	public String getProperty(String key, String defaultValue)
	{
		return getString3(key, defaultValue);
	}

	/**
	 * Values are split on the list delimiter, a comma unless changed, so a=x,y returns two
	 * elements; getList splits the same way.
	 */
	public String[] getStringArray(String key)
	{
		return config.getStringArray(key);
	}

	public List getList(String key)
	{
		return config.getList(key);
	}

	public List getList(String key, List defaultValue)
	{
		return config.getList(key, defaultValue);
	}
}
