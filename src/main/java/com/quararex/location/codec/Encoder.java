/*
 * Encodes Base64 incrementally. Each whole 3-byte group is written as 4 characters, and up to 2
 * leftover bytes wait in tail for the next call. groups counts the groups on the current line
 * across calls, so line breaks fall every 76 characters. finish writes the tail as a short group
 * and ends a non-empty line with a newline. output must be large enough, or an
 * ArrayIndexOutOfBoundsException is thrown.
 */
package com.quararex.location.codec;

/**
 * Base64 编码器。flags 与 android.util.Base64 相同：
 * 1 不补 '='，2 不换行，4 用 CRLF 换行，8 使用 URL 安全字符表。
 * 每次 process 从 output 的开头写起，写入的字节数记在 position。
 */
/* package */ class Encoder extends Coder {

    private static final byte[] STANDARD =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

    /** 每行 19 组，即 76 个字符 */
    private static final int LINE_GROUPS = 19;

    public final boolean padding;
    public final boolean breakLines;
    public final boolean crlf;

    private final byte[] alphabet;
    /** 上次调用剩下、还不够一组的输入字节 */
    private final byte[] tail = new byte[2];
    private int tailLen = 0;
    /** 当前行已经写出的组数 */
    private int groups = 0;

    public Encoder(int flags, byte[] output) {
        this.output = output;
        padding = (flags & 1) == 0;
        breakLines = (flags & 2) == 0;
        crlf = (flags & 4) != 0;
        alphabet = ((flags & 8) == 0) ? STANDARD : URL_SAFE;
    }

    public boolean process(byte[] input, int offset, int len, boolean finish) {
        int op = 0;
        int p = offset;
        int end = offset + len;

        // Tail bytes are used before new input, so a group can take 1 or 2 bytes from the previous
        // call.
        while (tailLen + (end - p) >= 3) {
            int b0 = (tailLen > 0) ? tail[0] : input[p++];
            int b1 = (tailLen > 1) ? tail[1] : input[p++];
            int b2 = input[p++];
            tailLen = 0;
            op = writeGroup(((b0 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b2 & 0xff), 4, op);
            if (breakLines && ++groups == LINE_GROUPS) {
                op = writeNewline(op);
            }
        }
        while (p < end) {
            tail[tailLen++] = input[p++];
        }

        if (finish) {
            if (tailLen == 1) {
                // One byte yields 2 characters and two bytes yield 3. For example, 0x41 yields
                // "QQ", plus "==" when padding is on.
                op = writeGroup((tail[0] & 0xff) << 16, 2, op);
                groups++;
            } else if (tailLen == 2) {
                op = writeGroup(((tail[0] & 0xff) << 16) | ((tail[1] & 0xff) << 8), 3, op);
                groups++;
            }
            tailLen = 0;
            // A line that was just broken has groups at 0, so no second newline is added.
            if (breakLines && groups > 0) {
                op = writeNewline(op);
            }
        }

        position = op;
        return true;
    }

    /** 写出 24 位中的前 chars 个字符，需要时用 '=' 补足 4 个 */
    private int writeGroup(int bits, int chars, int op) {
        for (int i = 0; i < chars; i++) {
            output[op++] = alphabet[(bits >> (18 - 6 * i)) & 0x3f];
        }
        if (padding) {
            for (int i = chars; i < 4; i++) {
                output[op++] = '=';
            }
        }
        return op;
    }

    private int writeNewline(int op) {
        if (crlf) {
            output[op++] = '\r';
        }
        output[op++] = '\n';
        groups = 0;
        return op;
    }
}
