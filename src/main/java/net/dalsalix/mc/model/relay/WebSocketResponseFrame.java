package net.dalsalix.mc.model.relay;

/**
 * The client's answer to a data frame: either the device's reply bytes or an error state.
 */
public class WebSocketResponseFrame {

    private byte[] data;
    private ResponseFrameState state;

    public WebSocketResponseFrame(byte[] data) {
        this.data = data;
    }

    public WebSocketResponseFrame(ResponseFrameState state) {
        this.state = state;
    }

    /**
     * TempError: the tag was lost and the server may retry; PermError: the exchange failed.
     */
    public enum ResponseFrameState {
        TempError, PermError
    }
}
