/*
 * Provides static guards that throw NullPointerException or IllegalArgumentException when a check
 * fails. On success they return the checked reference, so a caller can validate and assign in one
 * expression.
 */
package com.zalvania.sdk.base;

/**
 * Preconditions
 */
public final class Preconditions
{
    public static <T> T checkNotNull(T reference, Object errorMessage)
    {
        if (reference == null)
        {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
    
    public static <T> T checkNotNull(T reference)
    {
        if (reference == null)
        {
            throw new NullPointerException();
        }
        return reference;
    }
    
    public static void checkArgument(boolean expression, Object errorMessage)
    {
        if (!expression)
        {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
