/*
 * String constants naming the two timestamp protocols, rfc2630 and rfc3161.
 */
package cn.com.talvevo.assp.client;

/**
 * 时间戳类型
 */
public class TSAType {
    public final static String RFC_2630 = "rfc2630";
    public final static String RFC_3161 = "rfc3161";
}
