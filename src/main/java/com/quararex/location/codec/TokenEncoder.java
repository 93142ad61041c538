/*
 * Computes an MD5 digest. setInput starts a fresh Md5Context and feeds it the encoded bytes
 * through update, which buffers partial 64-byte blocks and runs transform on each full one.
 * getToken pads a working context, processes the final block or blocks, and formats the four state
 * words as hex. The context field is the only state kept between calls.
 */
package com.quararex.location.codec;

import java.io.UnsupportedEncodingException;

/**
 * 请求签名：输入字符串按指定字符集编码后的 MD5，输出 32 位小写十六进制
 */
public class TokenEncoder {

    /**
     * Rotation amounts, four per round. transform picks one from the round number and the step &
     * 3.
     */
    private static final int[] SHIFTS = {
            7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    /**
     * Additive constants, one for each of the 64 steps in transform, indexed by step number.
     */
    private static final int[] SINES = {
            0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
            0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
            0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
            0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
            0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
            0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
            0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
            0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
            0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
            0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
            0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
            0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
            0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
            0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
            0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
            0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    private Md5Context context = new Md5Context();

    public TokenEncoder() {
    }

    /**
     * 重新开始计算，输入为 input 按 charsetName 编码后的字节
     */
    public void setInput(String input, String charsetName) throws UnsupportedEncodingException {
        // The context is replaced before the string is encoded. An unknown charset therefore
        // throws after the previous input has already been discarded.
        context = new Md5Context();
        update(context, input.getBytes(charsetName));
    }

    /**
     * 返回已输入数据的 MD5；不改变当前状态，可重复调用
     */
    public String getToken() {
        Md5Context ctx = new Md5Context(context);
        long bitCount = ctx.count << 3;
        int index = (int) (ctx.count & 0x3f);
        // Padding brings the length to 56 mod 64 before the 8-byte bit count. With count 3, padLen
        // is 53 and 64 bytes are added in all. With count 60, padLen is 60 and the tail spills
        // into a second block, 128 bytes in total.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        byte[] padding = new byte[padLen + 8];
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The bit count is stored low byte first.
            padding[padLen + i] = (byte) (bitCount >>> (8 * i));
        }
        update(ctx, padding);

        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 16; i++) {
            // Each state word is emitted low byte first, as two lowercase hex digits per byte,
            // giving 32 characters.
            int b = (ctx.state[i >> 2] >>> (8 * (i & 3))) & 0xff;
            sb.append(Character.forDigit(b >> 4, 16));
            sb.append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }

    /** count 为已输入的字节数，buffer 中存放不足 64 字节的部分 */
    private static void update(Md5Context ctx, byte[] data) {
        // index is the number of bytes already buffered. count grows before any return so that the
        // next call sees the new total.
        int index = (int) (ctx.count & 0x3f);
        ctx.count += data.length;
        int p = 0;
        if (index > 0) {
            int n = Math.min(64 - index, data.length);
            System.arraycopy(data, 0, ctx.buffer, index, n);
            p = n;
            // If the buffer is still not full, nothing is transformed; for example, 10 buffered
            // bytes plus 20 new ones are simply copied.
            if (index + n < 64) {
                return;
            }
            transform(ctx.state, ctx.buffer, 0);
        }
        for (; p + 64 <= data.length; p += 64) {
            transform(ctx.state, data, p);
        }
        // The remaining 0 to 63 bytes wait in the buffer for the next update.
        System.arraycopy(data, p, ctx.buffer, 0, data.length - p);
    }

    private static void transform(int[] state, byte[] block, int offset) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            int j = offset + i * 4;
            // Block bytes are read as little-endian words.
            x[i] = (block[j] & 0xff) | ((block[j + 1] & 0xff) << 8)
                    | ((block[j + 2] & 0xff) << 16) | ((block[j + 3] & 0xff) << 24);
        }
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        for (int i = 0; i < 64; i++) {
            int f;
            int g;
            switch (i >> 4) {
            case 0: f = (b & c) | (~b & d); g = i; break;
            case 1: f = (d & b) | (~d & c); g = (5 * i + 1) & 15; break;
            case 2: f = b ^ c ^ d; g = (3 * i + 5) & 15; break;
            default: f = c ^ (b | ~d); g = (7 * i) & 15; break;
            }
            int t = d;
            d = c;
            c = b;
            // Step 17 uses rotation index (1 << 2) | 1 = 5, which is 9. The sums wrap modulo 2^32,
            // as Java int arithmetic does, and the digest depends on that.
            b = b + Integer.rotateLeft(a + f + SINES[i] + x[g], SHIFTS[((i >> 4) << 2) | (i & 3)]);
            a = t;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
