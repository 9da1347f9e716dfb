/*
 * Adds a card and then its access keys. On first execution it writes card data for the given grant
 * and binds the card. It then records a card key built from the bind result and runs the inherited
 * access-key upload, which reads that new key through the overridden getCardKey. cardCreated stops
 * provisioning from running twice on the same instance. Neither that flag nor the new key is
 * written to the parcel, so a recreated command provisions again.
 */
package net.dalsalix.mc.ui.command;

import android.os.Parcel;

import java.util.ArrayList;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Callback;

public class AddCardCommand extends NfcCommand {
    private boolean cardCreated = false;
    /**
     * Stays null until bindCard succeeds; after that it replaces the key derived from the
     * constructor's BoundCard.
     */
    private String cardKeyValue = null;
    private final String grantId;

    public AddCardCommand(int commandId, BoundCard boundCard, ArrayList<Grant> accessKeys, boolean cardAlreadyPresented, String grantId) {
        super(commandId, boundCard, accessKeys, cardAlreadyPresented);

        this.grantId = grantId;
    }
    @Override
    protected String getCardKey() {
        if (this.cardKeyValue != null) {
            return this.cardKeyValue;
        }

        return super.getCardKey();
    }

    public AddCardCommand(Parcel in) {
        super(in);

        this.grantId = in.readString();
    }

    @Override
    protected TransceiveTask<Void> executeCommand(
        BleCardProtocol protocol,
        byte[] uid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        // Access keys are sent only after provisioning, because the sends use the key that
        // provisioning records.
        return this
                .provisionIfNeeded(protocol, uid, setExecuteProgressCallback, commandCancellationToken)
                .flatMap(t -> this.executeBaseCommand(protocol, uid, setExecuteProgressCallback, commandCancellationToken, t));
    }

    private TransceiveTask<Void> executeBaseCommand(BleCardProtocol protocol, byte[] uid, Callback setExecuteProgressCallback, CancellationToken commandCancellationToken, Void t) {
        return super.executeCommand(protocol, uid, setExecuteProgressCallback, commandCancellationToken);
    }

    private TransceiveTask<Void> provisionIfNeeded(BleCardProtocol protocol, byte[] uid, Callback<Float, RuntimeException> setExecuteProgressCallback, CancellationToken commandCancellationToken) {
        if (this.cardCreated) {
            // On a repeated call after a successful bind, writing and binding are skipped and an
            // already-completed task for the same UID is returned.
            return TransceiveTask.create(uid, Async.completedWith(null));
        }

        // Card data for the grant is written first, and the card is bound only in the step after
        // that write.
        return protocol
            .writeCardData(this.grantId, uid, setExecuteProgressCallback, commandCancellationToken)
            .map(u -> this.createCard(protocol, uid, commandCancellationToken, u));
    }

    private Promise<Void> createCard(BleCardProtocol protocol, byte[] uid, CancellationToken commandCancellationToken, Void t) {
        return protocol
            .bindCard(uid, commandCancellationToken)
            .then(b -> {
                // Uses the same owner;id format as BoundCardCommand, e.g. owner "o1" and card "c7"
                // give "o1;c7". The flag is set after the key, so a set flag always comes with a
                // key.
                this.cardKeyValue = b.getOwnerAccountId() + ";" + b.getId();
                this.cardCreated = true;
                return null;
            });
    }

    public static final Creator<AddCardCommand> CREATOR = new Creator<AddCardCommand>() {
        @Override
        public AddCardCommand createFromParcel(Parcel in) {
            return new AddCardCommand(in);
        }

        @Override
        public AddCardCommand[] newArray(int size) {
            return new AddCardCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The grant ID follows the superclass fields, matching the read order in the Parcel
        // constructor.
        super.writeToParcel(out, flags);

        out.writeString(this.grantId);
    }
}
