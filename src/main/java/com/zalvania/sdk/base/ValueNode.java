/*
 * Holds one name/value entry in ToStringHelper's list, chained through next.
 */
package com.zalvania.sdk.base;

final class ValueNode
{
    /** key */
    String name;
    
    /** value */
    Object value;
    
    /** next */
    ValueNode next;
    
    ValueNode()
    {
    }
    
}
