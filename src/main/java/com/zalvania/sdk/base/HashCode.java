/*
 * Represents a hash value as raw bytes, created through fromBytes, which copies its input into a
 * BytesHashCode. Two values are equal when their full byte contents match under
 * MessageDigest.isEqual. hashCode folds the leading bytes into an int, and toString renders
 * lowercase hex, two digits per byte.
 */
package com.zalvania.sdk.base;

import java.security.MessageDigest;

/**
 * hashcode
 * 重写equals和hashCode
 */
public abstract class HashCode
{
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();
    
    public abstract int bitLength();
    
    public abstract byte[] asBytes();
    
    public abstract int asInt();
    
    public static HashCode fromBytes(byte[] bytes)
    {
        // Rejects an empty array, so every instance holds at least one byte and hashCode can
        // always read bytes[0].
        Preconditions.checkArgument(bytes.length > 0,
                "A HashCode must contain at least 1 byte.");
        byte[] copy = bytes.clone();
        return new BytesHashCode(copy);
    }
    
    @Override
    public final boolean equals(Object object)
    {
        if (object instanceof HashCode)
        {
            HashCode that = (HashCode)object;
            return MessageDigest.isEqual(this.asBytes(), that.asBytes());
        }
        return false;
    }
    
    @Override
    public final int hashCode()
    {
        // With four or more bytes, it uses the first four little-endian. Shorter values are packed
        // the same way below, so {0x01, 0x02} gives 0x0201.
        if (bitLength() >= 32)
        {
            return asInt();
        }
        
        byte[] bytes = asBytes();
        int val = bytes[0] & 0xFF;
        
        for (int i = 1; i < bytes.length; i++)
        {
            val |= ((bytes[i] & 0xFF) << (i * 8));
        }
        return val;
    }
    
    @Override
    public final String toString()
    {
        byte[] bytes = asBytes();
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
        {
            // Writes the high nibble first, so byte 0xA5 (-91) becomes "a5". Masking with 0xf
            // drops the sign extension from the shift.
            sb.append(hexDigits[(b >> 4) & 0xf]).append(hexDigits[b & 0xf]);
        }
        return sb.toString();
    }
}
