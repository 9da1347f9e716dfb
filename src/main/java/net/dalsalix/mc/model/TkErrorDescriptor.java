/*
 * Holds an error code, a message and free-form details, with the fields capitalised to match their
 * serialized names.
 */
package net.dalsalix.mc.model;

public class TkErrorDescriptor {
    private String ErrorCode;
    private String ErrorMessage;
    private Object ErrorDetails;

    /**
     * Leaves all three fields null, so the non-null code rule below holds only for the
     * three-argument constructor.
     */
    public TkErrorDescriptor() {
    }

    public TkErrorDescriptor(String errorcode, String message, Object details) {
        // Rejects a missing code with IllegalStateException at construction; message and details
        // may still be null.
        if (errorcode == null) throw new IllegalStateException("ErrorCode must not be null!");

        ErrorCode = errorcode;
        ErrorMessage = message;
        ErrorDetails = details;
    }

    public String getErrorCode() {
        return ErrorCode;
    }

    public Object getErrorDetails() {
        return ErrorDetails;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
