/*
 * Int codes 0 to 3 that classify submitted data as plain, hashed, other, or P1 plain.
 */
package cn.com.talvevo.assp.client;

public class PlainDateType {

    public final static int PLAIN_DATA = 0;
    public final static int HASH_DATA = 1;
    public final static int OTHER_DATA = 2;
    
    //国密数字签名请求时使用
    public final static int P1_PLAIN_DATA = 3;
}
