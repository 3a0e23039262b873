package com.api.framework.util;

/**
 * Reads and writes numbers in byte arrays in little-endian (byte-swapped) order.
 */
public class ByteArrayIOSwapped
{
    /**
     * @return the 4-byte float at the offset.
     */
    public float readFloat(int offset, byte[] buffer)
    {
        int bits = (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 | (buffer[offset + 2] & 0xFF) << 16
            | (buffer[offset + 3] & 0xFF) << 24;
        return Float.intBitsToFloat(bits);
    }

    /**
     * Writes the low 16 bits of the value at the offset.
     */
    public void writeUShort(int value, int offset, byte[] buffer)
    {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}
