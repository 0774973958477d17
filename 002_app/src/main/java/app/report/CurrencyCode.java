/*
 * Holds a currency's numeric code, alphabetic code and number of minor units, along with two
 * hand-built lookup tables, one keyed by numeric code and one by alphabetic code. The of...
 * methods fall back to a default when a code is absent; the find... methods and alphaCodeFor
 * return null instead. The two tables hold separate instances built from the same values. Equality
 * and hashing use only the numeric code, so matching instances from either table compare equal.
 * Lookups hand out the shared table instances, so a setter called on a returned object changes
 * what every later lookup sees.
 */
package app.report;

import java.util.HashMap;
import java.util.Map;

public final class CurrencyCode {

	//no-arg constructor
	public CurrencyCode(){}
	
	//private constructors
	private CurrencyCode(String numericCode) {
		this.numericCode = numericCode;
	}
	
	private CurrencyCode(String numericCode, String alphaCode, int minorUnits) {
		this.numericCode = numericCode;
		this.alphaCode = alphaCode;
		// Stored boxed; instances built by the other two constructors leave it null until a setter
		// runs.
		this.minorUnits = new Integer(minorUnits);
	}

	// getters and setters
	public String getNumericCode() {
		return numericCode;
	}
	
	public void setNumericCode(String numericCode) {
		this.numericCode = numericCode;
	}

	public Integer getMinorUnits() {
		return minorUnits;
	}
	
	public void setMinorUnits(Integer minorUnits) {
		this.minorUnits = minorUnits;
	}
	
	public String getAlphaCode() {
		return alphaCode;
	}
	
	public void setAlphaCode(String alphaCode) {
		this.alphaCode = alphaCode;
	}
	
	
	// inherited methods
	/**
	 * {@inheritDoc}
     */
	@Override
	public String toString() {
		// Returns the numeric code, or an empty string while it is unset.
		return (numericCode == null) ? "" : numericCode;
	}
	
	/**
	 * {@inheritDoc}
	 * <p/>
	 * Implements value semantics for equality based on the contents of the 
	 * numeric code field.
	 * @see #getNumericCode()
     */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CurrencyCode) {
			// Only numericCode decides equality; alphaCode and minorUnits are ignored. The
			// argument's numericCode is dereferenced, so it must be set on the other object.
			return ((CurrencyCode)o).numericCode.equals(numericCode);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Overrides method from Object.
	 */
	@Override
	public int hashCode() {
		// The int hash is widened to long and XORed with the constant, and the cast keeps the low
		// 32 bits, so only the constant's low half affects the result. numericCode must be
		// non-null here.
		return (int) (numericCode.hashCode() ^ 0x2b408ea39dfa95d9L);
	}
	
	/**
	 * Basis of equals and hashCode; changing it on an instance already held in a hashed collection
	 * leaves that instance under its old hash.
	 */
	private String numericCode;
	private String alphaCode;
	
	private Integer minorUnits;
	
	// lookups in the code tables
	public static boolean containsNumericCode(String code) {
		// Checks the numeric table only. A code that ofNumericCode builds on the fly is never
		// added, so this stays false for it.
		return NUMERIC_MAP.containsKey(code);
	}

	public static boolean containsAlphaCode(String code) {
		return ALPHA_MAP.containsKey(code);
	}
	
	/**
	 * Example: ofNumericCode("") returns the shared "001" entry. ofNumericCode("999") returns a
	 * new instance with numeric code "999", null alphaCode and two minor units; it is not stored,
	 * so every such call builds another equal instance.
	 */
	public static final CurrencyCode ofNumericCode(String numericCode) {
		CurrencyCode currCode;
		// default to CNY if no code is provided
		if (null == numericCode || numericCode.equals("")) {
			currCode = (CurrencyCode) NUMERIC_MAP.get("001");
		} else {
			currCode = (CurrencyCode) NUMERIC_MAP.get(numericCode);
			if (currCode == null) {
				// unknown code: build one with two minor units
				currCode = new CurrencyCode(numericCode);
				currCode.setMinorUnits(new Integer(2));
			}
		}
		return currCode;
	}
	
	/**
	 * Plain lookup with no fallback: a null, empty or unknown code returns null.
	 */
	public static final CurrencyCode findByNumericCode(String numericCode) {
		CurrencyCode currCode = null;
		if (null != numericCode && !numericCode.equals("")) {
			currCode = (CurrencyCode) NUMERIC_MAP.get(numericCode);
		}
		return currCode;
	}
	
	/**
	 * Both fallbacks differ from ofNumericCode: a blank code gives nothing, and an unknown code
	 * gives the shared table entry rather than a new instance. ALPHA_MAP has no "ZZZ" key, so
	 * ofAlphaCode("ZZZ") also ends at that fallback even though findByNumericCode("zzz") finds a
	 * ZZZ entry.
	 */
	public static final CurrencyCode ofAlphaCode(String alphaCode) {
		CurrencyCode currCode = null;
		// default to null if no code is provided
		if (null != alphaCode && !alphaCode.equals("")) {
			currCode = (CurrencyCode) ALPHA_MAP.get(alphaCode);
			
			if (currCode == null) {
				// unknown code falls back to CNY
				currCode = (CurrencyCode) ALPHA_MAP.get("CNY");				
			}
		}
		return currCode;
	}
	
	/**
	 * Exact lookup on String keys, so case matters: "usd" returns null while "USD" finds the
	 * entry.
	 */
	public static final CurrencyCode findByAlphaCode(String alphaCode) {
		CurrencyCode currCode = null;
		if (null != alphaCode && !alphaCode.equals("")) {
			currCode = (CurrencyCode) ALPHA_MAP.get(alphaCode);
		}
		return currCode;
	}
	
	/**
	 * Goes through findByNumericCode, so unknown codes give null rather than a fallback: "014"
	 * gives "USD" and "999" gives null.
	 */
	public static final String alphaCodeFor(String numericCode) {
		String alphaCode = null;
		if (null != numericCode && !numericCode.equals("")) {
			CurrencyCode currCodeObj = findByNumericCode(numericCode);
			if (currCodeObj == null) { 
				alphaCode = null;
			} else {
				alphaCode = currCodeObj.getAlphaCode();
			}
		}
		return alphaCode;
	}
	
	/**
	 * Raw maps from a String code to a CurrencyCode, so every get needs a cast. They are filled
	 * only in the static block and never modified elsewhere in this class.
	 */
	private static final Map NUMERIC_MAP = new HashMap();
	private static final Map ALPHA_MAP;
	
	static {
		// Each numeric entry is a separate object from its alphabetic counterpart, so both tables
		// must be edited together to keep numeric codes and minor units in step.
		NUMERIC_MAP.put("001", new CurrencyCode("001", "CNY", 2));
		NUMERIC_MAP.put("012", new CurrencyCode("012", "GBP", 2));
		NUMERIC_MAP.put("013", new CurrencyCode("013", "HKD", 2));
		NUMERIC_MAP.put("014", new CurrencyCode("014", "USD", 2));
		NUMERIC_MAP.put("015", new CurrencyCode("015", "CHF", 2));
		NUMERIC_MAP.put("016", new CurrencyCode("016", "DEM", 2));
		NUMERIC_MAP.put("017", new CurrencyCode("017", "FRF", 2));
		NUMERIC_MAP.put("018", new CurrencyCode("018", "SGD", 2));
		NUMERIC_MAP.put("020", new CurrencyCode("020", "NLG", 2));
		NUMERIC_MAP.put("021", new CurrencyCode("021", "SEK", 2));
		NUMERIC_MAP.put("022", new CurrencyCode("022", "DKK", 2));
		NUMERIC_MAP.put("023", new CurrencyCode("023", "NOK", 2));
		NUMERIC_MAP.put("024", new CurrencyCode("024", "ATS", 2));
		NUMERIC_MAP.put("025", new CurrencyCode("025", "BEF", 0));
		NUMERIC_MAP.put("026", new CurrencyCode("026", "ITL", 0));
		NUMERIC_MAP.put("027", new CurrencyCode("027", "JPY", 0));
		NUMERIC_MAP.put("028", new CurrencyCode("028", "CAD", 2));
		NUMERIC_MAP.put("029", new CurrencyCode("029", "AUD", 2));
		NUMERIC_MAP.put("034", new CurrencyCode("034", "XAU", 2));
		NUMERIC_MAP.put("035", new CurrencyCode("035", "GLD", 0));
		NUMERIC_MAP.put("036", new CurrencyCode("036", "XAG", 2));
		NUMERIC_MAP.put("038", new CurrencyCode("038", "EUR", 2));
		NUMERIC_MAP.put("042", new CurrencyCode("042", "FIM", 2));
		NUMERIC_MAP.put("056", new CurrencyCode("056", "IDR", 2));
		NUMERIC_MAP.put("064", new CurrencyCode("064", "VND", 0));
		NUMERIC_MAP.put("068", new CurrencyCode("068", "SLV", 0));
		NUMERIC_MAP.put("081", new CurrencyCode("081", "MOP", 2));
		NUMERIC_MAP.put("082", new CurrencyCode("082", "PHP", 2));
		NUMERIC_MAP.put("084", new CurrencyCode("084", "THB", 2));
		NUMERIC_MAP.put("087", new CurrencyCode("087", "NZD", 2));
		NUMERIC_MAP.put("088", new CurrencyCode("088", "KRW", 0));
		NUMERIC_MAP.put("095", new CurrencyCode("095", "CLS", 2));
		NUMERIC_MAP.put("072", new CurrencyCode("072", "RUR", 2));
		NUMERIC_MAP.put("zzz", new CurrencyCode("zzz", "ZZZ", 2));
		NUMERIC_MAP.put("777", new CurrencyCode("777", "AED", 2));
		NUMERIC_MAP.put("126", new CurrencyCode("126", "ARP", 2));
		NUMERIC_MAP.put("134", new CurrencyCode("134", "BRL", 2));
		NUMERIC_MAP.put("053", new CurrencyCode("053", "EGP", 2));
		NUMERIC_MAP.put("085", new CurrencyCode("085", "INR", 2));
		NUMERIC_MAP.put("057", new CurrencyCode("057", "JOD", 2));
		NUMERIC_MAP.put("179", new CurrencyCode("179", "MNT", 2));
		NUMERIC_MAP.put("032", new CurrencyCode("032", "MYR", 2));
		NUMERIC_MAP.put("076", new CurrencyCode("076", "NGN", 2));
		NUMERIC_MAP.put("062", new CurrencyCode("062", "ROL", 2));
		NUMERIC_MAP.put("093", new CurrencyCode("093", "TRL", 2));
		NUMERIC_MAP.put("246", new CurrencyCode("246", "UAH", 2));
		NUMERIC_MAP.put("070", new CurrencyCode("070", "ZAR", 2));
		NUMERIC_MAP.put("065", new CurrencyCode("065", "HUF", 2));
		NUMERIC_MAP.put("101", new CurrencyCode("101", "KZT", 2));
		NUMERIC_MAP.put("080", new CurrencyCode("080", "ZMK", 2));
		NUMERIC_MAP.put("843", new CurrencyCode("843", "XPT", 2));
		NUMERIC_MAP.put("131", new CurrencyCode("131", "BND", 2));
		NUMERIC_MAP.put("039", new CurrencyCode("039", "BWP", 2));
		NUMERIC_MAP.put("166", new CurrencyCode("166", "KHR", 2));
		NUMERIC_MAP.put("196", new CurrencyCode("196", "RUB", 2));

		// Assigned inside the static block after NUMERIC_MAP is filled, which the final field
		// allows because it has no initializer at its declaration.
		ALPHA_MAP = new HashMap();
		ALPHA_MAP.put("CNY", new CurrencyCode("001", "CNY", 2));
		ALPHA_MAP.put("GBP", new CurrencyCode("012", "GBP", 2));
		ALPHA_MAP.put("HKD", new CurrencyCode("013", "HKD", 2));
		ALPHA_MAP.put("USD", new CurrencyCode("014", "USD", 2));
		ALPHA_MAP.put("CHF", new CurrencyCode("015", "CHF", 2));
		ALPHA_MAP.put("DEM", new CurrencyCode("016", "DEM", 2));
		ALPHA_MAP.put("FRF", new CurrencyCode("017", "FRF", 2));
		ALPHA_MAP.put("NLG", new CurrencyCode("020", "NLG", 2));
		ALPHA_MAP.put("ATS", new CurrencyCode("024", "ATS", 2));
		ALPHA_MAP.put("BEF", new CurrencyCode("025", "BEF", 0));
		ALPHA_MAP.put("ITL", new CurrencyCode("026", "ITL", 0));
		ALPHA_MAP.put("XAU", new CurrencyCode("034", "XAU", 2));
		ALPHA_MAP.put("GLD", new CurrencyCode("035", "GLD", 0));
		ALPHA_MAP.put("XAG", new CurrencyCode("036", "XAG", 2));
		ALPHA_MAP.put("SLV", new CurrencyCode("068", "SLV", 0));
		ALPHA_MAP.put("FIM", new CurrencyCode("042", "FIM", 2));
		ALPHA_MAP.put("PHP", new CurrencyCode("082", "PHP", 2));
		ALPHA_MAP.put("SGD", new CurrencyCode("018", "SGD", 2));
		ALPHA_MAP.put("SEK", new CurrencyCode("021", "SEK", 2));
		ALPHA_MAP.put("DKK", new CurrencyCode("022", "DKK", 2));
		ALPHA_MAP.put("NOK", new CurrencyCode("023", "NOK", 2));
		ALPHA_MAP.put("JPY", new CurrencyCode("027", "JPY", 0));
		ALPHA_MAP.put("CAD", new CurrencyCode("028", "CAD", 2));
		ALPHA_MAP.put("AUD", new CurrencyCode("029", "AUD", 2));
		ALPHA_MAP.put("EUR", new CurrencyCode("038", "EUR", 2));
		ALPHA_MAP.put("IDR", new CurrencyCode("056", "IDR", 2));
		ALPHA_MAP.put("VND", new CurrencyCode("064", "VND", 0));
		ALPHA_MAP.put("MOP", new CurrencyCode("081", "MOP", 2));
		ALPHA_MAP.put("THB", new CurrencyCode("084", "THB", 2));
		ALPHA_MAP.put("NZD", new CurrencyCode("087", "NZD", 2));
		ALPHA_MAP.put("KRW", new CurrencyCode("088", "KRW", 0));
		ALPHA_MAP.put("CLS", new CurrencyCode("095", "CLS", 2));
		ALPHA_MAP.put("RUR", new CurrencyCode("072", "RUR", 2));
		ALPHA_MAP.put("AED", new CurrencyCode("777", "AED", 2));
		ALPHA_MAP.put("ARP", new CurrencyCode("126", "ARP", 2));
		ALPHA_MAP.put("BRL", new CurrencyCode("134", "BRL", 2));
		ALPHA_MAP.put("EGP", new CurrencyCode("053", "EGP", 2));
		ALPHA_MAP.put("INR", new CurrencyCode("085", "INR", 2));
		ALPHA_MAP.put("JOD", new CurrencyCode("057", "JOD", 2));
		ALPHA_MAP.put("MNT", new CurrencyCode("179", "MNT", 2));
		ALPHA_MAP.put("MYR", new CurrencyCode("032", "MYR", 2));
		ALPHA_MAP.put("NGN", new CurrencyCode("076", "NGN", 2));
		ALPHA_MAP.put("ROL", new CurrencyCode("062", "ROL", 2));
		ALPHA_MAP.put("TRL", new CurrencyCode("093", "TRL", 2));
		ALPHA_MAP.put("UAH", new CurrencyCode("246", "UAH", 2));
		ALPHA_MAP.put("ZAR", new CurrencyCode("070", "ZAR", 2));
		ALPHA_MAP.put("HUF", new CurrencyCode("065", "HUF", 2));
		ALPHA_MAP.put("KZT", new CurrencyCode("101", "KZT", 2));
		ALPHA_MAP.put("ZMK", new CurrencyCode("080", "ZMK", 2));
		ALPHA_MAP.put("XPT", new CurrencyCode("843", "XPT", 2));
		ALPHA_MAP.put("BND", new CurrencyCode("131", "BND", 2));
		ALPHA_MAP.put("BWP", new CurrencyCode("039", "BWP", 2));
		ALPHA_MAP.put("KHR", new CurrencyCode("166", "KHR", 2));
		ALPHA_MAP.put("RUB", new CurrencyCode("196", "RUB", 2));
	}
	
}
