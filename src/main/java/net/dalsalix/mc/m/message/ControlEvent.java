package net.dalsalix.mc.m.message;

/**
 * Tells the lock how the command it just ran turned out; ByteCodec writes the status value.
 */
public class ControlEvent extends Packet
{
    public enum ControlStatus
    {
        Ok(0),
        Unauthorized(1),
        Failed(2);

        private final int value;

        ControlStatus (int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    private final ControlStatus status;

    public ControlEvent (ControlStatus status)
    {
        this.status = status;
    }

    public ControlStatus getStatus()
    {
        return status;
    }
}
