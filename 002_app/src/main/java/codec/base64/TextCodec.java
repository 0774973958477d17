package codec.base64;

/**
 * TextCodec declares the interface of basic encoding and decoding algorithm.
 * 
 */
public interface TextCodec {

    /**
     * 转换二进制内容为编码字符串。
     * 
     * @param input 二进制数组。
     * @return 编码字符串。
     */
    public String encode(byte[] input);

    /**
     * 转换编码字符串为二进制内容。
     * 
     * @param encode 编码字符串。
     * @return 二进制内容。
     */
    public byte[] decode(String encode);
}
