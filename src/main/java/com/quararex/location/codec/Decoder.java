/*
 * Decodes Base64 incrementally. A 256-entry table, built per instance, maps each input byte to a
 * 6-bit value or a marker. process shifts the values into bits and emits 3 bytes for every 4 data
 * characters. state and bits carry over between calls, so a group may span chunks. finish closes
 * the stream and resets them.
 */
package com.quararex.location.codec;

import java.util.Arrays;

/**
 * Base64 解码器。flags 中带 8 时使用 URL 安全字符表，其他位不影响解码。
 * 空白字符被跳过，其他非法字符或错误的 '=' 使 process 返回 false。
 * 每次 process 从 output 的开头写起，写入的字节数记在 position。
 */
/* package */ class Decoder extends Coder {

    private static final int SKIP = -1;
    private static final int EQUALS = -2;
    private static final int INVALID = -3;

    private final int[] table = new int[256];

    /** 当前组已读入的字符数 0-3；4 表示已读到一个 '=' 还差一个；5 表示补位已结束 */
    private int state = 0;
    private int bits = 0;

    public Decoder(int flags, byte[] output) {
        this.output = output;
        String alphabet = ((flags & 8) == 0)
                ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        // Any byte outside the alphabet and the four whitespace characters stays INVALID.
        Arrays.fill(table, INVALID);
        for (int i = 0; i < 64; i++) {
            table[alphabet.charAt(i)] = i;
        }
        table[' '] = SKIP;
        table['\t'] = SKIP;
        table['\r'] = SKIP;
        table['\n'] = SKIP;
        table['='] = EQUALS;
    }

    public boolean process(byte[] input, int offset, int len, boolean finish) {
        int op = 0;
        int end = offset + len;

        for (int p = offset; p < end; p++) {
            int value = table[input[p] & 0xff];
            if (value == SKIP) {
                continue;
            }
            if (value == INVALID) {
                return false;
            }
            if (value == EQUALS) {
                // '=' is accepted only after two or three data characters. For "QQ==", the two Q
                // characters give bits 1040 in state 2, the first '=' moves to state 4, and the
                // second flushes 1040 >> 4 = 65.
                if (state == 2) {
                    state = 4;
                } else if (state == 3 || state == 4) {
                    op = flush(op);
                    state = 5;
                } else {
                    return false;
                }
                continue;
            }
            // Once padding has begun, any further data character fails.
            if (state >= 4) {
                return false;
            }
            bits = (bits << 6) | value;
            if (++state == 4) {
                output[op++] = (byte) (bits >> 16);
                output[op++] = (byte) (bits >> 8);
                output[op++] = (byte) bits;
                state = 0;
                bits = 0;
            }
        }

        if (finish) {
            // A single leftover character, or one '=' after two characters, is incomplete input.
            // Two or three unpadded characters are flushed as 1 or 2 bytes.
            if (state == 1 || state == 4) {
                return false;
            }
            if (state == 2 || state == 3) {
                op = flush(op);
            }
            state = 0;
            bits = 0;
        }

        position = op;
        return true;
    }

    /** 写出组内剩余的 1 或 2 个字节（已读 2 或 3 个字符） */
    private int flush(int op) {
        if (state == 2 || state == 4) {
            output[op++] = (byte) (bits >> 4);
        } else {
            output[op++] = (byte) (bits >> 10);
            output[op++] = (byte) (bits >> 2);
        }
        return op;
    }
}
