/*
 * Runs request-reply exchanges over a SessionContext and folds each decoded reply into a
 * SessionState. initialize parses startup bytes into the session and must run before sendRecords,
 * because decoding writes into that session whenever the reply holds a handled packet type.
 * sendRecords encodes the items with ItemListCodec, writes them, reads one reply and parses it
 * with a MessageParser. That parser's protocol version comes from the session's current record, so
 * a record received earlier changes how later replies are parsed. ClockOffset supplies the server
 * time stamped into the session each time an extended record arrives.
 */
package net.dalsalix.mc.protocol;

import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.RawPayload;
import net.dalsalix.mc.m.message.RecordsEnvelope;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.session.MessageParser;
import net.dalsalix.mc.m.session.SessionState;

public class MessageExchange {
    private final SessionContext context;
    /**
     * Null until initialize runs; each initialize replaces it, and decodeAndApply changes it in
     * place.
     */
    private SessionState session;
    private final ClockOffset clock;
    private final TransportType settings;

    public MessageExchange(ClockOffset clock, SessionContext context, TransportType settings) {
        this.context = context;
        this.clock = clock;
        this.settings = settings;
    }

    /**
     * Applies the handled packets to the session in list order, so a later packet overrides an
     * earlier one; a null parse result is returned unchanged and leaves the session untouched.
     */
    private List<Packet> decodeAndApply(KeyResolver keyResolver, byte[] data) {
        MessageParser codec = createSession(keyResolver);
        List<Packet> lst = codec.parse(data);
        if (lst != null) {
            for (Packet v : lst) {
                if (v instanceof RawPayload) {
                    this.session.setCertificate((RawPayload)v);
                }
                if (v instanceof ExtendedRecord) {
                    ExtendedRecord ext = (ExtendedRecord)v;
                    this.session.setRecord(ext);
                    // The extended flag is true only when the record's count is positive; the
                    // server time is refreshed at the same step.
                    this.session.setExtended(ext.getCount() > 0);
                    this.session.setServerTime(this.clock.getServerTime());
                }
                if(v instanceof Frame) {
                    Frame f = (Frame) v;
                    // Response code 9 clears the stored certificate before the frame's payload is
                    // examined.
                    if(f.getResponseCode() == 9)
                    {
                        this.session.setCertificate((RawPayload)null);
                    }
                    if(f.getPayload() instanceof RecordsEnvelope.RecordsData) {
                        RecordsEnvelope.RecordsData recsData = (RecordsEnvelope.RecordsData) f.getPayload();
                        this.session.setRecords(recsData.getBody());
                    }
                    if (f.getPayload() instanceof ExtendedRecord) {
                        ExtendedRecord ext = (ExtendedRecord)f.getPayload();
                        this.session.setRecord(ext);
                        this.session.setExtended(ext.getCount() > 0);
                        this.session.setServerTime(this.clock.getServerTime());
                    }
                }
            }
        }
        return lst;
    }

    /**
     * Reads the reply from the context; the unused Void parameter lets it follow the write in
     * thenCompose.
     */
    private Promise<byte[]> sendAcknowledgement(CancellationToken cancellationToken, Void aVoid) {
        return this.context.read(cancellationToken);
    }

    private Promise<Void> sendRequest(byte[] requestData, CancellationToken cancellationToken) {
        return this.context.write(requestData, cancellationToken);
    }

    /**
     * Uses the protocol version of the current session record, or -1 when there is no session yet
     * or the session has no record.
     */
    private MessageParser createSession(KeyResolver keyResolver) {
        int version = -1;

        if (this.session != null && this.session.getRecord() != null) {
            version = this.session.getRecord().getProtocolVersion();
        }

        return new MessageParser(keyResolver, version);
    }

    private List decodeResponse(KeyResolver keyResolver, byte[] data) {
            return MessageExchange.this.decodeAndApply(keyResolver, data);
    }

    public Promise<Void> disconnect() {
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
    public Promise<List<Packet>> sendRecords(List<TaggedItem> items, KeyResolver keyResolver, CancellationToken cancellationToken) {
        ItemList itemList;
        byte[] encodedItems;

        // A failure while building or encoding the item list comes back as a failed promise rather
        // than as an exception thrown to the caller.
        try {
            itemList = new ItemList(items);
            encodedItems = Serialization.serialize(new ItemListCodec(), itemList);
        } catch (Exception ex) {
            return Async.failed(ex);
        }

        // The steps run in order: write the request, read one reply, then decode it and apply it
        // to the session; the same token goes to both the write and the read.
        return Async.invokeDirect(() -> this.sendRequest(encodedItems, cancellationToken))
                .thenCompose(aVoid -> MessageExchange.this.sendAcknowledgement(cancellationToken, aVoid))
                .then(responseData -> {
                    return MessageExchange.this.decodeResponse(keyResolver, responseData);
                });
    }

    public Promise<Void> connect(CancellationToken cancellationToken) {
        return this.context.connect(cancellationToken);
    }

    public void initialize(byte[] initializationData) {
        // Parses with a null key resolver and with the version from any earlier session, and the
        // result replaces the session outright.
        MessageParser codec = this.createSession(null);
        this.session = codec.parseState(this.clock.getServerTime(), initializationData);
    }

    public SessionState getSession() {
        return this.session;
    }

    public NfcChannel getChannel() {
        return this.context;
    }

    /**
     * Returns the context's getVersion value minus 5; for example, 64 gives 59.
     */
    public int getMaxMessageSize() {
        return this.context.getVersion() - 5;
    }

    public TransportType getSettings() {
        return this.settings;
    }

}
