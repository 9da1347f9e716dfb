package net.dalsalix.mc.tracing;

import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.BiCallback;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Observable;

/**
 * Pairs a result promise with a key, a sink for replacement tag connections, and a stream of tag
 * states.
 */
public class TransceiveTask<T> {

    private final byte[] key;
    private final Transceiver connection;
    private final Promise<T> result;
    private final Observable<TagState> stateSource;

    public TransceiveTask(
        byte[] key, Transceiver connection, Promise<T> result,
        Observable<TagState> stateSource) {

        this.key = key;
        this.connection = connection;
        this.result = result;
        this.stateSource = stateSource;
    }

    /**
     * The new task has no bound connection. Connections given to it are only stored.
     */
    public static <T> TransceiveTask<T> create(byte[] key, Promise<T> child) {

        ResultSession<T> session = new ResultSession<>(key);
        session.attach(child);
        return session.getChain();
    }

    public Transceiver getConnection() {
        return connection;
    }

    /**
     * The derived task shares this task's key, forwards connections to this task, and republishes
     * its states.
     */
    public <TChild> TransceiveTask<TChild> map(Function<T, Promise<TChild>, ? extends Exception> mapper) {

        ResultSession<TChild> session = new ResultSession<TChild>(this.key);
        session.bindConnection(this);

        Promise<TChild> pt = this.getResult().thenCompose(mapper);

        session.attach(pt);

        return session.getChain();
    }

    public Promise<T> getResult() {
        return result;
    }

    /**
     * Once this task completes, the session rebinds to the child task, so later connections and
     * states go to the child.
     */
    public <TChild> TransceiveTask<TChild> flatMap(final Function<T, TransceiveTask<TChild>, ? extends Exception> mapper) {

        ResultSession<TChild> session = new ResultSession<TChild>(this.key);
        session.bindConnection(this);

        Promise<TChild> pt = this.getResult().thenCompose(new Function<T, Promise<TChild>, Exception>() {
            public Promise<TChild> toChild(T value) throws Exception {

                TransceiveTask<TChild> childTask = mapper.invoke(value);
                session.bindConnection(childTask);

                return childTask.getResult();
            }

            @Override
            public Promise<TChild> invoke(T value) throws Exception {
                return toChild(value);
            }
        });

        session.attach(pt);

        return session.getChain();
    }

    public Observable<TagState> getStateSource() {
        return stateSource;
    }

    public TransceiveTask<Void> discardResult() {

        // Shares the connection sink and the state stream. A null result stays null.
        Promise<Void> pt = result == null ? null : result.toVoid();

        return new TransceiveTask<Void>(key, connection, pt, stateSource);
    }

    public static interface Transceiver extends BiCallback<byte[], TimedTransceiver, RuntimeException> {

    }
}
