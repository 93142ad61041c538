/*
 * Holds the running state of an MD5 computation: four chaining words, a count and a 64-byte block
 * buffer.
 */
package com.quararex.location.codec;

class Md5Context {
    int[] state;   /* state (ABCD) */
    long count;
    byte[] buffer = new byte[64];   /* input buffer */

    /**
     * Loads the standard MD5 initial chaining values.
     */
    public Md5Context() {
        count = 0L;
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    /**
     * Clone an MD5Context
     */
    public Md5Context(Md5Context ctx) {
        // this() allocates fresh arrays first, so the copy shares no array with ctx.
        this();
        int i;
        for (i = 0; i < buffer.length; i++)
            buffer[i] = ctx.buffer[i];
        for (i = 0; i < state.length; i++)
            state[i] = ctx.state[i];
        count = ctx.count;
    }
}
