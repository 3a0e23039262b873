/*
 * Packs and unpacks 16-bit integers and 32-bit floats at a byte offset with the lowest byte first,
 * as the InterfaceByteArrayIO for buffers in that order. Shorts go through writeUShort and floats
 * through their raw int bits, so each value takes exactly its 2 or 4 bytes from the offset.
 */
package com.api.framework.util;

/**
 * Reads and writes numbers in byte arrays in little-endian (byte-swapped) order.
 */
public class ByteArrayIOSwapped implements InterfaceByteArrayIO
{
    /**
     * @return the 4-byte float at the offset.
     */
    @Override
    public float readFloat(int offset, byte[] buffer)
    {
        // Masking each byte with 0xFF stops sign extension from filling the higher bits: bytes 00
        // 00 80 3F give bits 0x3F800000, which is 1.0f.
        int bits = (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 | (buffer[offset + 2] & 0xFF) << 16
            | (buffer[offset + 3] & 0xFF) << 24;
        return Float.intBitsToFloat(bits);
    }

    /**
     * Writes the low 16 bits of the value at the offset.
     */
    @Override
    public void writeUShort(int value, int offset, byte[] buffer)
    {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    /**
     * @return the signed 16-bit value at the offset.
     */
    @Override
    public short readShort(int offset, byte[] buffer)
    {
        // Bytes FF FF build 65535, and the cast to short turns that into -1, where readUShort
        // keeps 65535.
        return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8);
    }

    /**
     * @return the unsigned 16-bit value at the offset.
     */
    @Override
    public int readUShort(int offset, byte[] buffer)
    {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8;
    }

    /**
     * Writes a signed 16-bit value at the offset.
     */
    @Override
    public void writeShort(short value, int offset, byte[] buffer)
    {
        // The short widens to a sign-extended int, but only its low 16 bits are written, so -1
        // gives FF FF either way.
        writeUShort(value, offset, buffer);
    }

    /**
     * Writes a 4-byte float at the offset.
     */
    @Override
    public void writeFloat(float value, int offset, byte[] buffer)
    {
        // floatToIntBits turns every NaN into one canonical bit pattern, so a NaN reads back as
        // NaN but with those canonical bits.
        int bits = Float.floatToIntBits(value);
        buffer[offset] = (byte) bits;
        buffer[offset + 1] = (byte) (bits >> 8);
        buffer[offset + 2] = (byte) (bits >> 16);
        buffer[offset + 3] = (byte) (bits >> 24);
    }
}
