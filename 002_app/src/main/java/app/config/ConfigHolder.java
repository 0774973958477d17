package app.config;

/**
 * Holds a single shared string value.
 */
public final class ConfigHolder
{

	private static String value;

	public static final synchronized String getValue()
	{
		return value;
	}

	public static final synchronized void setValue(String value)
	{
		ConfigHolder.value = value;
	}

}
