/*
 * An immutable entry made of a header mode, a counter, a verified flag, a tacCode and a name, all
 * fixed at construction.
 */
package net.dalsalix.mc.m.message;

public class Element
{
    /**
     * The two header modes an Element can carry.
     */
    public static enum HeaderMode
    {
        OwnerMode,
        Unauthenticated
    }

    private final HeaderMode mode;

    private final int counter;

    private final boolean verified;

    private final String tacCode;

    private final String name;



    /**
     * No argument is checked, so the mode and either string may be null.
     */
    public Element (HeaderMode mode, int counter, boolean verified, String tacCode, String name)
    {
        this.mode = mode;
        this.counter = counter;
        this.verified = verified;
        this.tacCode = tacCode;
        this.name = name;
    }



    public HeaderMode getMode()
    {
        return mode;
    }



    public int getCounter()
    {
        return counter;
    }



    public boolean isVerified()
    {
        return verified;
    }



    public String getName()
    {
        return name;
    }

}
