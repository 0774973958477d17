package cn.com.talvevo.assp.css.client.util;

import java.util.ArrayList;

/**
 * String and number helpers shared by the CSS client, the stream client and the angel client.
 * None of them throws on null or malformed input.
 */
public final class UtilTool {

    private UtilTool() {
    }

    /** The trimmed text as an int; null, blank or non-numeric text gives {@code def}. */
    public static int convertStr2Int(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The trimmed text as a long; null, blank or non-numeric text gives {@code def}.
     * Callers pass error codes ("-10701104"), exception messages and nulls.
     */
    public static long convertStr2Long(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Base64 text without line breaks or other white space; null stays null. */
    public static String processBase64Code(String b64) {
        if (b64 == null) {
            return null;
        }
        return Base64.stripWhitespace(b64);
    }

    /**
     * Cleans Base64 text given by a caller or a server so that {@link Base64#decode(String)} takes
     * it: PEM armour lines ("-----BEGIN ...-----" / "-----END ...-----") and white space are removed.
     */
    public static String convertBase64(String b64Text) {
        if (b64Text == null) {
            return null;
        }
        String s = b64Text;
        if (s.indexOf("-----") >= 0) {
            s = s.replaceAll("-----[A-Z0-9 ]*-----", "");
        }
        return Base64.stripWhitespace(s);
    }

    /** As {@link #convertBase64(String)}, for Base64 text held as (ASCII) bytes. */
    public static String convertBase64(byte[] b64Text) {
        if (b64Text == null) {
            return null;
        }
        return convertBase64(new String(b64Text, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Splits on the literal separator, trims the parts and drops empty ones.
     * Null or blank input gives an empty array.
     */
    public static String[] splitStr(String s, String sep) {
        if (s == null || s.trim().length() == 0) {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<String>();
        if (sep == null || sep.length() == 0) {
            parts.add(s.trim());
        } else {
            int from = 0;
            while (true) {
                int at = s.indexOf(sep, from);
                String part = at < 0 ? s.substring(from) : s.substring(from, at);
                part = part.trim();
                if (part.length() > 0) {
                    parts.add(part);
                }
                if (at < 0) {
                    break;
                }
                from = at + sep.length();
            }
        }
        return parts.toArray(new String[0]);
    }

    /** A new, modifiable list of the array's elements; null gives an empty list. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList convertStrArrayToList(String[] items) {
        ArrayList list = new ArrayList();
        if (items != null) {
            for (String item : items) {
                list.add(item);
            }
        }
        return list;
    }

    /** Removes carriage returns (0x0D) and line feeds (0x0A); null stays null. */
    public static String removeODOA(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\r", "").replace("\n", "");
    }

    /**
     * The e-mail address held in a distinguished name: the value of the first RDN
     * {@code E=}, {@code EMAILADDRESS=} or {@code 1.2.840.113549.1.9.1=}; "" if there is none.
     */
    public static String getMailFormDN(String dn) {
        if (dn == null) {
            return "";
        }
        for (String rdn : splitDN(dn)) {
            int eq = rdn.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String type = rdn.substring(0, eq).trim().toUpperCase(java.util.Locale.ROOT);
            if (type.equals("E") || type.equals("EMAIL") || type.equals("EMAILADDRESS")
                    || type.equals("1.2.840.113549.1.9.1") || type.equals("OID.1.2.840.113549.1.9.1")) {
                return rdn.substring(eq + 1).trim();
            }
        }
        return "";
    }

    /** RDNs of a DN separated by ',' or ';' (a backslash-escaped separator is not a split). */
    private static ArrayList<String> splitDN(String dn) {
        ArrayList<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\' && i + 1 < dn.length()) {
                cur.append(c).append(dn.charAt(++i));
            } else if (c == ',' || c == ';') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }
}
