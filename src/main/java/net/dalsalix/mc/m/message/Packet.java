/*
 * An empty common base type for every element the parser returns.
 */
package net.dalsalix.mc.m.message;

public class Packet
{
    
    public Packet()
    {}

 
}
