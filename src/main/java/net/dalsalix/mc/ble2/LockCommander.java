/*
 * Drives a lock over an NFC message exchange. It builds protocol messages for lock, unlock, mode,
 * time, admin-setting and status requests, sends them, and turns the lock's response frames into
 * result objects. Most commands pass through sendCommandWithList, which times them and reports
 * analytics, and then runCommand, which rejects unsupported protocol versions, may resync a
 * drifting lock clock and hands the request to the artifact sync service with an executor built
 * here. That executor serializes handler runs behind a lock, splits each handler's byte arrays
 * into size-limited groups, flags a retry on response code 9 and maps response codes to user
 * results. Firmware upload checks the package against the lock's public state, announces it,
 * streams chunks and can finalize it. The sync, bind and unbind requests instead go to server
 * URLs.
 */
package net.dalsalix.mc.ble2;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Lock2;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.PacketReader;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.m.message.BaseMessage;
import net.dalsalix.mc.m.message.CustomCommands;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.PayloadMessage;
import net.dalsalix.mc.m.message.RecordsEnvelope;
import net.dalsalix.mc.m.message.SignedPayload;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.TaggedMessage;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.m.message.TimestampedMessage;
import net.dalsalix.mc.m.message.TypeFourEntity;
import net.dalsalix.mc.m.message.TypeFourteenEntity;
import net.dalsalix.mc.m.message.TypeOneEntity;
import net.dalsalix.mc.m.message.TypeSixEntity;
import net.dalsalix.mc.m.message.TypeSixtyFiveEntity;
import net.dalsalix.mc.m.message.TypeThirteenEntity;
import net.dalsalix.mc.m.message.TypeThreeEntity;
import net.dalsalix.mc.m.message.TypeTwoEntity;
import net.dalsalix.mc.m.message.TypedPayload;
import net.dalsalix.mc.m.session.SessionState;
import net.dalsalix.mc.tracing.NfcExchangeFactory;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.KeyValuePair;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Supplier;

/**
 * Holds only collaborators set once in the constructor. Per-call state lives in Holders and lists
 * created inside each call, so one instance can serve many sessions.
 */
public class LockCommander implements LockCommandService {
    private final static String TAG = LockCommander.class.getName();

    /**
     * Only its isSupported flag is read, and only to enrich analytics events.
     */
    private final SecurityInfo securityInfo;
    /**
     * Optional: every use is guarded by a null check, so passing null just disables events and
     * error reports.
     */
    private final AnalyticsListener analyticsListener;
    /**
     * Source of the server time attached to the public-state results built by extractPublicState.
     */
    private final ClockOffset clockOffset;
    /**
     * Builds the synchronize, unbind and bind URLs that the server-backed requests are sent to.
     */
    private final ApiUrls apiUrls;
    private final SettingsStore settings;
    /**
     * Queried by the lock's physical id only to add a lock type to analytics events.
     */
    private final CryptArtifactsRepository cryptArtifactsRepository;
    /**
     * Converts requests into protocol items, supplies push handlers and runs the command flow
     * through the executor made by createCommandExecutor.
     */
    private final ArtifactSyncService artifactSyncService;
    /**
     * Receives the pass-through records collected during a command, keyed by the Base64 lock id,
     * once the command finishes.
     */
    private final PassThroughSender passThroughSender;
    /**
     * Performs the server round trips over the session's channel for the sync, bind and unbind
     * requests.
     */
    private final NfcExchangeFactory nfcExchangeFactory;

    /**
     * Stores the collaborators as given with no null checks; only analyticsListener is later
     * treated as optional.
     */
    public LockCommander(SecurityInfo securityInfo, AnalyticsListener analyticsListener, SettingsStore settings, ArtifactSyncService artifactSyncService, PassThroughSender passThroughSender, ApiUrls apiUrls, ClockOffset clock, NfcExchangeFactory nfcExchangeFactory, CryptArtifactsRepository cryptArtifactsRepository) {
        this.securityInfo = securityInfo;
        this.analyticsListener = analyticsListener;
        this.settings = settings;
        this.artifactSyncService = artifactSyncService;
        this.passThroughSender = passThroughSender;
        this.apiUrls = apiUrls;
        this.clockOffset = clock;
        this.nfcExchangeFactory = nfcExchangeFactory;
        this.cryptArtifactsRepository = cryptArtifactsRepository;
    }

    /**
     * Returns lock time minus best server time in milliseconds, or null when the session, its
     * record, the lock time, its date or the server time is missing. A positive value means the
     * lock runs ahead: a lock time of 1,000,090,000 against a server time of 1,000,000,000 yields
     * 90,000.
     */
    private Long calculateClockOffset(SessionState envelope) {
        if (envelope != null) {
            if (envelope.getRecord() != null) {
                if (envelope.getRecord().getLockTime() != null) {
                    Date lockTime = envelope.getRecord().getLockTime().toDate();
                    ServerClockTime serverTime = envelope.getServerTime();

                    if (lockTime != null && serverTime != null) {
                        return lockTime.getTime() - serverTime.getBestTime().getTime();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Asks the server, through the bind URL built from syncName and isAdmin, to act over the
     * session channel. Any reply text is reduced to Ok or Generic by toSyncResultLoose, while a
     * failed request rethrows from response.get() and fails the promise.
     */
    @Override
    public Promise<SyncLockCommandResult> syncLockById(String syncName,
                                                   MessageExchange nfcSession,
                                                   boolean isAdmin,
                                                   Integer timeoutMs,
                                                   Callback<Float, RuntimeException> statusListener,
                                                   CancellationToken cancellationToken) {
        return Async.invokeDirect(() -> {
            return sendNamedCommandWithFlag(nfcSession, syncName, isAdmin, timeoutMs, statusListener, cancellationToken);
        }).handle(response -> {
            return toSyncResultLoose(response);
        });
    }


    /**
     * Resolves with null only once the tag stops answering. Each round connects, reads one message
     * and closes the tag, then pauses 250 ms before the next round.
     */
    @Override
    public Promise<Void> sendPayload(NdefTagOperations tag,
                                           CancellationToken cancellationToken) {
        return Async.fromCallable(new Supplier() {
            // Polls the tag until it can no longer be reached.
            public Void pollUntilRemoved() {
                try {
                    while (true) {
                        // Checked before each connect, so cancellation takes effect within one
                        // pause plus one read.
                        if (cancellationToken != null) {
                            cancellationToken.throwIfCancelled();
                        }

                        tag.connect();

                        // The close runs in finally so the tag is released even when the read
                        // throws; that IOException then reaches the outer catch and ends polling.
                        try {
                            tag.readMessage();
                        } finally {
                            tag.close();
                        }

                        try {
                            // An interrupt is not treated like tag removal: it is wrapped in a
                            // RuntimeException and fails the promise instead of resolving it.
                            Thread.sleep(250L);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } catch (IOException e) {
                    // Any IOException from connect, read or close is taken as the tag having left
                    // the field.
                    return null;
                }
            }

            @Override
            public Object invoke() {
                return pollUntilRemoved();
            }
        });
    }


    /**
     * The session state given to the factory is ignored. The timestamp comes from the phone clock
     * when runCommand builds the request, which happens before any clock resync and before the
     * exchange.
     */
    @Override
    public Promise<CommandResult> setTime(MessageExchange nfcSession,
                                          long offset,
                                          CancellationToken cancellationToken) {
        return sendCommandWithList(nfcSession, (SessionState envelope) -> {
            return timeCommand(offset, envelope);
        }, "st", artifactSyncService.getPushHandlers(), cancellationToken);
    }


    /**
     * Builds a timestamp message holding the phone's current time shifted by offset milliseconds;
     * an offset of 5000 sets the lock 5 seconds ahead of the phone's clock.
     */
    private static BaseMessage timeCommand(long offset, SessionState envelope) {
        return new TimestampedMessage(null, new Timestamp(Timestamp.fromDate(new Date()).getMillis() + offset));
    }


    /**
     * Uses the synchronize URL with a null type, whereas the clock resync in runCommand passes the
     * type time.
     */
    @Override
    public Promise<SyncLockCommandResult> syncLock(MessageExchange nfcSession,
                                                   Integer timeoutMs,
                                                   Callback<Float, RuntimeException> statusListener,
                                                   CancellationToken cancellationToken) {
        return sendTimedCommand(nfcSession, timeoutMs, null, statusListener, cancellationToken);
    }


    /**
     * A null reply, or one equal to ok in any letter case such as OK, maps to ValidityError.Ok;
     * any other text, such as denied, maps to Generic. A failed request is not mapped:
     * response.get() throws and the handled promise fails.
     */
    private static SyncLockCommandResult toSyncResult(Result response) throws AsyncException {
        String temp = (String) response.get();
        ValidityError error = temp == null || temp.toLowerCase().equals("ok")
                ? ValidityError.Ok : ValidityError.Generic;

        return new SyncLockCommandResult(error);
    }


    /**
     * Sends a TypeOneEntity as a raw command, without runCommand's version checks, analytics or
     * push handlers. Resolves with null when the lock's first frame carries no ExtendedRecord.
     */
    @Override
    public Promise<PublicStateInfo> getPublicState(MessageExchange nfcSession,
                                                   CancellationToken cancellationToken) {
        return sendRawCommand(nfcSession, new TypeOneEntity(null), cancellationToken).then(this::extractPublicState);
    }


    /**
     * The server time is read when the response arrives, so the resulting PublicStateInfo pairs
     * the lock's record with the server time known at that moment.
     */
    private PublicStateInfo extractPublicState(Frame response) {
        ServerClockTime serverTime = clockOffset.getServerTime();

        if (response != null && response.getPayload() instanceof ExtendedRecord) {
            return new PublicStateInfo((ExtendedRecord) response.getPayload(), serverTime);
        }

        return null;
    }


    /**
     * Checks run in order: a missing session yields UnknownTagType, a protocol version below 6
     * yields LockVersionTooOld and one above 63 yields LockVersionTooYoung, so only versions 6
     * through 63 proceed. These early results are returned as completed promises, not failures.
     * After that, the optional clock resync runs and then the artifact sync service executes the
     * request. A CommandException becomes a CommandResult carrying its code, and any other error
     * fails the promise.
     */
    private Promise<CommandResult> runCommand(MessageExchange nfcSession,
                                              Function<SessionState, BaseMessage, RuntimeException> requestDetailsFactory,
                                              List<ArtifactSyncService.PushHandler> services,
                                              CancellationToken cancellationToken) {
        Log2.info(TAG, "Starting command execution.");

        // Reported as not admin with no times or record, since there is no session to read them
        // from.
        if (nfcSession == null) {
            return Async.completedWith(new CommandResult(false,
                    null,
                    null,
                    CommandResult.CommandResultCode.UnknownTagType,
                    null,
                    null,
                    null));
        }

        SessionState initialEnvelope = nfcSession.getSession();
        // Mode 1 marks admin mode. The flag goes into every result and suppresses the clock resync
        // below.
        boolean admin = (initialEnvelope.getRecord().getMode() == 1);
        Promise<Void> clockAdjustedPromise;

        if (initialEnvelope.getRecord().getProtocolVersion() < 6) {
            return Async.completedWith(new CommandResult(admin,
                    initialEnvelope.getRecord().getLockTime().toDate(),
                    initialEnvelope.getServerTime(),
                    CommandResult.CommandResultCode.LockVersionTooOld,
                    null,
                    null,
                    initialEnvelope.getRecord()));
        }

        if (initialEnvelope.getRecord().getProtocolVersion() > 63) {
            return Async.completedWith(new CommandResult(admin,
                    initialEnvelope.getRecord().getLockTime().toDate(),
                    initialEnvelope.getServerTime(),
                    CommandResult.CommandResultCode.LockVersionTooYoung,
                    null,
                    null,
                    initialEnvelope.getRecord()));
        }

        // The absolute value is taken because only the size of the clock deviation matters for the
        // resync decision.
        // A missing offset counts as no deviation, so no resync is attempted.
        Long measuredOffset = this.calculateClockOffset(initialEnvelope);
        long clockOffsetMs = measuredOffset == null ? 0L : Math.abs(measuredOffset);

        // Resynchronize the lock with the server when its clock deviates too much.
        if (!admin && clockOffsetMs > 60 * 1000 && initialEnvelope.getRecord().getProtocolVersion() >= 16) {
            // Resync also needs protocol version 16 or higher. Drift up to 10 minutes gets a 2
            // second timeout and larger drift 30 seconds: a 90,000 ms offset passes the 60,000 ms
            // threshold and uses 2000 ms, while 900,000 ms uses 30000 ms.
            int timeout = clockOffsetMs <= 10 * 60 * 1000 ? 2 * 1000 : 30 * 1000;

            // Progress is discarded. Whether or not the sync succeeds, the public state is fetched
            // again; failures of either step are only logged, so the command still proceeds.
            clockAdjustedPromise = sendTimedCommand(nfcSession, timeout, "time", progress -> { }, cancellationToken).handleCompose((Result<? extends SyncLockCommandResult> response) -> {
                try {
                    response.get();
                } catch (Exception e) {
                    Log2.warn(TAG, "Couldn't sync lock with server.", e);
                }

                // toVoid drops the PublicStateInfo; only the exchange with the lock matters here.
                return getPublicState(nfcSession, cancellationToken).toVoid();
            }).handle((Result<? extends Void> response) -> {
                try {
                    response.get();
                } catch (Exception e) {
                    Log2.warn(TAG, "Couldn't sync lock with server.", e);
                }

                // Returning null turns a resync failure into a successful Void, so the command
                // below still runs.
                return null;
            });
        } else {
            clockAdjustedPromise = Async.completedWith(null);
        }

        // Built synchronously from the entry session before the resync, so the factory sees the
        // session as it was on entry.
        BaseMessage request = requestDetailsFactory.invoke(initialEnvelope);

        return clockAdjustedPromise.thenCompose(v -> {
            // Collects the pass-through records reported by the executor across all handler runs
            // of this command.
            List<TypedPayload> nfcResponses = new ArrayList<>();

            ArtifactSyncService.CommandExecutor commandExecutor =
                    createCommandExecutor(nfcSession, new PassThroughListener() {
                        @Override
                        public void onPassThroughRecords(List<TypedPayload> responses) {
                            if (responses != null) {
                                nfcResponses.addAll(responses);
                            }
                        }
                    });

            // The executor wraps this session with its own lock, and nfcResponses is filled
            // through the listener while handlers run.
            return artifactSyncService.executeCommand(
                    commandExecutor,
                    initialEnvelope,
                    request,
                    services,
                    cancellationToken
            ).finallyDo(() -> {
                // NO_WRAP keeps the encoded id on one line. Records are sent in finallyDo, so they
                // are forwarded whether the command succeeded or failed, possibly as an empty
                // list.
                String encodedLockId = Base64.encodeToString(initialEnvelope.getRecord().getLockId(), Base64.NO_WRAP);

                passThroughSender.sendPassThroughRecords(encodedLockId, nfcResponses);
            });
        }).recover((Exception exception) -> {
            try {
                // Async failures wrap the real error, so the root cause is inspected instead of
                // the wrapper.
                Exception cause = exception instanceof AsyncException
                        ? ((AsyncException) exception).rootCause() : exception;

                if (!(cause instanceof CommandException)) {
                    // Non-command errors propagate unchanged; the try exists so rethrow can pass
                    // checked exceptions out of a lambda that cannot declare them.
                    throw exception;
                }

                Log2.info(TAG, "Couldn't execute command.", exception);
                CommandResult.CommandResultCode errorCode = ((CommandException) cause).getCommandResultCode();

                // The failure is reported as a normal result carrying the exception's code plus
                // the lock time, server time and record from the entry session.
                return new CommandResult(admin,
                        initialEnvelope.getRecord().getLockTime().toDate(),
                        initialEnvelope.getServerTime(),
                        errorCode,
                        null,
                        null,
                        initialEnvelope.getRecord());
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }


    /**
     * When acceptedClocks is given, only the push handlers for those artifacts are used; otherwise
     * all of the service's handlers are. The mode and operation are converted to their protocol
     * values and sent in a TypeSixEntity.
     */
    @Override
    public Promise<CommandResult> setLockMode(MessageExchange nfcSession,
                                                  CryptArtifacts acceptedClocks,
                                                  TkLockMode mode,
                                                  AdminModeOperationType operation,
                                                  CancellationToken cancellationToken) {
        List<ArtifactSyncService.PushHandler> services = acceptedClocks == null
                ? artifactSyncService.getPushHandlers()
                : artifactSyncService.getPushHandlersFor(acceptedClocks);

        return sendCommandWithList(nfcSession, new TypeSixEntity(null, operation.getTlcpOperationType(), mode.getTlcpLockMode()), "cam", services, cancellationToken);
    }


    /**
     * Sends an empty TypeSixtyFiveEntity through the full command path, so the result reflects the
     * version checks, clock resync and handler response codes.
     */
    @Override
    public Promise<CommandResult> ping(MessageExchange nfcSession,
                                       CancellationToken cancellationToken) {
        Function<SessionState, BaseMessage, RuntimeException> producer = (SessionState envelope) -> {
            return new TypeSixtyFiveEntity(null, null);
        };
        return sendCommandWithList(nfcSession, producer, "tl", artifactSyncService.getPushHandlers(), cancellationToken);
    }


    /**
     * Wraps a fixed request in a factory that ignores the session state, for requests that do not
     * depend on it.
     */
    private Promise<CommandResult> sendCommandWithList(MessageExchange nfcSession, BaseMessage request, String commandType, List<ArtifactSyncService.PushHandler> services, CancellationToken cancellationToken) {
        return sendCommandWithList(nfcSession, (SessionState envelope) -> {
            return request;
        }, commandType, services, cancellationToken);
    }


    /**
     * Times the whole runCommand chain and sends two analytics events per call: a plain one and
     * one carrying the duration in milliseconds. On failure both events carry a null result and
     * the original throwable is rethrown; on success they carry the CommandResult.
     */
    private Promise<CommandResult> sendCommandWithList(MessageExchange nfcSession, Function<SessionState, BaseMessage, RuntimeException> ds, String commandType, List<ArtifactSyncService.PushHandler> services, CancellationToken cancellationToken) {
        long commandStart = System.currentTimeMillis();

        return this.runCommand(nfcSession, ds, services, cancellationToken).handle((Result<? extends CommandResult> cr) -> {
            // Read when the command completes, so the record reflects the session after any
            // resync; it is null when there is no session.
            ExtendedRecord publicStateInfo = nfcSession == null || nfcSession.getSession() == null
                    ? null : nfcSession.getSession().getRecord();
            long duration = System.currentTimeMillis() - commandStart;
            CommandResult result;

            try {
                result = cr.get();
            } catch (Throwable throwable) {
                if (analyticsListener != null) {
                    LockType lockType = publicStateInfo == null
                            ? null
                            : cryptArtifactsRepository.findLockTypeByPhysicalId(publicStateInfo.getLockId());

                    analyticsListener.onEvent(LockStateMapper.createAnalyticsEvent(nfcSession, null, commandType, publicStateInfo, lockType, securityInfo.isSupported()));
                    analyticsListener.onEventRecorded(LockStateMapper.createAnalyticsEventWithValue(nfcSession, null, commandType, publicStateInfo, lockType, securityInfo.isSupported(), duration));
                }

                throw rethrow(throwable);
            }

            if (analyticsListener != null) {
                LockType lockType = publicStateInfo == null
                        ? null : cryptArtifactsRepository.findLockTypeByPhysicalId(publicStateInfo.getLockId());

                analyticsListener.onEvent(LockStateMapper.createAnalyticsEvent(nfcSession, result, commandType, publicStateInfo, lockType, securityInfo.isSupported()));
                analyticsListener.onEventRecorded(LockStateMapper.createAnalyticsEventWithValue(nfcSession, result, commandType, publicStateInfo, lockType, securityInfo.isSupported(), duration));
            }

            return result;
        });
    }


    /**
     * This public variant always sends the finalizing command after the last chunk.
     */
    @Override
    public Promise<Void> uploadFirmware(MessageExchange nfcSession,
                                        FirmwarePackage firmware,
                                        int startChunk,
                                        Callback<LockCommandProgress, RuntimeException> statusListener,
                                        CancellationToken cancellationToken) {
        return uploadFirmware(nfcSession, firmware, startChunk, true, statusListener, cancellationToken);
    }


    /**
     * Sends the request built from the unbind URL with a null argument and maps the reply through
     * toSyncResultChecked, where null or ok means success.
     */
    @Override
    public Promise<SyncLockCommandResult> forceSync(MessageExchange nfcSession,
                                                    Integer timeoutMs,
                                                    Callback<Float, RuntimeException> statusListener,
                                                    CancellationToken cancellationToken) {
        return Async.invokeDirect(() -> sendSyncCommand(nfcSession, timeoutMs, statusListener, cancellationToken)).handle(response -> {
            return toSyncResultChecked(response);
        });
    }


    /**
     * Runs a fixed channel sequence of connect, write, read and close. Any failure is turned into
     * null by ignoreError, so the returned promise resolves either way.
     */
    @Override
    public Promise<Void> resetLock(MessageExchange nfcSession,
                                   CancellationToken cancellationToken) {
        NfcChannel channel = nfcSession.getChannel();

        return Async.fromCallableDefault(() -> {
            return runSteps(channel, cancellationToken);
        }).recover((Exception e) -> {
            return LockCommander.ignoreError(e);
        });
    }


    /**
     * Each step starts after the previous one resolves, with the close run last; the chain then
     * takes LoopControl.Continue as its value.
     */
    private static Promise<LoopControl> runSteps(NfcChannel channel, CancellationToken cancellationToken) {
        return Async.invokeDirect(() -> {
            return runStepAsync(channel, cancellationToken);
        }).thenCompose((Void v) -> {
            return runStepWithBytes(channel, cancellationToken, v);
        }).thenCompose((Void v) -> {
            return runStepWithOperation(channel, cancellationToken, v);
        }).thenRun((Supplier<Promise<Void>, Exception>) () -> {
            return runStep(channel);
        }).fromValue(LoopControl.Continue);
    }


    private static Promise<Void> runStepAsync(NfcChannel channel, CancellationToken cancellationToken) {
        return channel.connect(cancellationToken);
    }


    /**
     * The read result is not examined; only its completion matters to the sequence.
     */
    private static Promise runStepWithOperation(NfcChannel channel, CancellationToken cancellationToken, Void v) {
        return channel.read(cancellationToken);
    }


    /**
     * Writes a single byte, which is zero because new Java arrays are zero-filled.
     */
    private static Promise<Void> runStepWithBytes(NfcChannel channel, CancellationToken cancellationToken, Void v) {
        return channel.write(new byte[1], cancellationToken);
    }


    private static Promise<Void> runStep(NfcChannel channel) {
        return channel.close();
    }


    /**
     * Sends a TypeTwoEntity through the full command path under its own analytics label.
     */
    @Override
    public Promise<CommandResult> unlock(MessageExchange nfcSession,
                                         CancellationToken cancellationToken) {
        Function<SessionState, BaseMessage, RuntimeException> producer = (SessionState response) -> {
            return new TypeTwoEntity(null);
        };
        return sendCommandWithList(nfcSession, producer, "dam", artifactSyncService.getPushHandlers(), cancellationToken);
    }


    /**
     * Sends a TypeThreeEntity through the full command path under its own analytics label.
     */
    @Override
    public Promise<CommandResult> lock(MessageExchange nfcSession,
                                       CancellationToken cancellationToken) {
        Function<SessionState, BaseMessage, RuntimeException> producer = (SessionState response) -> {
            return new TypeThreeEntity(null);
        };
        return sendCommandWithList(nfcSession, producer, "ub", artifactSyncService.getPushHandlers(), cancellationToken);
    }


    /**
     * isNewProtocol only chooses between TypeFourteenEntity and TypeThirteenEntity; both get the
     * same tlcid, operation and parameter bytes.
     */
    @Override
    public Promise<CommandResult> updateAdminSettings(MessageExchange nfcSession,
                                                      boolean isNewProtocol,
                                                      int tlcid,
                                                      int operation,
                                                      byte[] parameter,
                                                      CancellationToken cancellationToken) {
        Function<SessionState, BaseMessage, RuntimeException> producer = (SessionState response) -> {

            return isNewProtocol ? new TypeFourteenEntity(null, tlcid, operation, parameter) :
                    new TypeThirteenEntity(null, tlcid, operation, parameter);
        };
        return sendCommandWithList(nfcSession, producer, "ccmd", artifactSyncService.getPushHandlers(), cancellationToken);
    }


    /**
     * Raw TypeFourEntity request. Resolves with null when the first response frame's payload is
     * not a CustomCommandsResult.
     */
    @Override
    public Promise<CustomCommands.CustomCommandsResult> getLockStatus(MessageExchange nfcSession,
                                                                      CancellationToken cancellationToken) {
        return sendRawCommand(nfcSession, new TypeFourEntity(null), cancellationToken).then(LockCommander::extractCustomResult);
    }


    /**
     * Converts the request for the lock's protocol version first, and a conversion error is
     * returned as a failed promise rather than thrown. The session is then connected, the single
     * item sent and the session disconnected with errors ignored, before the first Frame is picked
     * from the responses. No version range check, clock resync or response-code check happens
     * here.
     */
    public Promise<Frame> sendRawCommand(MessageExchange nfcSession,
                                         BaseMessage request,
                                         CancellationToken cancellationToken) {
        TaggedItem clearMessage;

        try {
            clearMessage = artifactSyncService.loadArtifacts(nfcSession.getSession().getRecord().getProtocolVersion(), request);
        } catch (Exception exc) {
            return Async.failed(exc);
        }

        // An effectively final copy so the lambdas below can capture it.
        final TaggedItem requestItem = clearMessage;

        return Async.invokeDirect(() -> {
            return openSession(nfcSession, cancellationToken);
        }).thenCompose((Void v) -> {
            return sendArtifactStep(nfcSession, requestItem, cancellationToken, v);
        }).thenRun((Supplier<Promise<Void>, Exception>) () -> {
            return closeNfc(nfcSession);
        }).then((List<Packet> items) -> {
            return LockCommander.findFirstResponse(items);
        });
    }


    /**
     * Returns null for a null list or one with no frames. A list holding a non-frame packet
     * followed by two frames yields the first of those frames.
     */
    private static Frame findFirstResponse(List<Packet> items) {
        if (items == null) {
            return null;
        }

        for (Packet item : items) {
            if (!(item instanceof Frame)) {
                continue;
            }

            return (Frame) item;
        }

        return null;
    }


    private static CustomCommands.CustomCommandsResult extractCustomResult(Frame response) {
        return response != null && response.getPayload() instanceof CustomCommands.CustomCommandsResult
                ? (CustomCommands.CustomCommandsResult) response.getPayload() : null;
    }


    /**
     * The start offset is chunk size times startChunk, so earlier chunks are skipped: with
     * 256-byte chunks and startChunk 2, the first chunk sent begins at byte 512. The offset Holder
     * is shared with uploadNextChunk, which advances it.
     */
    private Promise<Void> uploadFirmware(MessageExchange nfcSession,
                                         FirmwarePackage firmware,
                                         int startChunk,
                                         boolean finalize,
                                         Callback<LockCommandProgress, RuntimeException> statusListener,
                                         CancellationToken cancellationToken) {
        FirmwarePackage.FirmwareInfo firmwareInfo = firmware.getInfo();
        FirmwarePackage.FirmwareContent firmwareContent = firmware.getContent();
        Holder<Integer> currentOffset = new Holder<>(firmwareContent.getChunkSize() * startChunk);

        // The public state is read first, so the package is checked against the lock before
        // anything is written.
        return Async.completed().thenCompose((Void v) -> {
            return getPublicStateStep(nfcSession, cancellationToken, v);
        }).then((PublicStateInfo publicState) -> {
            return validatePublicState(firmwareInfo, publicState);
        }).thenCompose((ExtendedRecord publicState) -> {
            return uploadFirmwareContent(nfcSession, firmwareContent, cancellationToken, currentOffset, statusListener, finalize, publicState);
        });
    }


    /**
     * The order matters: the start command announcing the file descriptor, then all chunks, then
     * the final progress report and the optional finalize command.
     */
    private Promise<Void> uploadFirmwareContent(MessageExchange nfcSession,
                                                FirmwarePackage.FirmwareContent firmwareContent,
                                                CancellationToken cancellationToken,
                                                Holder<Integer> currentOffset,
                                                Callback<LockCommandProgress, RuntimeException> statusListener,
                                                boolean finalize,
                                                ExtendedRecord publicState) {
        return Async.invokeDirect(() -> {
            return sendFirmwareStart(nfcSession, publicState, firmwareContent, cancellationToken);
        }).thenCompose((Void v) -> {
            return uploadFirmwareStep(nfcSession, cancellationToken, currentOffset, firmwareContent, statusListener, v);
        }).thenCompose((Void v) -> {
            return reportFirmwareProgress(statusListener, firmwareContent, finalize, nfcSession, publicState, cancellationToken, v);
        });
    }


    /**
     * Rejects the package unless both manufacturer ids are present and equal as ints, both
     * firmware types are present and equal, and the lock reports a firmware version. The lock's
     * version must also be at least the package's compatible-from version: a lock at 10 against a
     * package compatible from 12 fails with a message naming both.
     */
    private static ExtendedRecord validatePublicState(FirmwarePackage.FirmwareInfo firmwareInfo,
                                                      PublicStateInfo publicState) {

        ExtendedRecord publicStateRecord = publicState.getPublicState();

        if ((firmwareInfo.getManufacturerId() == null || publicStateRecord.getManufacturerId() == null
                || firmwareInfo.getManufacturerId().intValue() != publicStateRecord.getManufacturerId().intValue())
                || (firmwareInfo.getFwType() == null
                || !firmwareInfo.getFwType().equals(publicStateRecord.getFwType()))
                || publicStateRecord.getFwVersion() == null) {
            throw new RuntimeException("Invalid firmware package");
        }

        if (publicStateRecord.getFwVersion() < firmwareInfo.getCompatibleFromVersion()) {
            throw new RuntimeException("Lock FW version (" + publicStateRecord.getFwVersion() + ") too old to upgrade to this version. Package is only compatible with FW-versions >= " +
                    firmwareInfo.getCompatibleFromVersion() + ".");
        }

        return publicStateRecord;
    }


    /**
     * Connects, streams chunks until the offset passes the end of the data, then disconnects with
     * errors ignored.
     */
    private Promise<Void> uploadFirmwareStep(MessageExchange nfcSession,
                                             CancellationToken cancellationToken,
                                             Holder<Integer> currentOffset,
                                             FirmwarePackage.FirmwareContent firmwareContent,
                                             Callback<LockCommandProgress, RuntimeException> statusListener,
                                             Void v) {
        return Async.completedWith(false).thenCompose((Boolean b) -> {
            return runOperationStep(nfcSession, cancellationToken, v);
        }).thenCompose((Void started) -> {
            return uploadChunks(currentOffset, firmwareContent, nfcSession, cancellationToken, statusListener, started);
        }).thenRun((Supplier<Promise<Void>, Exception>) () -> {
            return closeSession(nfcSession);
        });
    }


    /**
     * Continue when a response carried code 9 and asked for a retry, Break otherwise.
     */
    private static LoopControl continueIfRunning(Holder<Boolean> running, Void v) {
        return running.value ? LoopControl.Continue : LoopControl.Break;
    }


    /**
     * Sends the chunk at the shared offset and advances the offset by one chunk size, returning
     * Break once the offset reaches the data length. With 1000 bytes, 256-byte chunks and offset
     * 768, the chunk is bytes 768 to 999 and progress reports 1.0; the offset then becomes 1024
     * and the next call breaks.
     */
    private Promise uploadNextChunk(Holder<Integer> currentOffset,
                                    FirmwarePackage.FirmwareContent firmwareContent,
                                    MessageExchange nfcSession,
                                    CancellationToken cancellationToken,
                                    Callback<LockCommandProgress, RuntimeException> statusListener) {
        if (currentOffset.value >= firmwareContent.getFirmwareData().length) {
            return Async.completedWith(LoopControl.Break);
        }

        byte[] nextChunkData;
        TaggedItem requestItem;

        try {
            // The end is clamped to the data length, so the last chunk may be shorter than the
            // chunk size.
            nextChunkData = Arrays.copyOfRange(
                    firmwareContent.getFirmwareData(),
                    currentOffset.value,
                    Math.min(currentOffset.value + firmwareContent.getChunkSize(), firmwareContent.getFirmwareData().length));

            // Only ProtocolException is caught here, and it becomes a failed promise.
            requestItem = artifactSyncService.loadArtifacts(nfcSession.getSession().getRecord().getProtocolVersion(), new PayloadMessage(null, nextChunkData));
        } catch (ProtocolException pe) {
            return Async.failed(pe);
        }

        final byte[] chunkData = nextChunkData;
        final TaggedItem chunkRequest = requestItem;

        return Async.invokeDirect(() -> {
            return sendArtifact(nfcSession, chunkRequest, cancellationToken);
        }).then((List<Packet> responseItems) -> {
            // Any frame with a code other than 1 fails the upload before progress is reported or
            // the offset moves.
            checkResponseCodes(responseItems);

            if (statusListener != null) {
                // Captured before the offset advances, so the listener sees the values for this
                // chunk.
                final int fCurrentOffset = currentOffset.value;
                statusListener.invoke(new LockCommandProgress() {
                    @Override
                    public int getRetryCount() {
                        // Index of the chunk just sent: offset 512 with 256-byte chunks reports 2.
                        return fCurrentOffset / firmwareContent.getChunkSize();
                    }

                    @Override
                    public Float getProgress() {
                        // Fraction of the data sent including this chunk: offset 512 plus 256
                        // bytes out of 1000 gives 0.768.
                        return (float) (fCurrentOffset + chunkData.length) / (float) firmwareContent.getFirmwareData().length;
                    }

                    @Override
                    public boolean isFinished() {
                        return false;
                    }
                });
            }

            // Advances by the full chunk size even after a short last chunk, which pushes the
            // offset past the end and triggers Break on the next call.
            currentOffset.value += firmwareContent.getChunkSize();

            return LoopControl.Continue;
        });
    }


    /**
     * One Lock2 per executor, shared by every invocation of the returned lambda, so handler runs
     * started through this executor do not overlap.
     */
    private ArtifactSyncService.CommandExecutor createCommandExecutor(MessageExchange nfcSession, PassThroughListener passThroughListener) {
        Lock2 lock = new Lock2();

        return (SessionState envelope, User user, List<? extends ArtifactSyncService.PackageHandler> handlers, CancellationToken cancellationToken) -> {
            return runWithHandler(lock, nfcSession, passThroughListener, envelope, user, handlers, cancellationToken);
        };
    }


    /**
     * Null handlers complete with null without touching the session. Otherwise the steps acquire
     * the lock, keep its releaser and connect, run every handler, then disconnect ignoring errors
     * and release the lock. After that they translate errors, hand the collected push records to
     * the listener and finally build the user result from the per-handler responses.
     */
    private Promise runWithHandler(Lock2 lock,
                                   MessageExchange nfcSession,
                                   PassThroughListener passThroughListener,
                                   SessionState envelope,
                                   User user,
                                   List<? extends ArtifactSyncService.PackageHandler> handlers,
                                   CancellationToken cancellationToken) {
        if (handlers == null) {
            return Async.completedWith(null);
        }

        List<TypedPayload> nfcResponses = new ArrayList<>();
        // The releaser is kept in a Holder so the finallyDo step can release it even when connect
        // or a handler fails.
        Holder<Lock2.Releaser> resource = new Holder<>();

        return Async.invokeDirect(() -> {
            return runOperation(lock, cancellationToken);
        }).thenCompose((Lock2.Releaser handler) -> {
            return storeReleaser(resource, nfcSession, cancellationToken, handler);
        }).thenCompose((Void v) -> {
            return executeAll(handlers, envelope, nfcSession, user, cancellationToken, nfcResponses, v);
        }).thenRun((Supplier<Promise<Void>, Exception>) () -> {
            return closeHandlerSession(nfcSession);
        }).finallyDo(() -> {
            // Released before error mapping, so a failure does not leave the lock held.
            releaseHandler(resource);
        }).recover((Exception e) -> {
            return handleCommunicationError(user, e);
        }).finallyDo(() -> {
            // Runs after error mapping, so push records gathered before a failure still reach the
            // listener.
            notifyResponses(nfcResponses, passThroughListener);
        }).then((List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>> responses) -> {
            return buildUserResult(handlers, user, envelope, responses);
        });
    }


    private static Promise<Lock2.Releaser> runOperation(Lock2 lock, CancellationToken cancellationToken) {
        return lock.acquire(cancellationToken);
    }


    /**
     * Pairs each handler with its response packets in one shared list, which is the value once
     * every handler has run.
     */
    private Promise<List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>>> executeAll(List<? extends ArtifactSyncService.PackageHandler> handlers, SessionState envelope, MessageExchange nfcSession, User user, CancellationToken cancellationToken, List<TypedPayload> nfcResponses, Void v) {
        List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>> responses = new ArrayList<>();

        return Async.forEachAsync(handlers, (ArtifactSyncService.PackageHandler aHandler) -> {
            return executeHandler(envelope, nfcSession, user, cancellationToken, nfcResponses, responses, aHandler);
        }).fromValue(responses);
    }


    private Promise<LoopControl> executeHandler(SessionState envelope,
                                                MessageExchange nfcSession,
                                                User user,
                                                CancellationToken cancellationToken,
                                                List<TypedPayload> nfcResponses,
                                                List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>> responses,
                                                ArtifactSyncService.PackageHandler packageHandler) {
        // Reused across retries: processNdefResponse clears it at the start of each attempt, so
        // only the last attempt's packets are recorded.
        List<Packet> handlerResponses = new ArrayList<>();

        // Repeats the handler's requests while the lock asks for a retry.
        return Async.fromCallableDefault(() -> {
            return processNdefResponse(packageHandler, envelope, nfcSession, user, handlerResponses, cancellationToken, nfcResponses);
        }).then((Void v) -> {
            return collectResponseList(responses, packageHandler, handlerResponses, v);
        });
    }


    /**
     * A CommandException passes through unchanged. Other errors are first reported to analytics
     * and then replaced: a root IOException becomes LockCommunicationError with
     * NfcCommunicationError for the user, and anything else becomes TechnicalError for both.
     */
    private List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>> handleCommunicationError(User user, Exception e2) {
        try {
            Exception e = e2 instanceof AsyncException ? ((AsyncException) e2).rootCause() : e2;

            if (e instanceof CommandException) {
                throw e2;
            }

            if (analyticsListener != null) {
                analyticsListener.onError(e2);
            }

            if (e instanceof IOException) {
                Log2.error(TAG, "NFC communication IO error.", e2);
                throw new CommandException(user, CommandResult.CommandResultCode.LockCommunicationError, CommandResult.UserCommandResult.UserCommandResultCode.NfcCommunicationError);
            } else {
                Log2.error(TAG, "NFC communication error.", e2);
                throw new CommandException(user, CommandResult.CommandResultCode.TechnicalError, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    /**
     * Nulling the value keeps a second call from releasing twice.
     */
    private static void releaseHandler(Holder<Lock2.Releaser> resource) {
        if (resource.value != null) {
            resource.value.release();
            resource.value = null;
        }
    }


    /**
     * Skips the listener when nothing was collected.
     */
    private static void notifyResponses(List<TypedPayload> nfcResponses, PassThroughListener passThroughListener) {
        if (nfcResponses.size() > 0) {
            passThroughListener.onPassThroughRecords(nfcResponses);
        }
    }


    /**
     * Resets every handler first, whatever the outcome. A null response list means Unauthorized.
     * Handlers are checked in order and the first non-Ok code stops the loop; the response object
     * comes from the last handler that passed, and an empty list keeps the initial TechnicalError.
     */
    private CommandResult.UserCommandResult buildUserResult(List<? extends ArtifactSyncService.PackageHandler> handlers,
                                                            User user,
                                                            SessionState envelope,
                                                            List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>> pwResponses) {
        for (ArtifactSyncService.PackageHandler packageHandler : handlers) {
            packageHandler.reset();
        }

        if (pwResponses == null) {
            return new CommandResult.UserCommandResult(user, CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized, null);
        }

        Object response = null;
        CommandResult.UserCommandResult.UserCommandResultCode resultCode = CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;

        for (KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>> pwResponse : pwResponses) {
            resultCode = resolveUserResultCode(envelope, pwResponse.getValue());

            if (resultCode != CommandResult.UserCommandResult.UserCommandResultCode.Ok) {
                break;
            }

            // Results are handed to a handler only after all of its own frames passed.
            response = pwResponse.getKey().handleResults(pwResponse.getValue());
        }

        Log2.info(TAG, "Command execution completed.");

        return new CommandResult.UserCommandResult(user, resultCode, response);
    }


    /**
     * Only frames are examined, and code 1 counts as success. The first other code decides the
     * result, and null input is a technical error.
     */
    private CommandResult.UserCommandResult.UserCommandResultCode resolveUserResultCode(SessionState envelope,
                                                                                        List<?> results) {
        if (results == null) {
            return CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;
        }

        for (Object result : results) {
            if (!(result instanceof Frame)) {
                continue;
            }

            Frame frame = (Frame) result;

            if (frame.getResponseCode() == 1) {
                continue;
            }

            Log2.info(TAG, "Request unsuccessful due to response code: " + frame.getResponseCode());

            switch (frame.getResponseCode()) {
                case 5:
                case 13:
                    // Codes 5 and 13 are first put down to the lock clock when it is more than 10
                    // minutes off. With code 13, a 15-minute drift gives LockDateTimeInvalid while
                    // a 2-minute drift gives TemporarilyUnauthorized.
                    if (Math.abs(calculateClockOffset(envelope)) > 10 * 60 * 1000) {
                        return CommandResult.UserCommandResult.UserCommandResultCode.LockDateTimeInvalid;
                    }

                    if (frame.getResponseCode() == 13) {
                        return CommandResult.UserCommandResult.UserCommandResultCode.TemporarilyUnauthorized;
                    }

                    return CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime;
                case 12:
                    return CommandResult.UserCommandResult.UserCommandResultCode.LockNotFullyAssembled;
                case 7:
                    return CommandResult.UserCommandResult.UserCommandResultCode.BindingError;
            }

            // Any unlisted failing code, for example 3, is a technical error.
            return CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;
        }

        // Reached both when there are no frames at all and when every frame has code 1.
        return CommandResult.UserCommandResult.UserCommandResultCode.Ok;
    }


    /**
     * Always returns Continue, so recording a handler's packets never stops the handler loop.
     */
    private static LoopControl collectResponseList(List<KeyValuePair<ArtifactSyncService.PackageHandler, List<Packet>>> responses, ArtifactSyncService.PackageHandler packageHandler1, List<Packet> nfcResponses, Void v) {
        responses.add(new KeyValuePair<>(packageHandler1, nfcResponses));
        return LoopControl.Continue;
    }


    /**
     * Code 1 passes; anything else is logged and thrown as ProtocolException(0), passed unchecked
     * through rethrow.
     */
    private static Void checkResponseCode(Frame v) {
        try {
            if (v.getResponseCode() != 1) {
                Log2.error(TAG, "Command execution resulted with response " + v.getResponseCode() + ".");
                throw new ProtocolException(0);
            }

            return null;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    /**
     * The same contract for full-command results: only CommandResultCode.Ok passes.
     */
    private static Void checkResultCode(CommandResult result) {
        try {
            if (result.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {
                Log2.error(TAG, "Command execution resulted with error " + result.getCommandResultCode() + ".");
                throw new ProtocolException(0);
            }

            return null;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    /**
     * Non-frame packets are skipped. The first frame with a code other than 1 throws, with the
     * code in the message.
     */
    private void checkResponseCodes(List<Packet> responseItems) {
        try {
            for (Packet item : responseItems) {
                if (!(item instanceof Frame)) {
                    continue;
                }

                Frame frame = (Frame) item;

                if (frame.getResponseCode() != 1) {
                    throw new ProtocolException(0, "response code: " + frame.getResponseCode());
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    /**
     * Asks the handler for its request byte arrays for this session and groups them so each group
     * fits the session's max message size. Each group is sent and its responses collected; the
     * result is Continue if any response carried code 9, otherwise Break.
     */
    private Promise<LoopControl> processNdefResponse(ArtifactSyncService.PackageHandler packageHandler,
                                                     SessionState envelope,
                                                     MessageExchange nfcSession,
                                                     User user,
                                                     List<Packet> nfcResponses,
                                                     CancellationToken cancellationToken,
                                                     List<TypedPayload> nfcPushResponses) {
        List<List<byte[]>> requestsToExecute;
        // Starts false on each attempt; only collectResponses sets it.
        final Holder<Boolean> running = new Holder<>(false);

        try {
            requestsToExecute = splitIntoChunks(
                    packageHandler.decryptArtifacts(envelope, null),
                    nfcSession.getMaxMessageSize());
        } catch (Exception e) {
            // A failure to build the requests is reported to analytics and replaced by a
            // CommandException with TechnicalError, which handleCommunicationError passes through
            // unchanged.
            if (analyticsListener != null) {
                analyticsListener.onError(e);
            }

            Log2.error(TAG, "Couldn't retreive command NDEF message.", e);
            return Async.failed(new CommandException(user, CommandResult.CommandResultCode.TechnicalError, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError));
        }

        // Drops packets from a previous attempt before sending again.
        nfcResponses.clear();

        return Async.forEachAsync(requestsToExecute, (List<byte[]> request) -> {
            return sendRequestChunk(nfcSession, packageHandler, cancellationToken, nfcResponses, running, nfcPushResponses, request);
        }).then((Void v) -> continueIfRunning(running, v));
    }


    /**
     * Reports completion with progress 1 and a count of data length divided by chunk size, 1000 /
     * 256 = 3 in integer division. It then sends the finalizing signed payload only when finalize
     * is set.
     */
    private Promise<Void> reportFirmwareProgress(Callback<LockCommandProgress, RuntimeException> statusListener, FirmwarePackage.FirmwareContent firmwareContent, boolean finalize, MessageExchange nfcSession, ExtendedRecord publicStateRecord, CancellationToken cancellationToken, Void v) {
        if (statusListener != null) {
            statusListener.invoke(new LockCommandProgress() {
                @Override
                public int getRetryCount() {
                    return firmwareContent.getFirmwareData().length / firmwareContent.getChunkSize();
                }

                @Override
                public Float getProgress() {
                    return 1f;
                }

                @Override
                public boolean isFinished() {
                    return true;
                }
            });
        }

        // Record mode 1 selects the raw path in sendFlaggedCommand.
        return finalize ? sendFlaggedCommand(nfcSession, publicStateRecord.getMode() == 1, new SignedPayload(null, firmwareContent.getFileDescriptor()), "afw", cancellationToken) : Async.completed();
    }


    /**
     * Announces the file descriptor before any chunk is sent, using the same mode test as the
     * finalize step.
     */
    private Promise<Void> sendFirmwareStart(MessageExchange nfcSession, ExtendedRecord publicStateRecord, FirmwarePackage.FirmwareContent firmwareContent, CancellationToken cancellationToken) {
        return sendFlaggedCommand(nfcSession, publicStateRecord.getMode() == 1, new TaggedMessage(null, firmwareContent.getFileDescriptor()), "pupl", cancellationToken);
    }


    // Sends the request directly when isLegacy is set, otherwise as a full command.
    private Promise<Void> sendFlaggedCommand(MessageExchange nfcSession, boolean isLegacy, BaseMessage request, String commandType, CancellationToken cancellationToken) {
        // The raw path needs response code 1 on the first frame, and the full path needs
        // CommandResultCode.Ok. Either mismatch fails the promise with ProtocolException.
        Promise promise;
        Function handler;

        if (isLegacy) {
            promise = Async.completed().thenCompose((Void v) -> {
                return sendRawCommandStep(nfcSession, request, cancellationToken, v);
            });
            handler = (Function<Frame, Void, Exception>) (Frame response) -> checkResponseCode(response);
        } else {
            promise = Async.completed().thenCompose((Void v) -> {
                return sendCommandStep(nfcSession, request, commandType, cancellationToken, v);
            });
            handler = (Function<CommandResult, Void, Exception>) (CommandResult result) -> checkResultCode(result);
        }

        return promise.then(handler);
    }


    /**
     * Calls uploadNextChunk again and again until it returns Break, with the token passed to the
     * loop.
     */
    private Promise<Void> uploadChunks(Holder<Integer> currentOffset, FirmwarePackage.FirmwareContent firmwareContent, MessageExchange nfcSession, CancellationToken cancellationToken, Callback<LockCommandProgress, RuntimeException> statusListener, Void v) {
        return Async.loopUntil(() -> {
            return uploadNextChunk(currentOffset, firmwareContent, nfcSession, cancellationToken, statusListener);
        }, cancellationToken);
    }


    /**
     * Groups greedily, starting a new group when adding the next array would exceed chunkSize and
     * the current group is not empty. Sizes 60, 70, 90 and 300 with a limit of 200 give [60, 70],
     * [90] and [300], so an array larger than the limit still gets its own group. Empty input
     * gives no groups.
     */
    private List<List<byte[]>> splitIntoChunks(List<byte[]> data, int chunkSize) {
        if (data.isEmpty()) {
            return Collections.emptyList();
        }

        int dataSize = 0;
        int offset = 0;
        List<List<byte[]>> returnList = new ArrayList<>();

        returnList.add(new ArrayList<>());

        for (byte[] datum : data) {
            // The non-empty test keeps the first array of a group from being moved into yet
            // another empty group.
            if (dataSize + datum.length > chunkSize && !returnList.get(offset).isEmpty()) {
                offset++;
                returnList.add(new ArrayList<>());
                dataSize = 0;
            }

            returnList.get(offset).add(datum);
            dataSize += datum.length;
        }

        return returnList;
    }


    /**
     * The type picks the synchronize URL variant: syncLock passes null and the clock resync passes
     * time.
     */
    private Promise<SyncLockCommandResult> sendTimedCommand(MessageExchange nfcSession,
                                                            Integer timeout,
                                                            String type,
                                                            Callback<Float, RuntimeException> statusListener,
                                                            CancellationToken cancellationToken) {
        return Async.invokeDirect(() -> {
            return sendSyncLockCommand(nfcSession, type, timeout, statusListener, cancellationToken);
        }).handle(response -> {
            return toSyncResult(response);
        });
    }


    private static Promise<Void> runOperationStep(MessageExchange nfcSession,
                                                  CancellationToken cancellationToken,
                                                  Void v) {
        return nfcSession.connect(cancellationToken);
    }


    private static Promise<Void> openSession(MessageExchange nfcSession,
                                             CancellationToken cancellationToken) {
        return nfcSession.connect(cancellationToken);
    }


    /**
     * The timeout may be null; it is forwarded as is to the exchange factory together with the
     * progress listener.
     */
    private Promise<String> sendSyncLockCommand(MessageExchange nfcSession,
                                                String type,
                                                Integer timeout,
                                                Callback<Float, RuntimeException> statusListener,
                                                CancellationToken cancellationToken) {
        return nfcExchangeFactory.sendNfcRequest(nfcSession.getChannel(), apiUrls.synchronizeUrl(type), timeout, statusListener, cancellationToken);
    }


    private Promise<String> sendSyncCommand(MessageExchange nfcSession,
                                            Integer timeout,
                                            Callback<Float, RuntimeException> statusListener,
                                            CancellationToken cancellationToken) {
        return nfcExchangeFactory.sendNfcRequest(nfcSession.getChannel(), apiUrls.unbindUrl(null), timeout, statusListener, cancellationToken);
    }


    /**
     * bindUrl gets syncName, a null second argument, true and the admin flag.
     */
    private Promise<String> sendNamedCommandWithFlag(MessageExchange nfcSession,
                                                     String syncName,
                                                     boolean isAdmin,
                                                     Integer timeout,
                                                     Callback<Float, RuntimeException> statusListener,
                                                     CancellationToken cancellationToken) {
        return nfcExchangeFactory.sendNfcRequest(
                nfcSession.getChannel(),
                apiUrls.bindUrl(syncName, null, true, isAdmin),
                timeout,
                statusListener,
                cancellationToken);
    }


    /**
     * The same mapping as toSyncResult: null or ok in any letter case is Ok, anything else
     * Generic.
     */
    private static SyncLockCommandResult toSyncResultLoose(Result response) throws AsyncException {
        String temp = (String) response.get();
        ValidityError error = temp == null || temp.toLowerCase().equals("ok")
                ? ValidityError.Ok : ValidityError.Generic;

        return new SyncLockCommandResult(error);
    }


    private static SyncLockCommandResult toSyncResultChecked(Result response) throws AsyncException {
        String temp = (String) response.get();
        ValidityError error = temp == null || temp.toLowerCase().equals("ok")
                ? ValidityError.Ok : ValidityError.Generic;

        return new SyncLockCommandResult(error);
    }


    /**
     * Turns any failure into a null result so resetLock resolves normally.
     */
    private static Void ignoreError(Exception e) {
        return null;
    }


    /**
     * Lets a failed disconnect at the end of a firmware upload resolve normally.
     */
    private static Void ignoreErrorVoid(Exception e) {
        return null;
    }


    private static Void ignoreErrorVoid2(Exception e) {
        return null;
    }


    private static Void ignoreErrorVoid3(Exception e) {
        return null;
    }


    /**
     * Sends the single converted item with a null source, whereas handler requests pass the
     * handler's source.
     */
    private static Promise<List<Packet>> sendArtifactStep(MessageExchange nfcSession,
                                                              TaggedItem requestItem,
                                                              CancellationToken cancellationToken,
                                                              Void v) {
        return nfcSession.sendRecords(Arrays.asList(requestItem), null, cancellationToken);
    }


    /**
     * The full command path with all push handlers, used for firmware commands when the lock is
     * not in mode 1.
     */
    private Promise<CommandResult> sendCommandStep(MessageExchange nfcSession,
                                                   BaseMessage requestPayload,
                                                   String commandType,
                                                   CancellationToken cancellationToken,
                                                   Void v) {
        return sendCommandWithList(nfcSession, requestPayload, commandType, artifactSyncService.getPushHandlers(), cancellationToken);
    }


    private Promise<Frame> sendRawCommandStep(MessageExchange nfcSession,
                                              BaseMessage request,
                                              CancellationToken cancellationToken,
                                              Void v) {
        return sendRawCommand(nfcSession, request, cancellationToken);
    }


    private static Promise<List<Packet>> sendArtifact(MessageExchange nfcSession,
                                                          TaggedItem requestItem,
                                                          CancellationToken cancellationToken) {
        return nfcSession.sendRecords(Arrays.asList(requestItem), null, cancellationToken);
    }


    /**
     * Disconnect errors are swallowed so they cannot replace the outcome of the upload.
     */
    private static Promise closeSession(MessageExchange nfcSession) {
        return nfcSession.disconnect().recover((Exception e) -> {
            return LockCommander.ignoreErrorVoid(e);
        });
    }


    /**
     * Disconnect errors after a raw exchange are swallowed so the first response frame is still
     * delivered.
     */
    private static Promise closeNfc(MessageExchange nfcSession) {
        return nfcSession.disconnect().recover((Exception e) -> {
            return LockCommander.ignoreErrorVoid2(e);
        });
    }


    /**
     * Disconnect errors after the handler runs are swallowed so the handlers' responses decide the
     * result.
     */
    private static Promise closeHandlerSession(MessageExchange nfcSession) {
        return nfcSession.disconnect().recover((Exception e) -> {
            return LockCommander.ignoreErrorVoid3(e);
        });
    }


    private Promise<PublicStateInfo> getPublicStateStep(MessageExchange nfcSession,
                                                        CancellationToken cancellationToken,
                                                        Void sendResult) {
        return getPublicState(nfcSession, cancellationToken);
    }


    /**
     * Stores the releaser before connecting, so it is released even if connect fails.
     */
    private static Promise<Void> storeReleaser(Holder<Lock2.Releaser> resource, MessageExchange nfcSession, CancellationToken cancellationToken, Lock2.Releaser handler) {
        resource.value = handler;
        return nfcSession.connect(cancellationToken);
    }


    /**
     * Serializes one group of byte arrays into an item list, sends its envelopes tagged with the
     * handler's source, then sorts the responses.
     */
    private static Promise<LoopControl> sendRequestChunk(MessageExchange nfcSession, ArtifactSyncService.PackageHandler packageHandler, CancellationToken cancellationToken, List<Packet> nfcResponses, Holder<Boolean> running, List<TypedPayload> nfcPushResponses, List<byte[]> cs) {
        ItemList signedBlock = Serialization.toMessage(cs);

        return Async.invokeDirect(() -> {
            return sendItems(nfcSession, signedBlock, packageHandler, cancellationToken);
        }).then((List<Packet> responses) -> {
            return collectResponses(nfcResponses, running, nfcPushResponses, responses);
        });
    }


    private static Promise<List<Packet>> sendItems(MessageExchange nfcSession, ItemList itemList, ArtifactSyncService.PackageHandler packageHandler, CancellationToken cancellationToken) {
        return nfcSession.sendRecords(itemList.getEnvelopes(), packageHandler.getSource(), cancellationToken);
    }


    /**
     * Adds every response to the handler's list, flags a retry on code 9 and gathers push records.
     * A frame whose RecordsData body is non-empty is decoded as one tagged item, while bare
     * TypedPayload packets are added as they are.
     */
    private static LoopControl collectResponses(List<Packet> nfcResponses, Holder<Boolean> running, List<TypedPayload> nfcPushResponses, List<Packet> responses) throws IOException {
        nfcResponses.addAll(responses);

        if (responses != null) {
            for (Packet response : responses) {
                if (response instanceof Frame) {
                    Frame commandFrame = (Frame) response;

                    if (commandFrame.getResponseCode() == 9) {
                        running.value = true;
                        Log2.info(TAG, "Session nonce expired. retrying.");
                    }

                    if (commandFrame.getPayload() instanceof RecordsEnvelope.RecordsData) {
                        byte[] buffer = ((RecordsEnvelope.RecordsData) commandFrame.getPayload()).getBody();

                        if (buffer != null && buffer.length > 0) {
                            // Only the first item in the body is read.
                            TaggedItem taggedItem = ItemListCodec.readItem(new PacketReader(new ByteArrayInputStream(buffer)));

                            nfcPushResponses.add(new TypedPayload(taggedItem.getType(), taggedItem.getContent()));
                        }
                    }
                }

                if (response instanceof TypedPayload) {
                    nfcPushResponses.add((TypedPayload) response);
                }
            }
        }

        return LoopControl.Continue;
    }


    /**
     * Throws any throwable without declaring it: the cast to T is unchecked and erased, and T is
     * inferred as RuntimeException at call sites. The RuntimeException return type lets callers
     * write throw rethrow(t), so the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
