/*
 * Declares the asynchronous card operations used over BLE. Each call takes a CancellationToken and
 * returns a Promise, with three exceptions: writeCardData and readCardContent return a
 * TransceiveTask and report progress through a Float callback, and encodeBytes converts bytes to a
 * String synchronously.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;

public interface BleCardProtocol {
    net.dalsalix.mc.async.Promise<Void> establishSession(String cardId, String lockId, net.dalsalix.mc.async.CancellationToken cancellationToken);

    net.dalsalix.mc.async.Promise<Void> releaseCard(String cardId, net.dalsalix.mc.async.CancellationToken cancellationToken);

    net.dalsalix.mc.async.Promise<Void> sendAccessKey(String cardId, CardAccessKey cardAccessKey, net.dalsalix.mc.async.CancellationToken cancellationToken);

    /**
     * parseCardState, readCardContent and bindCard take only raw request bytes and no card ID,
     * unlike establishSession, releaseCard, sendAccessKey and writeCardData.
     */
    net.dalsalix.mc.async.Promise<CardState> parseCardState(byte[] request, net.dalsalix.mc.async.CancellationToken cancellationToken);

    net.dalsalix.mc.tracing.TransceiveTask<Void> writeCardData(String cardId, byte[] request, net.dalsalix.mc.util.Callback<Float, RuntimeException> progress, net.dalsalix.mc.async.CancellationToken cancellationToken);

    net.dalsalix.mc.tracing.TransceiveTask<CardContent> readCardContent(byte[] request, net.dalsalix.mc.util.Callback<Float, RuntimeException> progress, net.dalsalix.mc.async.CancellationToken cancellationToken);

    net.dalsalix.mc.async.Promise<BoundCard> bindCard(byte[] request, net.dalsalix.mc.async.CancellationToken cancellationToken);

    String encodeBytes(byte[] input);
}
