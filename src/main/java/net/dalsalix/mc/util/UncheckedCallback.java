/*
 * A Callback fixed to RuntimeException, so calling invoke needs no checked-exception handling.
 */
package net.dalsalix.mc.util;

public interface UncheckedCallback<TArg1> extends Callback<TArg1, RuntimeException> {
}
