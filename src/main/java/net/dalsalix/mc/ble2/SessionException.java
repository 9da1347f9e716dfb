/*
 * Checked IOException subtype for session failures, optionally wrapping a cause.
 */
package net.dalsalix.mc.ble2;

import java.io.IOException;

public class SessionException extends IOException {

    public SessionException() {
        super();
    }

    public SessionException(Throwable inner) {
        super(inner);
    }
}
