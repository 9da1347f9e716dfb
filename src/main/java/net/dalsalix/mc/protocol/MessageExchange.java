package net.dalsalix.mc.protocol;

import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.protocol.model.ExtendedRecord;
import net.dalsalix.mc.protocol.model.Frame;
import net.dalsalix.mc.protocol.model.ItemList;
import net.dalsalix.mc.protocol.model.ProtocolMessage;
import net.dalsalix.mc.protocol.model.RawPayload;
import net.dalsalix.mc.protocol.model.RecordsEnvelope;
import net.dalsalix.mc.protocol.model.SessionSettings;
import net.dalsalix.mc.protocol.model.TaggedItem;
import net.dalsalix.mc.protocol.session.Session;
import net.dalsalix.mc.protocol.session.SessionCodec;

/**
 * Writes encoded item lists over the NFC channel, reads one reply, and copies the decoded messages
 * into the current session.
 */
public class MessageExchange {
    private final SessionContext context;
    private Session session;
    private final ClockOffset clock;
    private final SessionSettings settings;

    public MessageExchange(ClockOffset clock, SessionContext context, SessionSettings settings) {
        this.context = context;
        this.clock = clock;
        this.settings = settings;
    }

    /**
     * Decodes with the session's protocol version and copies payloads, records, entry state and
     * server time into the session. A null decode result is returned unchanged. Any matching
     * message touches session, so initialize() must run first.
     */
    private List<ProtocolMessage> decodeAndApply(KeyResolver keyResolver, byte[] data) {
        SessionCodec codec = createSession(keyResolver);
        List<ProtocolMessage> lst = codec.decode(data);
        if (lst != null) {
            for (ProtocolMessage v : lst) {
                if (v instanceof RawPayload) {
                    this.session.setPayload((RawPayload)v);
                }
                if (v instanceof ExtendedRecord) {
                    ExtendedRecord ext = (ExtendedRecord)v;
                    this.session.setRecord(ext);
                    this.session.setHasEntries(ext.getCount() > 0);
                    // Server time is captured each time a record arrives.
                    this.session.setServerTime(this.clock.getServerTime());
                }
                if(v instanceof Frame) {
                    Frame f = (Frame) v;
                    // Frame type 9 clears the stored payload before its content is checked.
                    if(f.getType() == 9)
                    {
                        this.session.setPayload((RawPayload)null);
                    }
                    if(f.getContent() instanceof RecordsEnvelope.RecordsData) {
                        RecordsEnvelope.RecordsData recsData = (RecordsEnvelope.RecordsData) f.getContent();
                        this.session.setRecords(recsData.getRecords());
                    }
                    if (f.getContent() instanceof ExtendedRecord) {
                        ExtendedRecord ext = (ExtendedRecord)f.getContent();
                        this.session.setRecord(ext);
                        this.session.setHasEntries(ext.getCount() > 0);
                        this.session.setServerTime(this.clock.getServerTime());
                    }
                }
            }
        }
        return lst;
    }

    /**
     * Reads the reply; the Void argument only chains this after the write.
     */
    private Promise<byte[]> sendAcknowledgement(CancellationToken cancellationToken, Void aVoid) {
        return this.context.read(cancellationToken);
    }

    private Promise<Void> sendRequest(byte[] requestData, CancellationToken cancellationToken) {
        return this.context.write(requestData, cancellationToken);
    }

    private SessionCodec createSession(KeyResolver keyResolver) {
        // Stays -1 while there is no session or lock info, as during initialize().
        int version = -1;

        if (this.session != null && this.session.getLockInfo() != null) {
            version = this.session.getLockInfo().getProtocolVersion();
        }

        return new SessionCodec(keyResolver, version);
    }

    private List decodeResponse(KeyResolver keyResolver, byte[] data) {
            return MessageExchange.this.decodeAndApply(keyResolver, data);
    }

    public Promise<Void> close() {
        return this.context.close();
    }

    /**
     * Sends the items and decodes the response.
     *
     * @param items items to send
     * @param keyResolver key resolver
     * @param cancellationToken cancellation
     * @return decoded response messages
     */
    public Promise<List<ProtocolMessage>> sendItems(List<TaggedItem> items, KeyResolver keyResolver, CancellationToken cancellationToken) {
        ItemList itemList;
        byte[] encodedItems;

        try {
            itemList = new ItemList(items);
            encodedItems = Serialization.serialize(new ItemListCodec(), itemList);
        } catch (Exception ex) {
            return Async.failed(ex);
        }

        // Order matters: write, then read, then decode, each step starting only after the previous
        // one completes.
        return Async.invokeDirect(() -> this.sendRequest(encodedItems, cancellationToken))
                .thenCompose(aVoid -> MessageExchange.this.sendAcknowledgement(cancellationToken, aVoid))
                .then(responseData -> {
                    return MessageExchange.this.decodeResponse(keyResolver, responseData);
                });
    }

    /**
     * Calls the channel's connect, not its close.
     */
    public Promise<Void> closeWith(CancellationToken cancellationToken) {
        return this.context.connect(cancellationToken);
    }

    public void initialize(byte[] initializationData) {
        // No key resolver is passed; the version is -1 unless an earlier session has lock info.
        SessionCodec codec = this.createSession(null);
        this.session = codec.readSession(this.clock.getServerTime(), initializationData);
    }

    public Session getSession() {
        return this.session;
    }

    public NfcChannel getContext() {
        return this.context;
    }

    public int getTimeoutOffset() {
        // Example: a context version of 7 gives an offset of 2.
        return this.context.getVersion() - 5;
    }

    public SessionSettings getSettings() {
        return this.settings;
    }

}
