package net.dalsalix.mc.tracing;

import net.dalsalix.mc.model.ValidityError;

/**
 * Created by ConnectionFactory.create, which also receives the Events callbacks.
 */
public interface ChannelListener {
    
    public void onStart();

    public static interface Events {
        public void onClose();
        public void onMessage (String message);
        public void onFailure (ValidityError error);
        public void onStatus (int code, String reason);
    }
    
    void onData(String message);
    
    void onEnd();
    
}
