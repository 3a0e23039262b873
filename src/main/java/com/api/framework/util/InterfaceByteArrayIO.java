package com.api.framework.util;

/**
 * Reads and writes numbers at an offset in a byte array, in the byte order of the implementation.
 * Images hand one out (FiveDImage.getByteArrayIOObject) so that callers can read and write their
 * pixel buffers without knowing the order.
 */
public interface InterfaceByteArrayIO
{
    /**
     * @return the signed 16-bit value at the offset
     */
    short readShort(int offset, byte[] buffer);

    /**
     * @return the unsigned 16-bit value at the offset, 0 to 65535
     */
    int readUShort(int offset, byte[] buffer);

    /**
     * @return the 4-byte float at the offset
     */
    float readFloat(int offset, byte[] buffer);

    /**
     * Writes a signed 16-bit value at the offset.
     */
    void writeShort(short value, int offset, byte[] buffer);

    /**
     * Writes the low 16 bits of the value at the offset.
     */
    void writeUShort(int value, int offset, byte[] buffer);

    /**
     * Writes a 4-byte float at the offset.
     */
    void writeFloat(float value, int offset, byte[] buffer);
}
