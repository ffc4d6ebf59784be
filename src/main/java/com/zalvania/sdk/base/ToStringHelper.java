/*
 * Builds a "ClassName{name=value, ...}" string from name/value pairs, which the add methods append
 * in call order. The pairs are kept in a singly linked list of ValueNode. head is an empty
 * sentinel, so entries start at head.next, and tail points at the last node so each append takes
 * constant time.
 */
package com.zalvania.sdk.base;

public final class ToStringHelper
{
    /** 首位标识 */
    private final String className;
    
    /** 值集合 */
    private ValueNode head;
    
    private ValueNode tail;
    
    /** 是否忽略null值 */
    private boolean omitNullValues;
    
    ToStringHelper(String className)
    {
        head = new ValueNode();
        tail = head;
        omitNullValues = false;
        this.className = Preconditions.checkNotNull(className);
    }
    
    public ToStringHelper add(String name, Object value)
    {
        return addHolder(name, value);
    }
    
    public ToStringHelper addLong(String name, long value)
    {
        return addHolder(name, String.valueOf(value));
    }
    
    @Override
    public String toString()
    {
        // The separator starts empty and becomes ", " after the first printed entry, so skipped
        // null entries leave no stray commas. For example, a=1 and b=2 print "X{a=1, b=2}".
        boolean omitNullValuesSnapshot = omitNullValues;
        String nextSeparator = "";
        StringBuilder builder =
                new StringBuilder(32).append(className).append('{');
        for (ValueNode valueNode = head.next; valueNode != null; valueNode =
                valueNode.next)
        {
            if (!omitNullValuesSnapshot || valueNode.value != null)
            {
                builder.append(nextSeparator);
                nextSeparator = ", ";
                
                if (valueNode.name != null)
                {
                    builder.append(valueNode.name).append('=');
                }
                builder.append(valueNode.value);
            }
        }
        return builder.append('}').toString();
    }
    
    private ToStringHelper addHolder(String name, Object value)
    {
        ValueNode valueNode = new ValueNode();
        // Links the new node after the current tail and moves tail to it in one assignment.
        tail = tail.next = valueNode;
        valueNode.value = value;
        valueNode.name = Preconditions.checkNotNull(name);
        return this;
    }
    
}
