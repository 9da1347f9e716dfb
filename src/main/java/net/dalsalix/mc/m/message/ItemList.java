/*
 * A packet holding a list of TaggedItem; MessageParser walks into it and parses the items in list
 * order.
 */
package net.dalsalix.mc.m.message;

import java.util.List;

public class ItemList extends Packet
{
    private final List<TaggedItem> envelopes;



    public ItemList (List<TaggedItem> envelopes)
    {
       
        this.envelopes = envelopes;
    }



    public List<TaggedItem> getEnvelopes()
    {
        return this.envelopes;
    }
}
