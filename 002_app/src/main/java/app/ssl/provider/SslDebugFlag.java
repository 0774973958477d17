/*
 * Reflectively turns on the internal JSSE debug class of the running VM vendor and lets callers
 * ask whether a debug flag is on.
 */
package app.ssl.provider;

import java.lang.reflect.Method;

public class SslDebugFlag {

	private static Method isOnMethod;

	public static SslDebugFlag enable(String debugOption) {
		try {
			Class clsDebug;
			final String vm = System.getProperty("java.vm.vendor")
					.toUpperCase();
			// The vendor is matched by upper-case substring; other vendors, or any reflection
			// failure, make enable return null.
			if (vm.indexOf("SUN") >= 0) {
				clsDebug = Class.forName("com.sun.net.ssl.internal.ssl.Debug");
			} else if (vm.indexOf("IBM") >= 0) {
				clsDebug = Class.forName("com.ibm.jsse2.Debug");
			} else {
				return null;
			}

			Method getInstanceMethod = clsDebug.getMethod("getInstance",
					new Class[] { String.class });
			getInstanceMethod.invoke(null, new Object[] { debugOption });
			isOnMethod = clsDebug.getMethod("isOn", new Class[] { String.class });
			return new SslDebugFlag();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Until enable has succeeded, isOnMethod is null, the invoke fails and the catch returns
	 * false.
	 */
	public static boolean isEnabled(String flag) {
		try {
			return ((Boolean) isOnMethod.invoke((Object) null,
					new Object[] { flag })).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	private SslDebugFlag() {}
}
