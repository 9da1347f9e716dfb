/*
 * A BaseMessage with flag false. Its nested result type pairs a count with a list of Element
 * entries.
 */
package net.dalsalix.mc.m.message;

import java.util.List;

public class CustomCommands extends BaseMessage
{
    public CustomCommands (byte[] data)
    {
        super(false, data);
    }


    public static class CustomCommandsResult
    {
        private final int count;

        private final List<Element> entries;


        
        /**
         * The count and the list are stored as given and never compared, so the count need not
         * equal entries.size().
         */
        public CustomCommandsResult (int count, List<Element> entries)
        {
            this.count = count;
            this.entries = entries;
        }

        public int getCount()
        {
            return this.count;
        }


        
        public List<Element> getEntries()
        {
            return this.entries;
        }

    }
}
