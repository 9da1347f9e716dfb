package net.dalsalix.mc.tracing;

import java.util.Arrays;

import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.ResultListener;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Subject;
import net.dalsalix.mc.util.Subscription;

/**
 * Backs a TransceiveTask whose result comes from an attached promise and whose tag state mirrors
 * the currently bound task. Replacement connections are forwarded to the bound task.
 */
public class ResultSession<T> {
    
    private final byte[] key;
    private final TaskCompletionSource<T> resultHolder;
    private final Subject<TagState> stateHolder;

    private final Callback<TagState, ? extends RuntimeException> stateListener;
    private final TransceiveTask.Transceiver connectionListener;
    private final TransceiveTask<T> chain;

    private Promise<T> source;
    private TimedTransceiver transceiver;
    private TransceiveTask<?> connection;
    private Subscription stateObserver;

    public ResultSession(byte[] key) {
        this.resultHolder = new TaskCompletionSource<>();
        this.stateHolder = new Subject<>();
        this.stateListener = new Callback<TagState, RuntimeException>() {
            public void update(TagState state) {
                stateHolder.publish(state);
            }

            public void invoke(TagState tagState) {
                update(tagState);
            }
        };
        this.connectionListener = new TransceiveTask.Transceiver() {
            @Override
            public void accept(byte[] key, TimedTransceiver transceiver) {

                // Connections for a different key are rejected.
                if (!Arrays.equals(ResultSession.this.key, key)) {
                    throw new IllegalArgumentException();
                }

                // Remembered so that a task bound later still receives the latest connection.
                ResultSession.this.transceiver = transceiver;
                if (connection != null) {
                    connection.getConnection().accept(ResultSession.this.key, transceiver);
                }
            }
        };

        // Assigned after the listeners are built. They read key only when invoked.
        this.key = key;
        this.chain = new TransceiveTask<>(key, connectionListener, resultHolder.getTask(), stateHolder.asObservable());
    }

    public TransceiveTask<T> getChain() {
        return chain;
    }

    public void bindConnection(TransceiveTask<?> connection) {

        // The old subscription is closed so that only the current bound task's states are
        // republished.
        if (this.stateObserver != null) {
            stateObserver.close();
            stateObserver = null;
        }

        this.connection = connection;

        if (connection != null) {

            this.stateObserver = connection.getStateSource().addObserver(stateListener);

            if (transceiver != null) {
                connection.getConnection().accept(key, transceiver);
            }
        }
    }

    public void publish(Result<? extends T> result) {
        resultHolder.setOutcome(result);
    }

    public void attach(Promise<T> source) {
        // A session accepts exactly one source. A second attach throws.
        if (this.source != null) {
            throw new IllegalStateException();
        }

        this.source = source;
        this.source.addCallback(new ResultListener<T>() {
            @Override
            public void onResult(Result<? extends T> value) {
                publish(value);
            }
        });
    }
}
