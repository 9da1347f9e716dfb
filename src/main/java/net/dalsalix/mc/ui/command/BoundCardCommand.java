/*
 * Base for commands aimed at one bound card. It builds the card key from the card's owner account
 * ID and ID, and decodes the card's expected UID from Base64. It wraps the subclass's
 * executeCommand so that a finished run marks the command complete, and later execute calls then
 * return a completed task without touching the card. The completion flag is not parcelled, so a
 * recreated command is pending again.
 */
package net.dalsalix.mc.ui.command;

import android.os.Parcel;
import android.util.Base64;

import java.util.Arrays;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Callback;

abstract public class BoundCardCommand extends Command {
    private boolean completed = false;

    private final String cardKey;

    private final byte[] uid;

    public BoundCardCommand(int commandId, BoundCard boundCard, boolean retryable, boolean cardBound) {
        super(commandId, retryable, cardBound);

        // E.g. owner "o1" and card "c7" give the key "o1;c7".
        this.cardKey = boundCard.getOwnerAccountId() + ";" + boundCard.getId();
        this.uid = Base64.decode(boundCard.getUid(), Base64.DEFAULT);
    }

    public BoundCardCommand(Parcel in) {
        super(in);

        this.cardKey = in.readString();
        int uidSize = in.readInt();
        this.uid = new byte[uidSize];
        // readByteArray needs an array of the written length, so the size written before the bytes
        // is read first to allocate it.
        in.readByteArray(this.uid);
    }

    protected String getCardKey() {
        return this.cardKey;
    }

    @Override
    public final TransceiveTask<Void> execute(
        BleCardProtocol protocol,
        byte[] uid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        if (this.completed) {
            // The returned task carries the UID passed to this call, not the stored one.
            return TransceiveTask.create(uid, Async.completedWith(null));
        }

        return this
                .executeCommand(protocol, uid, setExecuteProgressCallback, commandCancellationToken)
                .map(t -> {
                    // Set in the step after executeCommand, so isPending reports false from then
                    // on.
                    this.completed = true;
                    return Async.completedWith(null);
                });
    }

    @Override
    public boolean matchesUid(byte[] uid) {
        // Without a stored UID any card matches; otherwise the bytes are compared by content.
        if (this.uid == null)
            return true;
        return Arrays.equals(uid, this.uid);
    }

    protected abstract TransceiveTask<Void> executeCommand(
            BleCardProtocol protocol,
            byte[] uid,
            Callback<Float, RuntimeException> setExecuteProgressCallback,
            CancellationToken commandCancellationToken);

    @Override
    public boolean isPending() {
        return !this.completed;
    }

    @Override
    public boolean requiresCard() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(this.cardKey);

        // Length goes first so the Parcel constructor can size the array.
        out.writeInt(this.uid.length);
        out.writeByteArray(this.uid);
    }
}
