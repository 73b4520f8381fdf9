/*
 * Reads tag contents out of a portal reply held as text, returning them as strings, ints or bytes,
 * and offers a standalone base64 decoder; getString is the single lookup that getInt and getBytes
 * build on.
 */
package jaldaRo;

/**
 * 梦网门户应答解析. 应答为XML文本, 按标签名取出 &lt;tag&gt;…&lt;/tag&gt; 之间的内容.
 */
public final class ResponseParser {

    /**
     * The standard base64 alphabet; a character's index in it is its six-bit value.
     */
    private static final String alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private String text;

    /**
     * 构造器
     * @param response 门户的应答数据, 请求失败时为null
     */
    public ResponseParser(byte[] response) {
        // A null reply becomes empty text, so every later lookup throws NodeNotFoundException;
        // bytes are decoded with the platform default charset.
        this.text = (response == null) ? "" : new String(response);
    }

    /**
     * 取标签内容
     * @param tag 标签名
     * @return String -- 标签之间的文本
     * @throws NodeNotFoundException 应答中没有该标签
     */
    public String getString(String tag) throws NodeNotFoundException {
        String open = "<" + tag + ">";
        int start = text.indexOf(open);
        // Only the first occurrence counts, and the closing tag is searched after the opening one;
        // a missing opening tag leaves start at -1, which the check below catches.
        int end = text.indexOf("</" + tag + ">", start + 1);
        if (start < 0 || end < 0) {
            throw new NodeNotFoundException();
        }
        return text.substring(start + open.length(), end);
    }

    public int getInt(String tag) throws NodeNotFoundException {
        return Integer.parseInt(getString(tag).trim());
    }

    public byte[] getBytes(String tag) throws NodeNotFoundException {
        return getString(tag).getBytes();
    }

    /**
     * base64解码, 跳过编码表以外的字符
     * @param in 编码数据
     * @param out 解码结果, 调用者按 (in.length + 2) / 4 * 3 分配
     */
    public static void decode(byte[] in, byte[] out) {
        int bits = 0;
        int count = 0;
        int pos = 0;
        // Decoding stops at the first '=' padding; four valid characters give 24 bits and so three
        // bytes.
        for (int i = 0; i < in.length && in[i] != '='; i++) {
            int value = alphabet.indexOf(in[i]);
            if (value < 0) {
                continue;
            }
            bits = (bits << 6) | value;
            count += 6;
            // Once eight or more bits are pending, the top eight are written out and count drops
            // below eight again; bytes past out.length are dropped.
            if (count >= 8 && pos < out.length) {
                count -= 8;
                out[pos++] = (byte) (bits >> count);
            }
        }
    }
}
