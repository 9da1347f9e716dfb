/*
 * A packet that carries exactly one MessageKind, fixed at construction.
 */
package net.dalsalix.mc.m.message;

public class KindedMessage extends Packet
{
    public KindedMessage (MessageKind messageKind)
    {
        this.kind = messageKind;
    }


    private final MessageKind kind;


    public MessageKind getKind()
    {
        return this.kind;
    }

    /**
     * A closed set of four kinds with codes 0 to 3. The private constructor prevents new
     * instances, so kinds can be compared by reference.
     */
    public static class MessageKind
    {
        public static final MessageKind Request = new MessageKind(0);
        public static final MessageKind Response = new MessageKind(1);
        public static final MessageKind Notification = new MessageKind(2);
        public static final MessageKind Error = new MessageKind(3);

        private final int code;

        private MessageKind (int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }
    }
}
