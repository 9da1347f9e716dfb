/*
 * Observable that passes each event of a source observable through a mapper before delivering it,
 * dropping the events the mapper rejects.
 */
package net.dalsalix.mc.util;

public class MappedObservable<TInner, TOut> implements Observable<TOut>
{
    private final Observable<TInner> source;
    private final Function<? super TInner, Holder<? extends TOut>, ? extends RuntimeException> mapper;

    public MappedObservable(Observable<TInner> source, Function<? super TInner, Holder<? extends TOut>, ? extends RuntimeException> mapper)
    {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public Subscription addObserver(Callback<TOut, ? extends RuntimeException> o)
    {
        // Each observer gets its own wrapper on the source, so the mapper runs once per event for
        // each observer. Closing the returned subscription detaches that wrapper.
        return this.source.addObserver(t -> fireEvent(o, t));
    }

    private void fireEvent(Callback<TOut, ? extends RuntimeException> outerObserver, TInner inner)
    {
        Holder<? extends TOut> h = mapper.invoke(inner);
        // A null holder drops the event, while a holder whose value is null still delivers null.
        if (h != null)
            outerObserver.invoke(h.value);
    }
}
