package net.dalsalix.mc.tracing;

import java.io.IOException;

/**
 * Thrown when the connection to the tag was lost and couldn't be reestablished.
 */
public class TagLostException2 extends IOException {
    
    /**
     * Since this extends IOException, catch or test for it before IOException.
     */
    public TagLostException2(Throwable cause) {
        super(cause);
    }
}
