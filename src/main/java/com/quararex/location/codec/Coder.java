/*
 * Holds an output byte array and an int position for subclasses to fill.
 */
package com.quararex.location.codec;

/* package */ abstract class Coder {
    public byte[] output;
    public int position;
}
