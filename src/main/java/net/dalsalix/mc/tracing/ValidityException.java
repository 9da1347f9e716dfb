package net.dalsalix.mc.tracing;

import net.dalsalix.mc.model.ValidityError;

/**
 * A checked exception that carries a ValidityError alongside its message.
 */
public class ValidityException extends Exception {

    public ValidityException(ValidityError validityError, String message) {
        super(message);
        this.validityError = validityError;
    }

    private final ValidityError validityError;
    
}
