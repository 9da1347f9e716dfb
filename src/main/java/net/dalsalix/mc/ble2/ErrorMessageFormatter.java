package net.dalsalix.mc.ble2;

import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;

/**
 * Used to format error messages.
 */
public interface ErrorMessageFormatter
{
    /**
     * Gets an error message for a given exception.
     */
    String getExceptionMessage(Exception exception);

    /**
     * Gets an error messages for an exception that occurred on the server side.
     */
    String getErrorDescriptorMessage(TkErrorDescriptor errorDescriptor);

    /**
     * Gets a message for a key validity error.
     */
    String getValidityErrorMessage(ValidityError validityError);
}
