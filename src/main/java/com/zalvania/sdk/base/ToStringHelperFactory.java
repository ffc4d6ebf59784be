/*
 * Derives a short class label for ToStringHelper. Numeric $ segments collapse, and the text after
 * the last $ or dot is kept, so a.b.Outer$Inner gives Inner.
 */
package com.zalvania.sdk.base;

/**
 * 
 * 创建toStringHelper
 */
public final class ToStringHelperFactory
{
    public static ToStringHelper toStringHelper(Object self)
    {
        String name = self.getClass().getName().replaceAll("\\$[0-9]+", "\\$");
        int start = name.lastIndexOf('$');
        if (start == -1)
        {
            start = name.lastIndexOf('.');
        }
        String result = name.substring(start + 1);
        return new ToStringHelper(result);
    }
    
}
