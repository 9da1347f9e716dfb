package net.dalsalix.iso7816;

import java.io.IOException;

public interface Deselectable
{
    /**
     * Deselects the card.
     *
     * @throws IOException if the card reports an error
     */
    void deselect() throws IOException;
}
