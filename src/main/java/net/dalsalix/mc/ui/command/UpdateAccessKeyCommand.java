/*
 * Replaces one grant's access key on a bound card. For each pending key it first calls
 * establishSession for the key's access key ID, unless that ID was handled already. It then sends
 * a copy of the key without that ID, and finally drops the key from the pending list.
 * processedKeyIds records the IDs that passed the session step, so a send that fails afterwards
 * does not repeat the session call on the next run of the same instance. That set is not
 * parcelled, so a recreated command starts with it empty and repeats the session step for every
 * remaining key.
 */
package net.dalsalix.mc.ui.command;

import android.os.Parcel;

import java.util.ArrayList;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Log2;

public class UpdateAccessKeyCommand extends BoundCardCommand {
    private static final String TAG = "h";

    private ArrayList<CardAccessKey> accessKeys;
    /**
     * IDs whose establishSession call succeeded; this set lives only in memory.
     */
    private ArrayList<String> processedKeyIds;

    public UpdateAccessKeyCommand(int commandId, BoundCard boundCard, Grant grant, boolean cardAlreadyPresented) {
        super(commandId, boundCard, false, cardAlreadyPresented);

        this.processedKeyIds = new ArrayList<>();

        this.accessKeys = new ArrayList<>(1);
        CardAccessKey cardAccessKey = new CardAccessKey(
                grant.getId(),
                grant.getBoundLockId(),
                grant.getValidFrom(),
                grant.getValidBefore(),
                grant.getTimeRestrictionIcal());
        this.accessKeys.add(cardAccessKey);
    }

    public UpdateAccessKeyCommand(Parcel in) {
        super(in);

        // Empty after unparcelling, since writeToParcel does not write it.
        this.processedKeyIds = new ArrayList<>();

        this.accessKeys = (ArrayList<CardAccessKey>) in.readSerializable();
    }

    @Override
    protected TransceiveTask<Void> executeCommand(
        BleCardProtocol protocol,
        byte[] uid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        Log2.debug(TAG, "Update AccessKey");

        // Iterates a copy because removeAccessKey shrinks this.accessKeys during the loop.
        return TransceiveTask.create(
            uid,
            Async.forEachAsync(new ArrayList<>(this.accessKeys), key -> this.updateAccessKey(protocol, commandCancellationToken, key)));
    }

    private Promise<LoopControl> updateAccessKey(BleCardProtocol protocol, CancellationToken commandCancellationToken, CardAccessKey key) {
        CardAccessKey c = new CardAccessKey(
                key.getLockId(),
                key.getValidFrom(),
                key.getValidBefore(),
                key.getTimeRestrictionIcal());

        // The existing key is handled only once per key ID, then the new key is sent.
        return Async.invokeDirect(() -> {
            return this.updateKeyIfNew(key, protocol, commandCancellationToken);
        })
        .thenCompose(t -> this.updateCardKey(protocol, c, commandCancellationToken, t))
        .then(t -> this.removeAccessKey(key, t))
        .fromValue(LoopControl.Continue);
    }

    private Promise<Void> updateCardKey(BleCardProtocol protocol, CardAccessKey c, CancellationToken commandCancellationToken, Void t) {
        // Sends the ID-less copy with the current card key; the incoming Void is unused.
        return protocol.sendAccessKey(this.getCardKey(), c, commandCancellationToken);
    }

    private Promise<Void> updateKeyIfNew(CardAccessKey key, BleCardProtocol protocol, CancellationToken commandCancellationToken) {
        // E.g. for key ID g1 on the first run, establishSession runs and g1 is recorded. If the
        // send that follows fails, the key stays pending. On the next run g1 is already recorded,
        // so the chain goes straight to the send and then removes the key.
        if (!this.processedKeyIds.contains(key.getAccessKeyId())) {
            return protocol
                .establishSession(this.getCardKey(), key.getAccessKeyId(), commandCancellationToken)
                .then(t -> this.markKeyProcessed(key, t));
        }

        // The ID was already handled, so a completed promise lets the chain move on to the send.
        return Async.completedWith(null);
    }

    private Void markKeyProcessed(CardAccessKey key, Void r) {
        // Recorded only after establishSession has succeeded.
        this.processedKeyIds.add(key.getAccessKeyId());

        return null;
    }

    private Void removeAccessKey(CardAccessKey key, Void t) {
        // Reached only after the send, so a key stays pending until both steps are done.
        this.accessKeys.remove(key);
        return null;
    }

    public static final Creator<UpdateAccessKeyCommand> CREATOR = new Creator<UpdateAccessKeyCommand>() {
        @Override
        public UpdateAccessKeyCommand createFromParcel(Parcel in) {
            return new UpdateAccessKeyCommand(in);
        }

        @Override
        public UpdateAccessKeyCommand[] newArray(int size) {
            return new UpdateAccessKeyCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // processedKeyIds is left out of the parcel.
        out.writeSerializable(this.accessKeys);
    }
}
