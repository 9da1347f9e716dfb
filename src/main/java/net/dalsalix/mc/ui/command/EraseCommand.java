package net.dalsalix.mc.ui.command;

import android.os.Parcel;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Log2;

/**
 * Erases the card: releases it, with all its access keys, at the backend. Like the removal of a
 * single key, it is retryable.
 */
public class EraseCommand extends BoundCardCommand {
    private static final String TAG = "f";

    public EraseCommand(int commandId, BoundCard boundCard, boolean cardAlreadyPresented) {
        super(commandId, boundCard, true, cardAlreadyPresented);
    }

    public EraseCommand(Parcel in) {
        super(in);
    }

    @Override
    protected TransceiveTask<Void> executeCommand(
        BleCardProtocol protocol,
        byte[] uid,
        Callback<Float, RuntimeException> setExecuteProgressCallback,
        CancellationToken commandCancellationToken)
    {
        Log2.debug(TAG, "Erase Card");

        return TransceiveTask.create(
            uid,
            protocol.releaseCard(this.getCardKey(), commandCancellationToken));
    }

    public static final Creator<EraseCommand> CREATOR = new Creator<EraseCommand>() {
        @Override
        public EraseCommand createFromParcel(Parcel in) {
            return new EraseCommand(in);
        }

        @Override
        public EraseCommand[] newArray(int size) {
            return new EraseCommand[size];
        }
    };
}
