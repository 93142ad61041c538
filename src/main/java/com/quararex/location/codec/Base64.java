package com.quararex.location.codec;

import java.util.Arrays;

public class Base64 {
    /**
     * Decodes the Base64 string and returns a newly allocated byte[].
     * 
     * @throws IllegalArgumentException
     *             if the input is malformed.
     */
    public static byte[] decode(String str, int flags) {
        byte[] input = str.getBytes();
        int offset = 0;
        int len = input.length;

        Decoder decoder = new Decoder(flags, new byte[len * 3/4]);

        if (!decoder.process(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }

        return decoder.output.length == decoder.position ? decoder.output :
        Arrays.copyOf(decoder.output, decoder.position);
    }

    /**
     * Base64-encodes the given data and returns a newly allocated byte[] with
     * the result.
     *
     * @param input the data to encode
     * @param flags controls certain features of the encoded output.
     */
    public static byte[] encode(byte[] input, int flags) {
        int offset = 0;
        int len = input.length;
        Encoder encoder = new Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;

        if (encoder.padding) {
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
            case 0: break;
            case 1: output_len += 2; break;
            case 2: output_len += 3; break;
            }
        }

        // Account for the newlines, if any.
        if (encoder.breakLines && len > 0) {
            int lines = (len-1)/(3 * (77 / 4)) + 1;
            if (encoder.crlf) {
                output_len += 2 * lines;
            } else {
                output_len += lines;
            }
        }

        encoder.output = new byte[output_len];
        encoder.process(input, offset, len, true);

        assert encoder.position == output_len;

        return encoder.output;
    }

    private Base64() {}
}
