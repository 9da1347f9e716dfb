/*
 * Event source that delivers each published value synchronously to its observers, in the order
 * they were first added. Callers publish through the Subject and hand out only the subscribe side
 * through asObservable.
 */
package net.dalsalix.mc.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class Subject<T>
{
    private final ObserverSet<T> observers = new ObserverSet<T>();

    public void publish(T event)
    {
        this.observers.notifyObservers(event);
    }

    public Observable<T> asObservable()
    {
        return observers;
    }

    private static class ObserverSet<T> implements Observable<T>
    {
        private void notifyObservers(T event)
        {
            for (Callback<T, ? extends RuntimeException> observer : observers)
                observer.invoke(event);
        }

        /**
         * Because this is a set, adding the same callback twice keeps one entry, and a single
         * close removes it.
         */
        private final Set<Callback<T, ? extends RuntimeException>> observers = new LinkedHashSet<>();

        private void removeObserver(Callback<T, ? extends RuntimeException> o)
        {
            observers.remove(o);
        }

        @Override
        public Subscription addObserver(Callback<T, ? extends RuntimeException> o)
        {
            if (o == null)
                throw new IllegalArgumentException();
            this.observers.add(o);
            return () -> removeObserver(o);
        }
    }
}
