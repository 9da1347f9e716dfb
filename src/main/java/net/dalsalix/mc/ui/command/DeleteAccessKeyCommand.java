/*
 * Runs establishSession on the card for one grant's access key, built at construction from the
 * grant's ID, lock, validity and time restriction. Each key whose session call succeeds is dropped
 * from the pending list. The parcel carries the keys that remain, so a recreated command handles
 * only those. The command is created as retryable.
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

public class DeleteAccessKeyCommand extends BoundCardCommand {
    private static final String TAG = "e";

    private ArrayList<CardAccessKey> accessKeys;

    public DeleteAccessKeyCommand(int commandId, BoundCard boundCard, Grant grant, boolean cardAlreadyPresented) {
        super(commandId, boundCard, true, cardAlreadyPresented);

        // Holds the keys still to handle and shrinks as each one succeeds.
        this.accessKeys = new ArrayList<>(1);
        CardAccessKey cardAccessKey = new CardAccessKey(
                grant.getId(),
                grant.getBoundLockId(),
                grant.getValidFrom(),
                grant.getValidBefore(),
                grant.getTimeRestrictionIcal());
        this.accessKeys.add(cardAccessKey);
    }

    public DeleteAccessKeyCommand(Parcel in) {
        super(in);

        // Reads the list written by writeToParcel; the unchecked cast relies on that writer.
        this.accessKeys = (ArrayList<CardAccessKey>) in.readSerializable();
    }

    @Override
    protected TransceiveTask<Void> executeCommand(
        BleCardProtocol protocol,
        byte[] uid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        Log2.debug(TAG, "Delete AccessKey");

        // Iterates a copy because removeAccessKey shrinks this.accessKeys while the loop runs;
        // with an empty list nothing is sent.
        return TransceiveTask.create(
            uid,
            Async.forEachAsync(new ArrayList<>(this.accessKeys), key -> this.deleteAccessKeyOnCard(protocol, commandCancellationToken, key)));
    }

    private Promise<LoopControl> deleteAccessKeyOnCard(BleCardProtocol protocol, CancellationToken commandCancellationToken, CardAccessKey key) {
        // The session uses the card key and the key's access key ID; after it, the key is removed
        // and the loop is told to go on to the next key.
        return protocol
            .establishSession(this.getCardKey(), key.getAccessKeyId(), commandCancellationToken)
            .then(t -> this.removeAccessKey(key, t))
            .fromValue(LoopControl.Continue);
    }

    private Void removeAccessKey(CardAccessKey key, Void t) {
        // Removes the same instance that was taken from the list.
        this.accessKeys.remove(key);
        return null;
    }

    public static final Creator<DeleteAccessKeyCommand> CREATOR = new Creator<DeleteAccessKeyCommand>() {
        @Override
        public DeleteAccessKeyCommand createFromParcel(Parcel in) {
            return new DeleteAccessKeyCommand(in);
        }

        @Override
        public DeleteAccessKeyCommand[] newArray(int size) {
            return new DeleteAccessKeyCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // Writes only the keys not yet handled.
        out.writeSerializable(this.accessKeys);
    }
}
