package net.dalsalix.mc.model.relay;

/**
 * Bytes the server wants written to the device; the reply goes back as a WebSocketResponseFrame.
 */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame {

    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
