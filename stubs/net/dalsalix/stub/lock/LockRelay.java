/*
 * Stands in for the backend's side of the lock relays (BackendStandIn.onRelay): the device logic
 * the server runs while the app relays its messages to the lock and the lock's answers back.
 * Each exchange first reads the lock's public state, then sends the server's commands with the
 * server's Certificate item (see LockStandIn):
 * - Direct/LockSync/Synchronize: sets the lock's clock to the server's time.
 * - Direct/LockSync/Unbind: unbinds the lock (empty ProvisioningBaseData); the backend no longer
 *   holds it as any owner's lock.
 * - Owners/{owner}/PhysicalLocks/$/Bind[/{lockId}]: binds the lock to the owner with a new lock
 *   key; a lock bound to another owner fails with LockBound unless force=true. The backend then
 *   holds it as the owner's lock and issues its keys (LockStandIn.issueKeys).
 * Each ends with the result "ok", or fails with LockProtocolError when the lock refuses.
 */
package net.dalsalix.stub.lock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import net.dalsalix.crypto.RandomSource;
import net.dalsalix.mc.m.message.BaseMessage;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.m.message.TimestampedMessage;
import net.dalsalix.mc.m.message.TypeOneEntity;
import net.dalsalix.mc.m.session.MessageParser;
import net.dalsalix.mc.protocol.codec.EntityCodec;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.stub.backend.BackendStandIn;
import net.dalsalix.stub.backend.RelayServer;

public class LockRelay {

    private static final TaggedItem SERVER = new TaggedItem(MessageType.Certificate, "server".getBytes(StandardCharsets.UTF_8));

    public static void install(BackendStandIn backend) {
        backend.onRelay("Direct/LockSync/Synchronize", relay -> {
            readState(relay);
            send(relay, command(new TimestampedMessage(null, Timestamp.fromDate(new Date()))));
            return "ok";
        });
        backend.onRelay("Direct/LockSync/Unbind", relay -> {
            ExtendedRecord state = readState(relay);
            send(relay, new TaggedItem(MessageType.ProvisioningBaseData, new byte[0]));
            relay.backend().unbindLock(Base64.getEncoder().encodeToString(state.getLockId()));
            return "ok";
        });
        RelayServer.RelayHandler bind = relay -> {
            ExtendedRecord state = readState(relay);
            if (Boolean.TRUE.equals(state.isBound()) && !"true".equals(relay.query("force"))) {
                throw new RelayServer.RelayFailure("LockBound", "the lock is bound");
            }
            String owner = relay.path().split("/")[1];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] lockKey = new byte[16];
            RandomSource.getInstance().nextBytes(lockKey);
            data.write(lockKey);
            data.write(owner.getBytes(StandardCharsets.UTF_8));
            send(relay, new TaggedItem(MessageType.ProvisioningBaseData, data.toByteArray()));
            LockStandIn.issueKeys(relay.backend(), state.getLockId(), lockKey);
            relay.backend().bindLock(owner, Base64.getEncoder().encodeToString(state.getLockId()), state.getManufacturerId());
            return "ok";
        };
        backend.onRelay("Owners/*/PhysicalLocks/$/Bind", bind);
        backend.onRelay("Owners/*/PhysicalLocks/$/Bind/*", bind);
    }

    private static TaggedItem command(BaseMessage entity) throws Exception {
        return new TaggedItem(MessageType.Command,
                Serialization.serialize(new EntityCodec(LockStandIn.PROTOCOL_VERSION), entity));
    }

    private static ExtendedRecord readState(RelayServer.Relay relay) throws Exception {
        Object state = send(relay, command(new TypeOneEntity(null))).getPayload();
        if (!(state instanceof ExtendedRecord)) {
            throw new RelayServer.RelayFailure("LockProtocolError", "no public state");
        }
        return (ExtendedRecord) state;
    }

    /** Sends the item with the server's certificate; the lock's first response must be status 1. */
    private static Frame send(RelayServer.Relay relay, TaggedItem item) throws Exception {
        byte[] answer = relay.transceive(LockStandIn.items(Arrays.asList(SERVER, item)), 0.5f);
        for (Packet packet : new MessageParser(null, LockStandIn.PROTOCOL_VERSION).parse(answer)) {
            if (packet instanceof Frame && ((Frame) packet).getResponseCode() == 1) {
                return (Frame) packet;
            }
        }
        throw new RelayServer.RelayFailure("LockProtocolError", "the lock refused");
    }
}
