/*
 * A message with a null flag and null data, creatable only by subclasses or same-package code.
 */
package net.dalsalix.mc.m.message;

public class PublicState extends BaseMessage
{
   
    protected PublicState()
    {
        super(null, null);
    }

}
