/*
 * Command that needs no card, matches any UID and does no work: execute returns an
 * already-completed task for the given UID. It is neither retryable nor card-bound, and it parcels
 * exactly like the base Command.
 */
package net.dalsalix.mc.ui.command;

import android.os.Parcel;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Callback;

public class DefaultCommand extends Command {
    public DefaultCommand(int commandId ) {
        super(commandId, false, false);
    }

    public DefaultCommand(Parcel in) {
        super(in);
    }

    @Override
    public TransceiveTask<Void> execute(
        BleCardProtocol protocol,
        byte[] cardUid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        // Nothing is sent to the card; the task completes at once.
        return TransceiveTask.create(cardUid, Async.completedWith(null));
    }

    @Override
    public boolean matchesUid(byte[] uid) {
        return true;
    }

    @Override
    public boolean isPending() {
        // Always pending, because execute records no completion.
        return true;
    }

    @Override
    public boolean requiresCard() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DefaultCommand> CREATOR = new Creator<DefaultCommand>() {
        @Override
        public DefaultCommand createFromParcel(Parcel in) {
            return new DefaultCommand(in);
        }

        @Override
        public DefaultCommand[] newArray(int size) {
            return new DefaultCommand[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // There are no extra fields, so the parcel holds only the base values.
        super.writeToParcel(out, flags);
    }
}
