/*
 * Function object that forwards a fixed set of captured values to
 * ReliableBleTransport.completeExchangeFrame. The constructor stores the transport, eight holders,
 * the data bytes, the window, the cancellation token and the flag. invoke passes them all, in that
 * same order, followed by its own argument. All fields are final, so every invoke uses the same
 * captures.
 */
package net.dalsalix.mc.ble;

public final class FrameCompletionLambda implements net.dalsalix.mc.util.Function {

    private final ReliableBleTransport transport;
    private final net.dalsalix.mc.util.Holder holder1;
    private final net.dalsalix.mc.util.Holder holder2;
    private final boolean flag;
    private final int window;
    private final net.dalsalix.mc.async.CancellationToken token;
    private final net.dalsalix.mc.util.Holder holder3;
    private final net.dalsalix.mc.util.Holder holder4;
    private final net.dalsalix.mc.util.Holder holder5;
    private final net.dalsalix.mc.util.Holder holder6;
    private final net.dalsalix.mc.util.Holder holder7;
    private final byte[] data;
    private final net.dalsalix.mc.util.Holder holder8;

    /**
     * Parameters are taken in the same order completeExchangeFrame expects them. The data array is
     * stored by reference, so changes the caller makes to it later are seen at invoke.
     */
    public FrameCompletionLambda(ReliableBleTransport transport, net.dalsalix.mc.util.Holder holder1, byte[] data, net.dalsalix.mc.util.Holder holder2, int window, net.dalsalix.mc.util.Holder holder3, net.dalsalix.mc.async.CancellationToken token, net.dalsalix.mc.util.Holder holder4, net.dalsalix.mc.util.Holder holder5, net.dalsalix.mc.util.Holder holder6, net.dalsalix.mc.util.Holder holder7, net.dalsalix.mc.util.Holder holder8, boolean flag) {
        this.transport = transport;
        this.holder1 = holder1;
        this.data = data;
        this.holder2 = holder2;
        this.window = window;
        this.holder3 = holder3;
        this.token = token;
        this.holder4 = holder4;
        this.holder5 = holder5;
        this.holder6 = holder6;
        this.holder7 = holder7;
        this.holder8 = holder8;
        this.flag = flag;
    }

    @Override // net.dalsalix.mc.util.Function
    public final Object invoke(Object obj) {
        net.dalsalix.mc.async.Promise completeExchangeFrame;
        // The argument is cast to Void, so it must be null; any other object throws
        // ClassCastException.
        completeExchangeFrame = ReliableBleTransport.completeExchangeFrame(this.transport, this.holder1, this.data, this.holder2, this.window, this.holder3, this.token, this.holder4, this.holder5, this.holder6, this.holder7, this.holder8, this.flag, (Void) obj);
        return completeExchangeFrame;
    }
}
