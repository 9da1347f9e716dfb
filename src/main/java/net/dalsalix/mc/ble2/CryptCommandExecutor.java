/*
 * Runs a lock command over an open session and folds every outcome into one CommandResult. When
 * the lock record's mode is not 1, the push handlers are walked in order. Each step sends any
 * stored push packages, then runs the empty-command commit chain, then builds and sends one
 * command per user from crypt artifacts, and finally merges the per-user codes. The walk stops at
 * the first Ok or LockCommunicationError result, or at the last handler, and then sends a control
 * event. In mode 1 a single unencrypted command without artifacts is sent. Holder objects carry
 * the running code, response data and per-user results between the asynchronous steps.
 */
package net.dalsalix.mc.ble2;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.protocol.KeyResolver;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.protocol.codec.ByteCodec;
import net.dalsalix.mc.protocol.codec.ChallengeCodec;
import net.dalsalix.mc.protocol.codec.EntityCodec;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.KeyContainer;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.protocol.codec.SymmetricKeyCodec;
import net.dalsalix.mc.m.session.SessionState;
import net.dalsalix.mc.m.message.AckEnvelope;
import net.dalsalix.mc.m.message.AuthReference;
import net.dalsalix.mc.m.message.BaseMessage;
import net.dalsalix.mc.m.message.ControlEvent;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.OptionalEnvelope;
import net.dalsalix.mc.m.message.RecordsEnvelope;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;

public class CryptCommandExecutor implements ArtifactSyncService {

    /**
     * Log tag passed to every Log2 call in this class.
     */
    private static final String TAG = "n";

    /**
     * Source of the server's best time, compared with a grant's validFrom to tell "not yet valid"
     * from plain "unauthorized".
     */
    private final ClockOffset clock;
    /**
     * May be null; every use checks for null before calling onError.
     */
    private final AnalyticsListener errorHandler;
    /**
     * Read once in getPushHandlers, so the handlers it returns work on the user list as it was at
     * that call.
     */
    private final UserSession userStore;
    /**
     * Backing store for push packages, crypt artifacts and grants; every lookup key is the Base64
     * (NO_WRAP) form of the lock message bytes.
     */
    private final CryptArtifactsRepository cryptStore;

    public CryptCommandExecutor (
            ClockOffset clock,
	    AnalyticsListener errorHandler,
            UserSession userStore,
            CryptArtifactsRepository cryptStore) {
        this.clock = clock;
        this.errorHandler = errorHandler;
        this.userStore = userStore;
        this.cryptStore = cryptStore;
    }

    /**
     * Returns additional push messages that need to be sent before the command.
     */
    private List<PackageHandler> createPushMessages(final SessionState context, final PushHandler handler) {
        // The lock id is used twice: to find the stored packages now, and later to acknowledge
        // them in reset.
        ExtendedRecord record = context.getRecord();

        final List<PushPackage> pushPackages = handler.parsePushPackages(record.getLockId());
        // A null return tells iterateArtifacts to skip the push send and continue with a completed
        // promise.
        if (pushPackages == null || pushPackages.size() == 0) {
            // No push messages found.
            return null;
        }

        // All packages go out in one handler, and so in one chunk, in the order the handler listed
        // them.
        return Collections.singletonList(new PackageHandler() {
            @Override
            public Object handleResults(List<? extends Packet> items) {
                return null;
            }

            @Override
            public List<byte[]> decryptArtifacts(SessionState ctx, Integer authEpoch) throws ProtocolException {
                List<byte[]> result = new ArrayList<>();
                // Package records are forwarded as stored, without re-encoding.
                for (PushPackage p : pushPackages) {
                    result.add(p.getRecord());
                }
                // add an empty command message
                if (ctx.isExtended()) {
                    // On extended sessions the empty command is appended after the packages, so it
                    // is always the last entry of the chunk.
                    result.add(Serialization.serializeEntry(buildCommandMessage(ctx.getRecord().getProtocolVersion())));
                }
                return result;
            }

            @Override
            public void reset() {
                // For the first handler from getPushHandlers this deletes the stored push packages
                // for this lock id; the second handler ignores it.
                handler.acknowledge(context.getRecord().getLockId());
            }

            @Override
            public KeyResolver getSource() {
                return null;
            }
        });
    }

    /**
     * Create a series of command messages according to the crypt command
     */
    private List<PackageHandler> createCommandSteps(boolean newFormat,
                                                 int protocolVersion,
                                                 final CryptArtifacts artifacts,
                                                 BaseMessage options,
                                                 final Long rclSerial,
                                                 boolean nullFirst) throws ProtocolException {
        // The order of handlers is server items, then the revocation list, then the command, and
        // each one becomes its own message.
        List<PackageHandler> result = new ArrayList<PackageHandler>();

        List<byte[]> chunk = new ArrayList<>();
        if (artifacts != null) {
            // Prepend server items if present:
            addAllNonNull(chunk, artifacts.getServerItems());
            if (chunk.size() > 0) {
                // toMessage copies the list, so the chunk.clear() that follows does not empty the
                // message just queued.
                result.add(toMessage(chunk));
            }
            chunk.clear();

            // Prepend revocation list if needed.
            byte[] rcl = artifacts.getRevocationList();
            // The revocation list is sent only when the lock reports an older serial or no serial.
            // For example, lock serial 5 with artifact serial 7 sends it; 7 with 7 skips it; a
            // null serial sends it whenever a list exists.
            if (rcl != null && (rclSerial == null || rclSerial < artifacts.getRclSerialNumber())) {
                // Wrapping the single array reuses addAllNonNull; because rcl is non-null here,
                // the chunk always holds one entry.
                addAllNonNull(chunk, new byte[][]{rcl});
                if (chunk.size() > 0) {
                    result.add(toMessage(chunk));
                }
                chunk.clear();
            }
        }

        //
        // Create the command message.
        //
        final byte[] commandRecord = Serialization.serialize(new EntityCodec(protocolVersion), options);

        // The command record is serialized before this handler is created, so a ProtocolException
        // from EntityCodec leaves createCommandSteps at once and is caught by createCommandPlan.
        result.add(new PackageHandler() {
            // One resolver per command handler; it is returned by getSource and also handed to
            // SymmetricKeyCodec when encrypting.
            private final KeyResolver keyResolver = createKeyLookup(artifacts);

            @Override
            public Object handleResults(List<? extends Packet> items) {
                // Items are scanned in order and the first Frame with a matching payload wins.
                // OptionalData yields its inner data, AckData yields the payload object itself,
                // and anything else yields null.
                for (Packet item : items) {
                    if (item instanceof Frame) {
                        Frame f = (Frame)item;
                        if (f.getPayload() instanceof OptionalEnvelope.OptionalData) {
                            return ((OptionalEnvelope.OptionalData)f.getPayload()).getData();
                        }
                        if (f.getPayload() instanceof AckEnvelope.AckData) {
                            return f.getPayload();
                        }
                    }
                }
                return null;
            }

            @Override
            public List<byte[]> decryptArtifacts(SessionState ctx, Integer authEpoch) throws ProtocolException {
                // Mobile artifacts come first in the chunk and the command entry is always last.
                List<byte[]> chunk = new ArrayList<byte[]>();

                if (artifacts != null) {
                    addAllNonNull(chunk, artifacts.getMobileArtifacts());
                }

                // Add command messages.
                TaggedItem message = new TaggedItem(MessageType.Command, commandRecord);
                // Only non-mode-1 locks get the AuthRef wrapping and encryption; in mode 1 the
                // plain Command item is sent as is.
                if (!newFormat) {
                    // Add AuthRef when an auth epoch is given.

                    if (authEpoch != null) {
                        // This path reads artifacts.getKey(), so it depends on artifacts being
                        // present. With an epoch, the AuthRef and the command are packed together
                        // into one Message item list.
                        AuthReference ref = new AuthReference(artifacts.getKey().getKeyRef(), authEpoch);
                        byte[] data = Serialization.serialize(new ChallengeCodec(), ref);

                        ItemList list = new ItemList(Arrays.asList(
                                new TaggedItem(MessageType.AuthRef, data),
                                message));

                        message = new TaggedItem(MessageType.Message,
                                Serialization.serialize(new ItemListCodec(), list));
                    }

                    // Encrypt the message.
                    KeyContainer container = new KeyContainer(
                            true,
                            true,
                            artifacts.getKey().getKeyRef(),
                            Serialization.serializeEntry(message),
                            ctx == null ? null : ctx.getCertificate().getData()
                            );

                    // The codec uses keyResolver to find the symmetric key whose ref matches the
                    // container's key ref. When ctx is null, no certificate data goes into the
                    // container.
                    byte[] encrypted = Serialization.serialize(new SymmetricKeyCodec(keyResolver, protocolVersion), container);
                    // The encrypted bytes replace the plain message, so the chunk carries only the
                    // CryptContainer item.
                    message = new TaggedItem(MessageType.CryptContainer, encrypted);
                }
                chunk.add(Serialization.serializeEntry(message));

                Log2.debug(TAG, "Created command NDEF messages. Crypt artifacts valid before " + (artifacts == null ? "-" : artifacts.getValidBefore()));
                return chunk;
            }

            @Override
            public void reset() {
            }

            @Override
            public KeyResolver getSource() {
                return keyResolver;
            }
        });

        return result;
    }

    /**
     * Always returns null rather than a LoopControl value, so this step never asks for Break.
     */
    private static LoopControl collectResult(List<CommandResult.UserCommandResult> results, CommandResult.UserCommandResult result) {
        results.add(result);
        return null;
    }

    /**
     * The control event's own outcome is ignored, so a failed control event still ends the loop
     * with the stored command result.
     */
    private static LoopControl completeIteration(Holder<CommandResult> resultRef, CommandResult result, Result<? extends Void> controlEventResult) {
        // Stop iterating and keep the final result.
        Log2.debug(TAG, "Iterating crypt artifacts: completed; control event sucessfully sent.");
        resultRef.value = result;
        return LoopControl.Break;
    }

    /**
     * Awaits a command outcome and merges its result code into the given holders.
     */

    private Promise<CommandResult.UserCommandResult> awaitCommandResult(Result<? extends CommandOutcome> outcomeResult, Holder<CommandResult.CommandResultCode> codeRef, Holder<Object> response, CancellationToken token) {
        // The outer try turns any synchronous exception, including ones from fetchGrant, into a
        // failed promise instead of a thrown one.
        try {
            // First, extract information from the command outcome, if possible:
            CommandResult.CommandResultCode commandResultCode = null;
            CommandResult.UserCommandResult commandResult;
            CryptArtifacts artifacts = null;

            try {
                // get() throws AsyncException when the outcome failed; the catch below rebuilds
                // both codes from the root cause.
                CommandOutcome outcome = outcomeResult.get();

                commandResult = outcome.getResult();
                artifacts = outcome.getArtifacts();

            } catch(AsyncException e) {
                Log2.info(TAG, "communication error: ", e);
                // A CommandException supplies its own overall code, user and user code. A
                // SessionException maps to ServerCommunicationError. Any other cause maps to
                // UserSpecificError with TechnicalError. Only the latter two are reported to
                // errorHandler.
                Exception cause = e.rootCause();
                if (cause instanceof CommandException) {
                    CommandException commandException = (CommandException)cause;

                    commandResultCode = commandException.getCommandResultCode();
                    commandResult = new CommandResult.UserCommandResult(
                            commandException.getUser(),
                            commandException.getUserCommandResultCode(),
                            null);
                } else if (cause instanceof SessionException) {
                    if(errorHandler != null) {
                        errorHandler.onError(e);
                    }
                    commandResultCode = CommandResult.CommandResultCode.ServerCommunicationError;
                    commandResult = new CommandResult.UserCommandResult(null,
                            CommandResult.UserCommandResult.UserCommandResultCode.ServerCommunicationError,
                            null);
                } else {
                    if(errorHandler != null) {
                        errorHandler.onError(e);
                    }
                    commandResultCode = CommandResult.CommandResultCode.UserSpecificError;
                    commandResult = new CommandResult.UserCommandResult(null,
                            CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                            null);
                }
            }

            // Post process command result:
            CommandResult.UserCommandResult.UserCommandResultCode userCode = commandResult == null ? null : commandResult.getUserCommandResultCode();
            String userId = commandResult.getUser() == null ? null : commandResult.getUser().getId();

            // A grant is looked up only when a known user, artifacts with a grant id, and the code
            // UnauthorizedAtThisTime all coincide. mergeResultCode then compares the grant's
            // validFrom with the server time.
            boolean checkGrant = (userId != null
                    && artifacts != null
                    && artifacts.getGrantId() != null
                    && userCode == CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime);

            // When no lookup is needed, an already completed null grant keeps the chain uniform.
            Promise<Grant> grantPromise = checkGrant ? cryptStore.fetchGrant(userId, artifacts.getGrantId(), false, token) : Async.<Grant>completedWith(null);

            // Final copies so the lambda can capture the values chosen in the try/catch above.
            final CommandResult.CommandResultCode resultCode = commandResultCode;
            final CommandResult.UserCommandResult userResult = commandResult;
            return grantPromise.then((Grant grant) ->
                mergeResultCode(resultCode, userCode, codeRef, response, userResult, grant)
            );
        } catch(Exception e) {
            return Async.failed(e);
        }
    }


    /**
     * The outcomes are visited in list order. Each one updates the shared code and response
     * holders and appends its user result, so userResults keeps the order of results.
     */
    private Promise<CommandResult> runSequence(final CancellationToken token, final SessionState context, final List<Result<? extends CommandOutcome>> results) {
        // Created per call, so each executeForUsers run starts merging from an empty state.
        final Holder<CommandResult.CommandResultCode> commandResultCodeRef = new Holder<>();
        final Holder<Object> response = new Holder<Object>();
        final List<CommandResult.UserCommandResult> userResults = new ArrayList<CommandResult.UserCommandResult>();
        
        return Async.forEachAsync(results, (Result<? extends CommandOutcome> result) ->
            awaitAndCollect(commandResultCodeRef, response, token, userResults, result)
         ).then((Void v) -> 
             buildFinalResult(commandResultCodeRef, context, response, userResults, v)
         );
    }

    /**
     * Runs only for sessions that are both secure and extended, and sends a handler that carries
     * nothing but an empty command message. A non-Ok reply ends the chain. Starting with attempt
     * 0, an Ok reply gives 0 + 1 >= 1, so the chain ends after one send. With a null attempt it
     * keeps resending while replies are Ok.
     */
    private Promise<Void> executeWithRetry(CommandExecutor executor, final SessionState context, Integer attempt, CancellationToken token) {
        Promise<Void> v = null;

        if(context.isSecure() && context.isExtended()) {
            // Sent without a user, since the empty command carries no user artifacts.
            v = executor.executeCommandAsync(context, null, Collections.singletonList((PackageHandler)new PackageHandler() {

                @Override
                public Object handleResults(List<? extends Packet> items) {
                    return null;
                }

                @Override
                public List<byte[]> decryptArtifacts(SessionState ctx, Integer authEpoch) throws ProtocolException {
                    // add an empty command message
                    return Collections.singletonList(Serialization.serializeEntry(buildCommandMessage(ctx.getRecord().getProtocolVersion())));
                }

                @Override
                public void reset() {
                }

                @Override
                public KeyResolver getSource() {
                    return null;
                }
            }), token).thenCompose(new Function<CommandResult.UserCommandResult, Promise<Void>, Exception>() {
                @Override
                public Promise<Void> invoke(CommandResult.UserCommandResult x) {
                    if (x.getUserCommandResultCode() != CommandResult.UserCommandResult.UserCommandResultCode.Ok) {
                        return Async.completedWith((Void)null);
                    }

                    Integer cnt = attempt;
                    if (cnt != null) {
                        if (cnt + 1 >= 1) {
                            // max attempts exceeded
                            return Async.completedWith((Void)null);
                        }
                        cnt = cnt + 1;
                    }

                    return executeWithRetry(executor, context, cnt, token);
                }
            });
        } else {
            // Other sessions skip the commit step and go straight to the per-user commands.
            v = Async.completedWith((Void)null);
        }

        return v;
    }

    /**
     * Starts the commit retries with attempt 0.
     */
    private Promise<Void> executeNextAttempt(final CommandExecutor executor, final SessionState context, final CancellationToken token, Void v) {
        // The Void value from the push step is ignored; it only orders this step after the push.
        return executeWithRetry(executor, context, 0, token);
    }

    private Promise<CommandResult> executeForUsers(final CommandExecutor executor, final SessionState context, BaseMessage options, final PushHandler handler, Map<User, CommandResult.UserCommandResult> fromState, boolean nullFirst, final CancellationToken token) {
        try {
            // The handler gets the lock id and serial number from the record, and each returned
            // entry becomes one command attempt.
            List<UserArtifacts> artifacts = handler.processPushMessage(context.getRecord().getLockId(), context.getRecord().getSerialNumber(), context, token);

            final List<Promise<CommandOutcome>> groups = new ArrayList<>(artifacts.size());

            int myIteration = 0;
            int totalCount = artifacts.size();

            for(final UserArtifacts userArtifacts : artifacts) {
                // The result from the previous handler iteration for the same user. It is reused
                // by handleUserArtifacts when the new holder is marked valid.
                CommandResult.UserCommandResult res = (fromState != null && userArtifacts.getUser() != null) ? fromState.get(userArtifacts.getUser()) : null;

                groups.add(
                        executeForUser(executor, context, options, userArtifacts, res, nullFirst && (myIteration == totalCount - 1), token).then(new Function<CommandOutcome, CommandOutcome, Exception>() {
                            @Override
                            public CommandOutcome invoke(CommandOutcome x) {
                                // On a BindingError outcome, handleResultBinding lets the handler
                                // drop the artifacts that were used; the outcome itself passes
                                // through unchanged.
                                return handleResultBinding(handler, userArtifacts, x);
                            }
                        }));

                myIteration++;
            }

            // allResults keeps failed outcomes as Result entries, so one user's failure still
            // reaches runSequence and is classified there.
            return Async.allResults(groups).thenCompose(new Function<List<Result<? extends CommandOutcome>>, Promise<CommandResult>, Exception>() {
                @Override
                public Promise<CommandResult> invoke(List<Result<? extends CommandOutcome>> arg) {
                    return runSequence(token, context, arg);
                }
            });
        } catch(Exception ex) {
            // Synchronous failures, for example from processPushMessage, become a failed promise
            // for this iteration.
            return Async.failed(ex);
        }
    }

    private Promise<CommandResult> executeForUsersFromState(final CommandExecutor executor, final SessionState context, final BaseMessage options, final PushHandler handler, Holder<Map<User, CommandResult.UserCommandResult>> fromState, boolean nullFirst, CancellationToken token, Void v) {
        // fromState.value is read only when this step runs, after the previous iteration's
        // handleIterationResult has stored its per-user map.
        return executeForUsers(executor, context, options, handler, fromState.value, nullFirst, token);
    }

    private Promise<CommandOutcome> executeForUser(CommandExecutor executor, SessionState context, BaseMessage options, UserArtifacts userArtifacts, CommandResult.UserCommandResult res, boolean nullFirst, CancellationToken token) {
        // A null userArtifacts (the mode 1 path) gives a null user and an already completed null
        // holder, so a command is built without artifacts.
        final User user = userArtifacts == null ? null : userArtifacts.getUser();
        final Promise<UserArtifacts.ArtifactHolder> p = userArtifacts != null ? userArtifacts.getResultFuture() : Async.<UserArtifacts.ArtifactHolder>completedWith(null);

        final Promise<CommandOutcome> commandResult = p.thenCompose((UserArtifacts.ArtifactHolder holder) ->
        handleUserArtifacts(res, user, context, options, nullFirst, executor, token, holder));
        return commandResult;
    }

    private Promise<Void> sendControlEvent(SessionState ctx, CommandExecutor executor, ControlEvent.ControlStatus status, boolean nullFirst, CancellationToken token) {
        try {
            // Room for the control event plus the optional empty command.
            List<byte[]> chunk = new ArrayList<>(2);

            byte[] controlEventData = Serialization.serialize(new ByteCodec(), new ControlEvent(status));
            chunk.add(Serialization.serializeEntry(new TaggedItem(MessageType.ControlEvent, controlEventData)));
        
            // The caller passes ctx.isSecure() as nullFirst. For example, a secure session on
            // protocol 8 sends the control event followed by an empty command, while protocol 7
            // sends the control event alone.
            if (nullFirst && ctx.getRecord().getProtocolVersion() >= 8) {
                // add an empty command message, required as a commit in protocol 8
                chunk.add(Serialization.serializeEntry(buildCommandMessage(ctx.getRecord().getProtocolVersion())));
            }

        
            PackageHandler controlEvent = toMessage(chunk);
            // Any user result of the send is discarded; only completion or failure passes on.
            return executor.executeCommandAsync(ctx, (User)null,
            Collections.singletonList(controlEvent), token).toVoid();

        } catch(Exception e) {
            // Only exceptions thrown while building or starting the send land here. They are
            // logged and treated as success, so the iteration still completes.
            Log2.error(TAG, "Couldn't send control event " + status + ".", e);
            return Async.completedWith((Void)null);
        }
    }

    /**
     * handle the user artifacts asynchronously
     */
    private Promise handleUserArtifacts(final CommandResult.UserCommandResult res, final User user, final SessionState context, final BaseMessage options, final boolean nullFirst, final CommandExecutor executor, final CancellationToken token, final UserArtifacts.ArtifactHolder holder) {
        // Three cases. A valid (cached) holder sends nothing and reuses the earlier result, or
        // TechnicalError when there is none. An invalid holder without artifacts reports
        // Unauthorized without contacting the lock. A null holder, or an invalid one with
        // artifacts, builds and sends a command.
        CryptArtifacts artifacts = null;
        if (holder != null) {
            artifacts = holder.getArtifacts();
            boolean valid = holder.isValid();

            if (valid) {
                return Async.completedWith(new ResultHolder(
                        artifacts,
                        res == null ? new CommandResult.UserCommandResult(
                                user,
                                CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                                null) : res));

            } else if (artifacts == null) {
                return Async.completedWith(new ResultHolder(
                        artifacts,
                        new CommandResult.UserCommandResult(
                                user,
                                CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized,
                                null)));

            }
        }
        // createCommandPlan reports build failures by throwing CommandException rather than by
        // returning null.
        final ArtifactGroups artifactGroup = createCommandPlan(context.getRecord(), options, user, artifacts, nullFirst);

        // Final copy so the completion lambda can pair the artifacts with the lock's reply.
        final CryptArtifacts resultArtifacts = artifacts;
        return artifactGroup != null
                ? executor.executeCommandAsync(context, user, artifactGroup.getArtifactGroups(), token).then((CommandResult.UserCommandResult result) ->
        wrapResult(resultArtifacts, result))
                : Async.completedWith(new ResultHolder(
                resultArtifacts,
                new CommandResult.UserCommandResult(user, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError, null)));
    }

    private Promise<LoopControl> iterateArtifacts(
            Holder<Integer> myIteration,
            int totalCount,
            final SessionState ctx,
            final CommandExecutor executor,
            final CancellationToken token,
            final BaseMessage options,
            Holder<Map<User, CommandResult.UserCommandResult>> fromState,
            Holder<CommandResult> commandResultCodeRef,
            final PushHandler handler) {

        // Incremented before use. For example, with three handlers the values are 1, 2 and 3, and
        // nullFirst is true only on the third, the last handler.
        myIteration.value = myIteration.value + 1;
        // On the last handler, handleIterationResult finishes regardless of the result code.
        final boolean nullFirst = myIteration.value == totalCount;

        Log2.debug(TAG, "Iterating crypt artifacts: Next");

        // Only handlers with stored push packages produce anything here; the others return null
        // and skip the send.
        final List<PackageHandler> pushMessages = createPushMessages(ctx, handler);

        Promise<Void> push = pushMessages != null && pushMessages.size() > 0
                ? executor.executeCommandAsync(ctx, (User)null, pushMessages, token).toVoid()
                : Async.completedWith((Void)null);

        // The fixed order is: push packages, then the commit chain, then the per-user commands,
        // then the decision to stop or continue.
        return push.thenCompose((Void v) ->
        executeNextAttempt(executor, ctx, token, v)
        )
        .thenCompose((Void v) ->
        executeForUsersFromState(executor, ctx, options, handler, fromState, nullFirst, token, v)
        )
        .thenCompose((CommandResult result) ->
        handleIterationResult(nullFirst, ctx, executor, token, commandResultCodeRef, fromState, result)
        );
    }

    private Promise<LoopControl> awaitAndCollect(Holder<CommandResult.CommandResultCode> codeRef, Holder<Object> response, CancellationToken token, List<CommandResult.UserCommandResult> results, Result<? extends CommandOutcome> outcomeResult) {
        // Each outcome is merged first and its user result is collected afterwards, so
        // collectResult sees the object returned by mergeResultCode.
        return awaitCommandResult(outcomeResult, codeRef, response, token).then((CommandResult.UserCommandResult r) ->
        collectResult(results, r));
    }

    private Promise<LoopControl> handleIterationResult(final boolean nullFirst, final SessionState ctx, final CommandExecutor executor, final CancellationToken token, Holder<CommandResult> commandResultCodeRef, Holder<Map<User, CommandResult.UserCommandResult>> fromState, CommandResult r) {
        Log2.debug(TAG, "Iterating crypt artifacts: result: " + r.getCommandResultCode());
        // Stops on Ok, on LockCommunicationError, or when this was the last handler. Any other
        // code moves on to the next handler.
        if (r.getCommandResultCode() == CommandResult.CommandResultCode.Ok || r.getCommandResultCode() == CommandResult.CommandResultCode.LockCommunicationError || nullFirst) {
            Log2.debug(TAG, "Iterating crypt artifacts: completed; sending control event: completed");

            // handle runs completeIteration whether the control event succeeded or failed.
            return sendControlEvent(ctx, executor, toControlStatus(r), ctx.isSecure(), token).handle((Result<? extends Void> controlEventResult) ->
            completeIteration(commandResultCodeRef, r, controlEventResult));
        } else {
            Log2.debug(TAG, "Iterating crypt artifacts: try next");

            // Remember the per-user results for the next iteration.
            Map<User, CommandResult.UserCommandResult> resultsByUser = new HashMap<>();
            if(r.getUserCommandResults() != null) {
                for (CommandResult.UserCommandResult x : r.getUserCommandResults()) {
                    if(x.getUser() != null) {
                        resultsByUser.put(x.getUser(), x);
                    }
                }
            }
            fromState.value = resultsByUser;
            // Continue passes control to the next push handler, which sees the map stored above.
            return Async.completedWith(LoopControl.Continue);
        }
    }

    private static PackageHandler toMessage(final List<byte[]> messages) {

        // The copy keeps the message contents stable when the caller reuses or clears its list
        // after this call.
        final List<byte[]> copy = new ArrayList<>(messages);

        return new PackageHandler() {
            @Override
            public Object handleResults(List<? extends Packet> items) {
                return null;
            }

            @Override
            public List<byte[]> decryptArtifacts(SessionState ctx, Integer authEpoch) {
                return copy;
            }

            @Override
            public void reset() {
            }

            @Override
            public KeyResolver getSource() {
                return null;
            }
        };
    }

    private CommandOutcome handleResultBinding(final PushHandler handler, UserArtifacts userArtifacts, CommandOutcome outcome) {
        // Runs for each user's outcome before the outcomes are merged.
        notifyBindingError(handler, userArtifacts, outcome.getResult());
        return outcome;
    }

    private CommandOutcome wrapResult(CryptArtifacts artifacts, CommandResult.UserCommandResult result) {
        return new ResultHolder(artifacts, result);
    }

    private ControlEvent.ControlStatus toControlStatus(CommandResult result) {
        // For example, Unauthorized_NotYetValid becomes Unauthorized, and LockCommunicationError
        // falls to Failed.
        switch(result.getCommandResultCode())
        {
            case Ok:
                return ControlEvent.ControlStatus.Ok;
            case Unauthorized:
            case Unauthorized_NotYetValid:
                return ControlEvent.ControlStatus.Unauthorized;
            default:
                return ControlEvent.ControlStatus.Failed;
        }
    }

    private TaggedItem buildCommandMessage(int protocolVersion) throws ProtocolException {
        // A command envelope with no records. It serves as the empty command in the push, commit
        // and control-event paths.
        RecordsEnvelope cmd = new RecordsEnvelope(null);
        byte[] commandRecord = Serialization.serialize(new EntityCodec(protocolVersion), cmd);
        return new TaggedItem(MessageType.Command, commandRecord);
    }

    private CommandResult.UserCommandResult mergeResultCode(CommandResult.CommandResultCode code, CommandResult.UserCommandResult.UserCommandResultCode userCode, Holder<CommandResult.CommandResultCode> codeRef, Holder<Object> responseRef, CommandResult.UserCommandResult result, Grant grant) {
        // The user code is mapped only when no overall code came from an exception; a code set by
        // the catch blocks is kept.
        if(code == null && userCode != null) {
            switch(userCode) {
                case Ok:
                    code = CommandResult.CommandResultCode.Ok;
                    break;
                case NfcCommunicationError:
                    code = CommandResult.CommandResultCode.LockCommunicationError;
                    break;
                case ServerCommunicationError:
                    code = CommandResult.CommandResultCode.ServerCommunicationError;
                    break;
                case Unauthorized:
                    code = CommandResult.CommandResultCode.Unauthorized;
                    break;
                case UnauthorizedAtThisTime:
                    // With a fetched grant whose validFrom is later than the server's best time,
                    // the result is Unauthorized_NotYetValid. When no grant was fetched, or it has
                    // no validFrom, the result is Unauthorized.
                    code = (grant != null && grant.getValidFrom() != null && clock.getServerTime().getBestTime().before(grant.getValidFrom()))
                            ? CommandResult.CommandResultCode.Unauthorized_NotYetValid
                            : CommandResult.CommandResultCode.Unauthorized;
                    break;
                case TemporarilyUnauthorized:
                    code = CommandResult.CommandResultCode.TemporarilyUnauthorized;
                    break;
                case LockDateTimeInvalid:
                    code = CommandResult.CommandResultCode.LockDateTimeInvalid;
                    break;
                case LockNotFullyAssembled:
                    code = CommandResult.CommandResultCode.LockNotFullyAssembled;
                    break;
                default:
                    code = CommandResult.CommandResultCode.UserSpecificError;
                    break;
            }
        }

        // Keep the code with the lowest ordinal and its response data.
        if(codeRef.value == null || (code != null && code.ordinal() < codeRef.value.ordinal())) {
            codeRef.value = code;
            responseRef.value = result.getResponseData();
        }
        return result;
    }

    private static CommandResult buildCommandResult(SessionState context, CommandOutcome outcome) {
        // Mode 1 reduces to two outcomes: Ok when the user code is Ok, otherwise
        // LockCommunicationError. No per-user results are attached.
        CommandResult.CommandResultCode resultCode = outcome != null && outcome.getResult().getUserCommandResultCode() == CommandResult.UserCommandResult.UserCommandResultCode.Ok
                ? CommandResult.CommandResultCode.Ok : CommandResult.CommandResultCode.LockCommunicationError;

        // The first argument records whether the lock is in mode 1, and the lock time is taken
        // from the session record.
        return new CommandResult(context.getRecord().getMode() == 1, context.getRecord().getLockTime().toDate(),
                context.getServerTime(), resultCode, outcome.getResult().getResponseData(), null, context.getRecord());
    }

    private static CommandResult extractResult(Holder<CommandResult> resultRef, Void v) {
        // Holds the result stored by completeIteration; it is still null if no iteration reached
        // that point.
        return resultRef.value;
    }

    private static CommandResult buildFinalResult(Holder<CommandResult.CommandResultCode> codeRef, SessionState context, Holder<Object> responseRef, List<CommandResult.UserCommandResult> results, Void v) {
        // When no outcome produced a code, for example because the results list was empty, the
        // overall code defaults to UserSpecificError.
        if(codeRef.value == null) {
            codeRef.value = CommandResult.CommandResultCode.UserSpecificError;
        }
        return new CommandResult(context.getRecord().getMode() == 1, context.getRecord().getLockTime().toDate(), context.getServerTime(), codeRef.value, responseRef.value, results, context.getRecord());
    }

    private void notifyBindingError(final PushHandler handler, final UserArtifacts userArtifacts, CommandResult.UserCommandResult result) {
        // Only BindingError causes a store change; every other code, or a null result, is ignored.
        if(result != null && result.getUserCommandResultCode() != null) {
            switch(result.getUserCommandResultCode()) {
                case BindingError:
                    try {
                        // In both handlers from getPushHandlers, storeArtifacts removes these
                        // artifacts from the store by user id, mobile id, lock id and artifact id.
                        handler.storeArtifacts(userArtifacts.getUser(), userArtifacts.getResultFuture().getOutcome().get().getArtifacts());
                    } catch (AsyncException e) {
                        // Exception will not occur, since getResultFuture() is already completed.
                        throw new RuntimeException(e);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private Promise<CommandResult> executeSequentially(
            final CommandExecutor executor,
            final SessionState context,
            final BaseMessage options,
            final List<PushHandler> handlers,
            final CancellationToken token) {
        
        // The handler count lets iterateArtifacts detect the last handler.
        final int numIterations = handlers.size();

        // These holders are shared by all iterations: the counter, the per-user results handed
        // forward, and the final result.
        final Holder<Integer> myIteration = new Holder<>(0);
        final Holder<Map<User, CommandResult.UserCommandResult>> fromState = new Holder<>();
        final Holder<CommandResult> commandResultCodeRef = new Holder<>();

        return Async.forEachAsync(handlers, (PushHandler handler) ->
                iterateArtifacts(myIteration, numIterations, context, executor, token, options, fromState, commandResultCodeRef, handler)
        ).then((Void v) ->
                extractResult(commandResultCodeRef, v)
        );
    }

    /**
     * Creates a key resolver for the key of the given artifacts.
     */

    private KeyResolver createKeyLookup(final CryptArtifacts artifacts) {
        return new KeyResolver() {
            @Override
            public SymmetricKey resolve(byte[] ref) {
                // A key is returned only when the requested ref matches the artifacts' key ref
                // byte for byte; any other ref resolves to null.
                if(artifacts == null) {
                    return null;
                }
                if(!Arrays.equals(artifacts.getKey().getKeyRef(), ref)) {
                    return null;
                }
                SymmetricKey k = artifacts.getKey();
                if(k == null) {
                    return null;
                }
                return k;
            }
        };
    }

    private static void addAllNonNull(List<byte[]> res, byte[][] toAdd) {
        // Only a null array is skipped; null elements inside the array are still added.
        if(toAdd == null) {
            return;
        }
        res.addAll(Arrays.asList(toAdd));
    }

    @Override
    public Promise<CommandResult> executeCommand(final CommandExecutor executor,
                                                 final SessionState context,
                                                 final BaseMessage options,
                                                 final List<PushHandler> handlers,
                                                 final CancellationToken token) {
        // Record mode 1 selects the unencrypted single-command path.
        boolean newFormat = context.getRecord().getMode() == 1;

        // A non-null flag must agree with the lock mode. For example, mode 1 with flag false
        // returns WrongLockMode without sending anything. A null flag skips this check.
        if (options.getFlag() != null && (newFormat != options.getFlag())) {
            return Async.completedWith(
                    new CommandResult(newFormat,
                            context.getRecord().getLockTime().toDate(),
                            context.getServerTime(),
                            CommandResult.CommandResultCode.WrongLockMode,
                            null, null, context.getRecord())
            );
        }
        if (!newFormat) {
            // Non-mode-1 locks go through every push handler until one finishes.
            return executeSequentially(executor, context, options, handlers, token);
        }
        else {
            // Mode 1 sends one command without user or artifacts, and nullFirst is true.
            return executeForUser(executor, context, options, null, null, true, token).then((CommandOutcome outcome) ->
                    buildCommandResult(context, outcome)
            );
        }
    }

    /**
     * Pairs the artifacts used with the user result, so later steps can look up grants and handle
     * binding errors.
     */
    private class ResultHolder implements CommandOutcome {
        private final CryptArtifacts artifacts;
        private final CommandResult.UserCommandResult result;
        public ResultHolder(CryptArtifacts artifacts, CommandResult.UserCommandResult result) {
            this.artifacts = artifacts;
            this.result = result;
        }
        @Override
        public CryptArtifacts getArtifacts() {
            return artifacts;
        }
        @Override
        public CommandResult.UserCommandResult getResult() {
            return result;
        }
    }

    /**
     * Keeps the artifacts next to the command handlers; only the handlers are exposed through
     * getArtifactGroups.
     */
    private class CommandPlan implements ArtifactGroups {

        private final CryptArtifacts artifacts;
        private final List<PackageHandler> commands;

        public CommandPlan(CryptArtifacts artifacts, List<PackageHandler> commands) {
            this.artifacts = artifacts;
            this.commands = commands;

        }

        @Override
        public List<PackageHandler> getArtifactGroups() {
            return commands;
        }
    }

    /**
     * Creates a list of handlers that process push messages.
     */
    @Override
    public List<PushHandler> getPushHandlers() {
        // Two handlers are returned. The first serves stored push packages and locally held
        // artifacts. The second queries the store for each user, using the lock's serial number
        // and lock time.
        final List<User> pushPackagesUsers = userStore.getUsers();

        return Arrays.asList(new PushHandler() {
            @Override
            public List<PushPackage> parsePushPackages(byte[] message) {
                // Push packages are stored under the Base64 form of the lock id bytes.
                String b64 = Base64.encodeToString(message, Base64.NO_WRAP);
                return cryptStore.listPushPackages(b64);
            }

            @Override
            public List<UserArtifacts> processPushMessage(byte[] bytes, Long serialNumber, SessionState context, CancellationToken token) {
                String message = Base64.encodeToString(bytes, Base64.NO_WRAP);

                // Filter matching artifacts.
                List<UserArtifacts> matchingArtifacts = new ArrayList<UserArtifacts>(pushPackagesUsers.size() + 1);
                for(User u : pushPackagesUsers) {
                    CryptArtifacts artifacts = cryptStore.getCryptArtifactsForUser(u, message);
                    if (artifacts != null) {
                        // Marked not valid, so handleUserArtifacts always builds and sends a
                        // command from these artifacts.
                        matchingArtifacts.add(new UserArtifacts(u, Async.completedWith(new UserArtifacts.ArtifactHolder(artifacts, false))));
                    }
                }

                // Artifacts without a user go last with a null user. Being the final entry, they
                // are the one that can receive nullFirst in executeForUsers.
                CryptArtifacts artifacts = cryptStore.getCryptArtifacts((String) null, message);
                if(artifacts != null)
                    matchingArtifacts.add(new UserArtifacts(null, Async.completedWith(new UserArtifacts.ArtifactHolder(artifacts, false))));

                return matchingArtifacts;
            }

            @Override
            public void storeArtifacts(User u, CryptArtifacts artifacts) {
                // Called on a BindingError, this deletes the artifacts; a null user passes null
                // for both user id and mobile id.
                cryptStore.removeCryptArtifacts(u == null ? null : u.getId(), u == null ? null : u.getMobileId(), artifacts.getLockId(), artifacts.getId());
            }

            @Override
            public void acknowledge(byte[] message) {
                String b64 = Base64.encodeToString(message, Base64.NO_WRAP);
                // Removes the push packages once they have been acknowledged for this lock.
                cryptStore.removePushPackages(b64);
            }
        }, new PushHandler() {
            @Override
            public List<PushPackage> parsePushPackages(byte[] bytes) {
                return null;
            }

            @Override
            public List<UserArtifacts> processPushMessage(byte[] message, Long serialNumber, SessionState context, CancellationToken token) {
                // The lock's own time is passed as the reference time; it is null when no context
                // or record is present.
                Date serverTime = context == null || context.getRecord() == null ? null : context.getRecord().getLockTime().toDate();

                String bytes = Base64.encodeToString(message, Base64.NO_WRAP);
                List<UserArtifacts> matchingArtifacts = new ArrayList<UserArtifacts>(pushPackagesUsers.size());
                for(final User u : pushPackagesUsers) {

                    final Promise<UserArtifacts.ArtifactHolder> holderPromise = cryptStore
                            .queryCryptArtifacts(u.getId(), u.getMobileId(), bytes, serialNumber, serverTime, token)
                            .then(new Function<QueryCryptArtifactsResult, UserArtifacts.ArtifactHolder, Exception>() {
                                @Override
                                public UserArtifacts.ArtifactHolder invoke(QueryCryptArtifactsResult x) {
                                    // A null query result gives a null holder, which
                                    // handleUserArtifacts treats as a command to build without
                                    // artifacts.
                                    if (x == null) {
                                        return null;
                                    }
                                    // Cached results are marked valid. handleUserArtifacts then
                                    // sends nothing and reuses the previous iteration's result for
                                    // this user.
                                    if (x.isFromCache()) {
                                        return new UserArtifacts.ArtifactHolder(x.getCryptArtifacts(), true);
                                    } else {
                                        return new UserArtifacts.ArtifactHolder(x.getCryptArtifacts(), false);
                                    }
                                }
                            });

                    // Every user gets an entry even when the query finds nothing, so
                    // executeForUsers runs once per known user.
                    matchingArtifacts.add(new UserArtifacts(u, holderPromise));
                }

                return matchingArtifacts;
            }

            @Override
            public void storeArtifacts(User u, CryptArtifacts artifacts) {
                cryptStore.removeCryptArtifacts(u == null ? null : u.getId(), u == null ? null : u.getMobileId(), artifacts.getLockId(), artifacts.getId());
            }

            @Override
            public void acknowledge(byte[] message) {}
        });
    }

    @Override
    public List<PushHandler> getPushHandlersFor(final CryptArtifacts artifacts) {
        // A single handler that always offers the given artifacts with a null user, marked not
        // valid. It has no push packages, and its store and acknowledge calls do nothing.
        return Arrays.asList(new PushHandler() {
                    @Override
                    public List<PushPackage> parsePushPackages(byte[] message) {
                        return null;
                    }

                    @Override
                    public List<UserArtifacts> processPushMessage(byte[] message, Long serialNumber, SessionState context, CancellationToken token) {
                        return Collections.singletonList(new UserArtifacts(null, Async.completedWith(new UserArtifacts.ArtifactHolder(artifacts, false))));
                    }

                    @Override
                    public void storeArtifacts(User u, CryptArtifacts userArtifacts) {
                    }

                    @Override
                    public void acknowledge(byte[] message) {
                    }
                }
        );
    }

    public ArtifactGroups createCommandPlan(ExtendedRecord record,
                                     BaseMessage commandOptions,
                                     User user, CryptArtifacts artifacts, boolean nullFirst) {
        // Mode 1 decides whether createCommandSteps encrypts the command.
        boolean newFormat = record.getMode() == 1;
        try {

            ArtifactGroups commands;

            // Both branches build the same plan. They differ only in whether the thrown
            // CommandException names the user.
            if (artifacts != null) {
                try {
                    commands = new CommandPlan(
                            artifacts,
                            createCommandSteps(
                                    newFormat,
                                    record.getProtocolVersion(),
                                    artifacts,
                                    commandOptions,
                                    record.getSerialNumber(),
                                    nullFirst));

                } catch (Exception ex) {
                    if(errorHandler != null) {
                        errorHandler.onError(ex);
                    }
                    Log2.error(TAG, "Couldn't create command NDEF message.", ex);
                    // The original cause is reported and logged above; the CommandException
                    // carries only the user and TechnicalError.
                    throw new CommandException(user, null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
                }
            } else {
                try {
                    commands = new CommandPlan(
                            null,
                            createCommandSteps(
                                    newFormat,
                                    record.getProtocolVersion(),
                                    null,
                                    commandOptions,
                                    record.getSerialNumber(),
                                    nullFirst));

                } catch (Exception ex) {
                    if(errorHandler != null) {
                        errorHandler.onError(ex);
                    }
                    Log2.error(TAG, "Couldn't create command NDEF message.", ex);
                    throw new CommandException(null, null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
                }
            }
            return commands;
        } catch (Throwable t) {
            // The throwable is rethrown unchanged, so callers see the original CommandException
            // type and not a wrapper.
            throw sneakyThrow(t);
        }
    }

    @Override
    public TaggedItem loadArtifacts(int protocolVersion, BaseMessage options) throws ProtocolException {
        // Builds the same plain Command item as createCommandSteps, with no artifacts, AuthRef or
        // encryption.
        byte[] commandRecord = Serialization.serialize(new EntityCodec(protocolVersion), options);
        return new TaggedItem(MessageType.Command, commandRecord);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable keeps its own type. The declared
        // return type lets callers write throw sneakyThrow(t), although this method never returns.
        throw (T) thrown;
    }
}
