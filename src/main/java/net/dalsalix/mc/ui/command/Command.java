/*
 * Base type for card commands that can be passed in a Parcel. It holds the command ID and the
 * retryable and card-bound flags. Subclasses supply execution, UID matching and pending state, and
 * append their own fields after the three values written here.
 */
package net.dalsalix.mc.ui.command;

import android.os.Parcel;
import android.os.Parcelable;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Callback;

/**
 * Parcelable command that can be executed against a card.
 */
abstract public class Command implements Parcelable {
    private final int commandId;
    private final boolean retryable;
    private final boolean cardBound;

    protected Command(int commandId, boolean retryable, boolean cardBound) {
        this.commandId = commandId;
        this.retryable = retryable;
        this.cardBound = cardBound;
    }

    protected Command(Parcel in) {
        commandId = in.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        retryable = in.readInt() == 1;
        cardBound = in.readInt() == 1;
    }

    public abstract TransceiveTask<Void> execute(
            BleCardProtocol protocol,
            byte[] cardUid,
            Callback<Float, RuntimeException> setExecuteProgressCallback,
            CancellationToken commandCancellationToken);

    public abstract boolean matchesUid(byte[] uid);

    public abstract boolean isPending();

    public abstract boolean requiresCard();

    public int getCommandId() { return commandId; }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRetryable() {
        return this.retryable;
    }

    public boolean isCardBound() {
        return this.cardBound;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: ID, then retryable, then cardBound.
        out.writeInt(commandId);
        out.writeInt(retryable ? 1 : 0);
        out.writeInt(cardBound ? 1 : 0);
    }
}
