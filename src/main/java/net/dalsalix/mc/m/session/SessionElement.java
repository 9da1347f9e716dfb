/*
 * Wraps one parsed Packet as the argument that MessageParser hands to its walk callback.
 */
package net.dalsalix.mc.m.session;

import net.dalsalix.mc.m.message.Packet;

public class SessionElement
{
    private final Packet element;
    

    public SessionElement (Packet element)
    {
        this.element = element;
    }

  
    public Packet getElement()
    {
        return this.element;
    }
}
