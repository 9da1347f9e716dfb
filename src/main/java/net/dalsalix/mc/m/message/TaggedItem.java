/*
 * One tagged entry, made of a MessageType, an optional id and raw content. MessageParser picks a
 * codec by the type and parses the content with it.
 */
package net.dalsalix.mc.m.message;

public class TaggedItem extends Packet
{
    private final MessageType type;

    private final Integer id;

    private final byte[] content;



    public TaggedItem (MessageType type, Integer id, byte[] content)
    {
        this.type = type;
        this.id = id;
        this.content = content;
    }



    /**
     * Leaves the id null, so callers of getId must expect null.
     */
    public TaggedItem (MessageType type, byte[] content)
    {
        this(type, null, content);
    }



    public MessageType getType()
    {
        return this.type;
    }



    public Integer getId()
    {
        return this.id;
    }



    public byte[] getContent()
    {
        return this.content;
    }
}
