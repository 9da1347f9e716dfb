/*
 * Sends access keys for a list of grants to a bound card. The constructor turns each grant into a
 * CardAccessKey. On execution, each key is copied without its access key ID and sent with the card
 * key from getCardKey. A key is removed from the pending list once its send succeeds. Only the
 * remaining keys are parcelled, so a recreated command resends just those. Because getCardKey can
 * be overridden, a subclass can change which card key the sends use.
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

public class NfcCommand extends BoundCardCommand {
    private static final String TAG = "d";

    private ArrayList<CardAccessKey> accessKeys;

    public NfcCommand(int commandId, BoundCard boundCard, ArrayList<Grant> accessKeys, boolean cardAlreadyPresented) {
        // Created as not retryable.
        super(commandId, boundCard, false, cardAlreadyPresented);

        // One CardAccessKey per grant, in the grant list's order.
        this.accessKeys = new ArrayList<>(accessKeys.size());
        for (Grant grant : accessKeys) {
            CardAccessKey cardAccessKey = new CardAccessKey(
                    grant.getId(),
                    grant.getBoundLockId(),
                    grant.getValidFrom(),
                    grant.getValidBefore(),
                    grant.getTimeRestrictionIcal());
            this.accessKeys.add(cardAccessKey);
        }
    }

    public NfcCommand(Parcel in) {
        super(in);

        this.accessKeys = (ArrayList<CardAccessKey>) in.readSerializable();
    }

    @Override
    protected TransceiveTask<Void> executeCommand(
        BleCardProtocol protocol,
        byte[] uid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        Log2.debug(TAG, "Add AccessKey");

        // Iterates a copy because successful sends remove keys from this.accessKeys during the
        // loop; with no keys the task completes without sending anything.
        return TransceiveTask.create(
            uid,
            Async.forEachAsync(new ArrayList<>(this.accessKeys), key -> this.addAccessKeyOnCard(protocol, commandCancellationToken, key)));
    }

    private Promise<LoopControl> addAccessKeyOnCard(BleCardProtocol protocol, CancellationToken commandCancellationToken, CardAccessKey key) {
        // The copy sent to the card carries the lock, validity and time restriction but not the
        // grant-derived ID. The original key stays in the list until the send succeeds.
        CardAccessKey c = new CardAccessKey(
                key.getLockId(),
                key.getValidFrom(),
                key.getValidBefore(),
                key.getTimeRestrictionIcal());

        return protocol
            .sendAccessKey(this.getCardKey(), c, commandCancellationToken)
                .then(t -> this.removeAccessKey(key, t))
                .fromValue(LoopControl.Continue);
    }

    private Void removeAccessKey(CardAccessKey key, Void t) {
        // Removes the original instance, not the copy that was sent.
        this.accessKeys.remove(key);
        return null;
    }

    public static final Creator<NfcCommand> CREATOR = new Creator<NfcCommand>() {
        @Override
        public NfcCommand createFromParcel(Parcel in) {
            return new NfcCommand(in);
        }

        @Override
        public NfcCommand[] newArray(int size) {
            return new NfcCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // Writes only the keys not yet sent.
        out.writeSerializable(this.accessKeys);
    }
}
