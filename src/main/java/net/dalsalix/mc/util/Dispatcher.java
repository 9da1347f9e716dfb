/*
 * Sends an item to subscribed async handlers in the order they subscribed and stops at the first
 * handler whose promise resolves to true. Handlers register through the Subscribable from
 * getSubscriber, and the Subscription they get back removes them from the shared set. dispatch
 * reports whether any handler stopped the chain.
 */
package net.dalsalix.mc.util;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;

public class Dispatcher<T> {
    /**
     * LinkedHashSet keeps insertion order and ignores a duplicate, so subscribing the same handler
     * instance twice registers it once, and one unsubscribe removes it.
     */
    private final Set<Function<T, Promise<Boolean>, ? extends RuntimeException>> handlers;
    private final Subscribable<T> subscriber;

    @SuppressWarnings({"unchecked", "SingleStatementInBlock", "Convert2MethodRef"})
    public Dispatcher() {
        handlers = new LinkedHashSet<>();
        subscriber = new Subscribable<T>() {

            private void removeHandler(Function handler) {
                handlers.remove(handler);
            }

            @Override
            public Subscription subscribe(Function<T, Promise<Boolean>, ? extends RuntimeException> handler) {
                if (handler == null) {
                    throw new IllegalArgumentException();
                }

                handlers.add(handler);
                return () -> removeHandler(handler);
            }
        };

    }

    /**
     * Holder lets the lambda record a stop, since captured locals must be effectively final.
     * Example: with handlers returning false, true, false, the second returns LoopControl.Break
     * and the result is true; with no handlers, the result is false.
     */
    public Promise<Boolean> dispatch(T item) {
        Holder<Boolean> informed = new Holder<>(false);

        return Async.<Function<T, Promise<Boolean>, ? extends RuntimeException>>
                forEachAsync(handlers, (Function<T, Promise<Boolean>, ? extends RuntimeException> val) -> {
                    return
                        ((Promise<Boolean>)val.invoke(item))
                            .then((Boolean stop) -> {
                                if (stop) {
                                    informed.value = true;
                                    return LoopControl.Break;
                                } else {
                                    return LoopControl.Continue;
                                }
                            });

                })
            .then(res -> informed.value);
    }

    public Subscribable<T> getSubscriber() {
        return subscriber;
    }
}
