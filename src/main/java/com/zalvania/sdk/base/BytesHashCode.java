/*
 * Wraps a byte array as a HashCode. Its length sets bitLength, and asBytes hands out a clone so
 * callers cannot change the stored array.
 */
package com.zalvania.sdk.base;

import java.io.Serializable;

final class BytesHashCode extends HashCode implements Serializable
{
    final byte[] bytes;
    
    BytesHashCode(byte[] bytes)
    {
        this.bytes = Preconditions.checkNotNull(bytes);
    }
    
    @Override
    public final int bitLength()
    {
        return bytes.length * 8;
    }
    
    @Override
    public final byte[] asBytes()
    {
        return bytes.clone();
    }
    
    @Override
    public final int asInt()
    {
        // Packs bytes 0 to 3 little-endian, so it needs at least four bytes. For example, {1, 2,
        // 0, 0} gives 0x0201, which is 513.
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }
    
}
