package cfca.ra.boc.util;

/**
 * String-related constants.
 */
public class StringUtil {

	/**
	 * The default encoding used to encode string.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

	
}
