/*
 * Static helpers that resolve time zone IDs and format the current clock time as compact date and
 * time strings. Each formatting method builds a new SimpleDateFormat, which uses the default time
 * zone, on every call. getTimeZone keeps a shared map of the custom GMT offset zones it has built.
 */
package app.report;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

    /**
     * Snapshot of the JVM's known zone IDs, taken once at class load. getTimeZone checks it before
     * trying to parse a GMT offset.
     */
    private static final List availableZoneIds = Arrays.asList(TimeZone.getAvailableIDs());

    /**
     * Keyed by the exact offset string, such as GMT+08:00, and filled only by getTimeZone.
     */
    private static final Map zoneCache = new HashMap();

    public static TimeZone getTimeZone(String zoneId) {
        if (zoneId == null)
            return null;
        // Known IDs go straight to the JDK and are not stored in zoneCache.
        if (availableZoneIds.contains(zoneId))
            return TimeZone.getTimeZone(zoneId);
        if (zoneCache.containsKey(zoneId)) {
            return (TimeZone) (zoneCache.get(zoneId));
        }
        // Accepts only GMT, a sign, two-digit hours 00 to 11 and two-digit minutes 00 to 59.
        // GMT+12:00 and GMT+8:00 both yield null.
        String gmtReg = "^GMT[+-](0[0-9]|1[01]):([0-5][0-9])$";
        Pattern pattern = Pattern.compile(gmtReg);
        Matcher matcher = pattern.matcher(zoneId);
        if (!matcher.matches())
            return null;
        // 格式为GMT+08:00
        int hours = Integer.parseInt(zoneId.substring("GMT+".length(),
                "GMT+08".length()));
        // Example: for GMT-05:30, substring(4, 6) gives hours 5 and substring(7) gives minutes 30.
        // With sign -1, the raw offset is -(5*60+30)*60*1000 = -19800000 ms.
        int minutes = Integer.parseInt(zoneId.substring("GMT+08:".length()));
        int sign = (zoneId.charAt(3) == '-' ? -1 : 1);
        TimeZone timeZone = new SimpleTimeZone(sign
                * ((hours * 60 + minutes) * 60 * 1000), zoneId);
        // Cached so that later calls with the same string skip the regex and get back the same
        // instance.
        zoneCache.put(zoneId, timeZone);
        return timeZone;
    }

    public static String getToday() {
        Date aDate = new Date(java.lang.System.currentTimeMillis());
        java.text.DateFormat dft = new SimpleDateFormat("yyyyMMdd");
        return dft.format(aDate);
    }

    public static String getNow() {
        Date aDate = new Date(java.lang.System.currentTimeMillis());
        java.text.DateFormat dft = new SimpleDateFormat("HHmmss");
        return dft.format(aDate);
    }

    /**
     * 获得昨天
     */
    public static String getYesterday() {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls the month and year as needed, so the first day of a month yields the
        // last day of the previous month.
        yesterday.add(Calendar.DATE, -1);
        java.text.DateFormat dft = new SimpleDateFormat("yyyyMMdd");
        return dft.format(yesterday.getTime());
    }

    /**
     * 获取当前时间日期，并在末尾追加"000"。
     * 
     * @return string
     */
    public static String getCurrentTimestamp() {
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        java.text.DateFormat dft = new SimpleDateFormat("yyyyMMddHHmmss");
        // The yyyyMMddHHmmss text plus three literal zeros gives a 17-character string.
        return dft.format(new Date()) + "000";
    }

    /**
     * 获取当前时间向前days天前的日期。
     * 
     * @param days
     *            表示前几天。
     * @return string
     */
    public static String getDateDaysAgo(int days) {
        java.text.DateFormat df = new SimpleDateFormat("yyyyMMdd");
        // The product becomes long only at the final 1000l factor. A 7-day request subtracts
        // 604800000 ms, and a negative count gives a future date.
        Date date = new Date(System.currentTimeMillis() - days * 24 * 3600
                * 1000l);
        return df.format(date);
    }
}
