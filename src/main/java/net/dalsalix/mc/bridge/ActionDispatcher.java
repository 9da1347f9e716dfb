package net.dalsalix.mc.bridge;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.ble2.SessionException;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.util.BiFunction;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Pair;
import net.dalsalix.mc.util.Subscription;
import net.dalsalix.mc.util.Supplier;

/**
 * ActionDispatcher is used by classes which carry out various tasks for the web user interface.
 * Actions are registered under a name and invoked through that name.
 *
 * Actions may return a result to the web user interface. Asynchronous actions can be canceled,
 * and observable actions send updates to the web user interface until they are closed.
 */
public abstract class ActionDispatcher {
    private static final String TAG = "f";
    /**
     * Maps action name to handler. registerAction is a plain put, so registering the same name
     * again replaces the earlier handler.
     */
    private final Map<String, Callback<CommandContext, Exception>> mapping;

    /**
     * An entry exists only while an async action's promise chain runs. It is removed once the
     * result or error has been sent.
     */
    private final Map<String, CancellationTokenSource> cancellationTokensByPromiseId;
    /**
     * Keeps each open observer's context and subscription so that closeObserver and onDestroy can
     * end it.
     */
    private final Map<String, Pair<CommandContext, Subscription>> observerRegistrationsByObserverId;

    /**
     * These notification names are sent to the web application through CommandContext.notify.
     */
    private static final String NOTIFCATION__PROMISE_ID = "event__promise_id";
    private static final String NOTIFICATION__OBSERVER_REGISTRATION_ID = "event__observer_registration_id";
    private static final String NOTIFICATION__OBSERVER_UPDATE = "event__observer_update";

    /**
     * Built-in action names. The constructor registers them, so every dispatcher answers them.
     */
    private static final String ACTION__CANCEL_PROMISE = "action__cancel_promise";
    private static final String ACTION__CLOSE_OBSERVER = "action__close_observer";

    private Scheduler mainScheduler;

    public ActionDispatcher() {
        this.mapping = new HashMap<>();

        this.cancellationTokensByPromiseId = new HashMap<>();
        this.observerRegistrationsByObserverId = new HashMap<>();


        // Standard actions.
        this.registerSyncAction(ACTION__CANCEL_PROMISE, this::cancelPromise);
        this.registerSyncAction(ACTION__CLOSE_OBSERVER, this::closeObserver);
    }

    /**
     * Cancels the token of a running async action. An unknown or already finished promise id is
     * ignored and is still answered with ok and a null result.
     */
    private Void cancelPromise(CommandContext ctx) {
        String promiseId = ctx.getFirstObject(String.class);
        if (promiseId == null) {
            throw new IllegalArgumentException("promiseId is required");
        }
        CancellationTokenSource source = this.cancellationTokensByPromiseId.get(promiseId);
        if (source != null) {
            source.cancel();
        }
        return null;
    }

    /**
     * Closes the subscription, completes the observer's original context with ok, then forgets the
     * registration. Unknown ids are ignored. A second close finds no entry and does nothing.
     */
    private Void closeObserver(CommandContext ctx) {
        String observerRegistrationId = ctx.getFirstObject(String.class);
        if (observerRegistrationId == null) {
            throw new IllegalArgumentException("observerRegistrationId is required");
        }
        Pair<CommandContext, Subscription> reg = this.observerRegistrationsByObserverId.get(observerRegistrationId);
        if (reg != null) {
            reg.getSecond().close();
            reg.getFirst().ok();
            this.observerRegistrationsByObserverId.remove(observerRegistrationId);
        }
        return null;
    }


    /**
     * Returns the hex form of the bit pattern of Math.random(). For example, 0.5 gives
     * "3fe0000000000000". The result serves only as a lookup key for promises and observers.
     */
    private static String generateUnsecureRandomString() {
        return Long.toHexString(Double.doubleToLongBits(Math.random()));
    }

    /**
     * Returns the names of all available actions.
     */
    public Set<String> getActions() {
        // This is the live key view of the mapping, not a copy.
        return this.mapping.keySet();
    }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    /**
     * Subscriptions are closed here, but unlike closeObserver their contexts get no final ok.
     * Running async actions are not cancelled.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Close all observers.
        for (Pair<CommandContext, Subscription> reg : this.observerRegistrationsByObserverId.values()) {
            reg.getSecond().close();
        }
        this.observerRegistrationsByObserverId.clear();
    }


    /**
     * Must be called before invokeAction. Until then mainScheduler is null and invoking a
     * registered action throws.
     */
    public void init(Scheduler mainScheduler) {
        this.mainScheduler = mainScheduler;
    }

    /**
     * Invokes a action by its action name with the given command context.
     * @return true if the action was registered, false otherwise.
     */
    public boolean invokeAction(final String action, final CommandContext context) {
        // An unknown name returns false right away, and nothing is scheduled.
        final Callback<CommandContext, Exception> cb = this.mapping.get(action);
        if (cb == null) {
            return false;
        }

        // Run asynchronously.
        this.mainScheduler.schedule(() -> {
            try {
                cb.invoke(context);
            }
            catch (Exception ex) {
                Log2.error(TAG, "action " + action + " failed", ex);
                context.error(ex);
            }
        });
        return true;
    }

    /**
     * This is raw registration. The callback itself must answer the context with ok or error,
     * calling waitResult first if it replies later.
     */
    protected void registerAction(String name, Callback<CommandContext,Exception> callback) {
        this.mapping.put(name, callback);
    }

    /**Registers the given function action under the given name. It's assumed that the function will do synchronous work
     * and returns a result/error immediately.
     */
    protected <T> void registerSyncAction(String name, Supplier<T, Exception> action) {
        // The return value is sent with ok, and an exception is sent with error instead, so the
        // context gets exactly one reply.
        registerAction(name, context -> {
            try {
                T result = action.invoke();
                context.ok(result);
            } catch (Exception ex) {
                Log2.error(TAG, "action " + name + " failed", ex);
                context.error(ex);
            }
        });
    }

    /**Registers the given function action under the given name. It's assumed that the function will do synchronous work
     * and returns a result/error immediately.
     */
    protected <T> void registerSyncAction(String name, Function<CommandContext, T, Exception> action) {
        registerAction(name, context -> {
            try {
                T result = action.invoke(context);
                context.ok(result);
            } catch (Exception ex) {
                Log2.error(TAG, "action " + name + " failed", ex);
                context.error(ex);
            }
        });
    }


    /**Registers the given function action under the given name. It's assumed that the function will do asynchronous work
     * and returns a result/error when a promise completes. A cancellation token will be supplied to the function in order to track
     * cancellation requests from the client (the web application).
     *
     * The function must not return the result / error directly but instead must return a promise. The result or error contained
     * by the promise will be sent to the client when the promise completes.
     *
     * Cancellation requests from the clients will mark a cancellation token as cancelled. The action function
     * must monitor the cancellation token and translate it to a promise cancellation request.
     */
    protected <T> void registerAsyncAction(String name, BiFunction<CommandContext, CancellationToken, Promise<T>, Exception> action) {
        registerAction(name, new Callback<CommandContext,Exception>() {


            // An AsyncException is unwrapped to its root cause. A ServiceException sends its
            // descriptor. A SessionException becomes a "NoNetworkConnection" descriptor carrying
            // its message. Anything else sends only the message text.
            private Object handleActionError(String name, CommandContext ctx, Exception ex) {
                Log2.error(TAG, "action " + name + " failed", ex);

                Exception innerEx = ex;
                if (ex instanceof AsyncException) {
                    innerEx = ((AsyncException)ex).rootCause();
                }

                if (innerEx instanceof ServiceException) {
                    ctx.error(((ServiceException) innerEx).getDescriptor());
                }
                else if (innerEx instanceof SessionException) {
                    SessionException sessionException = (SessionException)innerEx;
                    TkErrorDescriptor errorDescriptor = new TkErrorDescriptor("NoNetworkConnection", sessionException.getMessage(), null);
                    ctx.error(errorDescriptor);
                }
                else if (innerEx != null) {
                    ctx.error(innerEx.getMessage());
                }
                else {
                    String exName = ActionDispatcher.this.getClass().getSimpleName();
                    Log2.error(exName, "asyncAction failed: ", ex);
                    ctx.error(ex.getMessage());
                }

                return null;
            }

            // Returns null only to fit the promise chain's result type.
            private static Object sendResult(CommandContext ctx, Object result) {
                ctx.ok(result);
                return null;
            }

            private void removeCancellationToken(String promiseId) {
                ActionDispatcher.this.cancellationTokensByPromiseId.remove(promiseId);
            }

            // The reply comes later from the promise chain, after waitResult. The token is
            // registered under a fresh promise id so action__cancel_promise can reach it.
            public void execute(CommandContext ctx) throws Exception {
                ctx.waitResult();
                CancellationTokenSource cts = new CancellationTokenSource();
                Promise<T> p1 = action.invoke(ctx, cts.getToken());
                Promise<Object> p2 = p1.then(r -> sendResult(ctx, r));
                Promise<Object> p3 = p2.recover(e -> handleActionError(name, ctx, e));

                // Register cancelation token.
                String promiseId = generateUnsecureRandomString();
                ActionDispatcher.this.cancellationTokensByPromiseId.put(promiseId, cts);

                // Removal is chained after recover, so it runs after both success and failure.
                Promise<Object> p4 = p3.finallyDo(() -> this.removeCancellationToken(promiseId));
                p4.await();

                // Fire a message back to the web application
                // so both parties know which id a promise has assigned.
                ctx.notify(NOTIFCATION__PROMISE_ID, promiseId);
            }

            @Override
            public void invoke(CommandContext ctx) throws Exception {
                this.execute(ctx);
            }
        });
    }

    /**
     * Calls the action on every invocation to obtain an observable. Each update is sent as an
     * observer-update notification until closeObserver or onDestroy closes the subscription. The
     * context is answered with ok only by closeObserver.
     */
    protected <T> void registerObservable(String name, Function<CommandContext, Observable<T>, Exception> action) {
        registerAction(name, new Callback<CommandContext,Exception>() {
            private static void sendUpdate(CommandContext ctx, Object update) {
                ctx.notify(NOTIFICATION__OBSERVER_UPDATE, update);
            }

            public void execute(CommandContext ctx) throws Exception {
                ctx.waitResult();
                Observable<T> o = action.invoke(ctx);
                Subscription sub = o.addObserver(u -> sendUpdate(ctx, u));

                // Register observer.
                String observerRegistrationId = generateUnsecureRandomString();
                ActionDispatcher.this.observerRegistrationsByObserverId.put(observerRegistrationId, new Pair<>(ctx, sub));
                // The client needs this id to close the observer through action__close_observer.
                ctx.notify(NOTIFICATION__OBSERVER_REGISTRATION_ID, observerRegistrationId);
            }

            @Override
            public void invoke(CommandContext ctx) throws Exception {
                this.execute(ctx);
            }
        });
    }

    /**
     * Every invocation subscribes to the same shared observable, each under its own registration
     * id.
     */
    protected <T> void registerObservable(String name, Observable<T> observable) {
        registerAction(name, new Callback<CommandContext,Exception>() {
            private static void sendUpdate(CommandContext ctx, Object update) {
                ctx.notify(NOTIFICATION__OBSERVER_UPDATE, update);
            }

            public void execute(CommandContext ctx) {
                ctx.waitResult();
                Subscription sub = observable.addObserver(u -> sendUpdate(ctx, u));

                // Register observer.
                String observerRegistrationId = generateUnsecureRandomString();
                ActionDispatcher.this.observerRegistrationsByObserverId.put(observerRegistrationId, new Pair<>(ctx, sub));
                ctx.notify(NOTIFICATION__OBSERVER_REGISTRATION_ID, observerRegistrationId);
            }

            @Override
            public void invoke(CommandContext ctx) throws Exception {
                this.execute(ctx);
            }
        });
    }

}
