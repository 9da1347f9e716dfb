/*
 * Unchecked exception built around an optional TkErrorDescriptor, which supplies both the error
 * code and the message; both are null when the no-argument constructor leaves it unset.
 */
package net.dalsalix.mc.error;

import net.dalsalix.mc.model.TkErrorDescriptor;

public class ServiceException extends RuntimeException {

    private TkErrorDescriptor descriptor;

    public ServiceException() {
    }

    public ServiceException(String message) {
        // Passes the text as the descriptor's first argument, the slot that other callers in this
        // code fill with an error code.
        this(new TkErrorDescriptor(message, null, null));
    }

    public ServiceException(TkErrorDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public TkErrorDescriptor getDescriptor() {
        return descriptor;
    }

    public String getErrorCode() {
        return descriptor != null ? descriptor.getErrorCode() : null;
    }

    @Override
    public String getMessage() {
        return (descriptor == null) ? null : descriptor.getErrorMessage();
    }
}
