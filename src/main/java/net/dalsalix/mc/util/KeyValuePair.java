/*
 * Immutable generic pair holding a key and a value fixed at construction, with one getter for
 * each.
 */
package net.dalsalix.mc.util;

public class KeyValuePair<TKey, TValue>
{
    private final TKey key;
    private final TValue value;

    public KeyValuePair(TKey key, TValue value)
    {
        this.key = key;
        this.value = value;
    }

    public TKey getKey()
    {
        return key;
    }

    public TValue getValue()
    {
        return this.value;
    }
}
