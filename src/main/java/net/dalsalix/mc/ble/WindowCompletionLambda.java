/*
 * Function object that forwards captured values to ReliableBleTransport.completeSendWindow. These
 * are the transport, nine holders, the cancellation token, the flag, the window and the data
 * bytes, passed together with the value it is invoked with. All fields are final and set once in
 * the constructor, so every invoke uses the same captures.
 */
package net.dalsalix.mc.ble;

public final class WindowCompletionLambda implements net.dalsalix.mc.util.Function {

    private final ReliableBleTransport transport;
    private final net.dalsalix.mc.util.Holder holder1;
    private final net.dalsalix.mc.async.CancellationToken token;
    private final net.dalsalix.mc.util.Holder holder2;
    private final net.dalsalix.mc.util.Holder holder3;
    private final net.dalsalix.mc.util.Holder holder4;
    private final net.dalsalix.mc.util.Holder holder5;
    private final net.dalsalix.mc.util.Holder holder6;
    private final net.dalsalix.mc.util.Holder holder7;
    private final boolean flag;
    private final int window;
    private final net.dalsalix.mc.util.Holder holder8;
    private final byte[] data;
    private final net.dalsalix.mc.util.Holder holder9;

    /**
     * Parameters are taken in exactly the order completeSendWindow expects them, with invoke's
     * argument appended last. The data array is stored by reference, so later changes by the
     * caller are visible at invoke.
     */
    public WindowCompletionLambda(ReliableBleTransport transport, net.dalsalix.mc.util.Holder holder1, net.dalsalix.mc.async.CancellationToken token, net.dalsalix.mc.util.Holder holder2, net.dalsalix.mc.util.Holder holder3, net.dalsalix.mc.util.Holder holder4, net.dalsalix.mc.util.Holder holder5, net.dalsalix.mc.util.Holder holder6, net.dalsalix.mc.util.Holder holder7, boolean flag, int window, net.dalsalix.mc.util.Holder holder8, byte[] data, net.dalsalix.mc.util.Holder holder9) {
        this.transport = transport;
        this.holder1 = holder1;
        this.token = token;
        this.holder2 = holder2;
        this.holder3 = holder3;
        this.holder4 = holder4;
        this.holder5 = holder5;
        this.holder6 = holder6;
        this.holder7 = holder7;
        this.flag = flag;
        this.window = window;
        this.holder8 = holder8;
        this.data = data;
        this.holder9 = holder9;
    }

    @Override // net.dalsalix.mc.util.Function
    public final Object invoke(Object obj) {
        net.dalsalix.mc.async.Promise completeSendWindow;
        // The argument is cast to Holder, so the step feeding this function must supply a Holder
        // or null; any other type throws ClassCastException.
        completeSendWindow = ReliableBleTransport.completeSendWindow(this.transport, this.holder1, this.token, this.holder2, this.holder3, this.holder4, this.holder5, this.holder6, this.holder7, this.flag, this.window, this.holder8, this.data, this.holder9, (net.dalsalix.mc.util.Holder) obj);
        return completeSendWindow;
    }
}
