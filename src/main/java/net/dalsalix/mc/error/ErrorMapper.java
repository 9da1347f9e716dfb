/*
 * Maps any exception to a ValidityError. An AsyncException is first unwrapped to its root cause. A
 * ServiceException whose error code exactly matches a constant name yields that constant. Anything
 * else, including a null or unknown code, yields Generic.
 */
package net.dalsalix.mc.error;

import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.model.ValidityError;

public class ErrorMapper {

    public static ValidityError toValidityError(Exception ex)
    {
        ServiceException serviceException;
        String errorCodeStr;

        Exception normalizedEx = ex;
        if(ex instanceof AsyncException) {
            normalizedEx = ((AsyncException)ex).rootCause();
        }

        if(normalizedEx instanceof ServiceException)
        {
            serviceException = (ServiceException)normalizedEx;

            errorCodeStr = serviceException.getErrorCode();
            if(errorCodeStr != null) {
                try {
                    return ValidityError.valueOf(errorCodeStr);
                } catch (Exception e) {
                }
            }
        }

        return ValidityError.Generic;

    }
}
