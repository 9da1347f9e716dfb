package net.dalsalix.mc.tracing;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.mc.util.Log2;

/**
 * A TimedTransceiver over a replaceable delegate. transceive blocks until a delegate exists, and
 * retries once before throwing TagLostException2.
 */
public class RecoverableConnection implements TimedTransceiver {

    private static final String logTag = "h";
    
    private final Object lock = new Object();
    
    private final byte[] key;
    
    private TimedTransceiver delegate;
    private boolean opened;
    /**
     * inUse means the current delegate has been connected by transceive.
     */
    private boolean inUse;
    private boolean closed;
    private Integer pendingTimeout;

    public RecoverableConnection(byte[] key) {
        this.key = key;
        opened = false;
        inUse = false;
    }
    
    @Override
    public void connect() {
        synchronized (lock) {
            if (opened) {
                throw new IllegalStateException();
            }
            opened = true;
        }
    }
    
    @Override
    public void setTimeout(int timeout) {
        synchronized (lock) {
            pendingTimeout = timeout;
            if (delegate != null) {
                delegate.setTimeout(timeout);
            }
        }
    }
    
    /**
     * The key must match the one given at construction. The old delegate is disconnected only if
     * it was connected. The new one is connected lazily on the next transceive.
     */
    public void replaceConnection(byte[] key, TimedTransceiver adapter) {
        
        if (key == null || adapter == null) {
            throw new IllegalArgumentException();
        }
        
        if (!Arrays.equals(this.key, key)) {
            throw new IllegalArgumentException();
        }
        
        Log2.info(logTag, "Replacing connection.");
        
        TimedTransceiver toClose;
        synchronized (lock) {
            toClose = inUse ? delegate : null;
            delegate = adapter;
            inUse = false;
            // Wakes any transceive that is waiting for a delegate.
            lock.notifyAll();
        }
        if (toClose != null) {
            toClose.disconnect();
        }
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        
        TimedTransceiver tx;
        boolean wasInUse;
        Integer pt;
        
        synchronized(lock) {
            if (!opened) {
                throw new IllegalStateException();
            }
            
            // Waits with no time limit. An interrupt is rethrown as a RuntimeException.
            while (delegate == null && !closed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            
            if (closed) {
                throw new IOException("Connection closed.");
            }
            
            wasInUse = inUse;
            tx = delegate;
            pt = pendingTimeout;
            inUse = true;
        }
        
        try {
            
            // Only the first use of a delegate connects it and applies the pending timeout.
            if (!wasInUse) {
                tx.connect();
                if (pendingTimeout != null) {
                    tx.setTimeout(pt);
                }
            }
            
            return tx.transceive(data);
            
        } catch (IOException e) {
            
            Log2.info(logTag, "Transceive error: " + e.getMessage());
            Log2.debug(logTag, "Transceive error.", e);
            
            // Makes one reconnect attempt on the same delegate and resends the same command.
            try {
                tx.disconnect();
                tx.connect();
                
                return tx.transceive(data);
                
            } catch (Exception e2) {
                
                Log2.info(logTag, "Couldn't reestablish connection.", e2);
                
                // Try to disconnect in order to release resources.
                try {
                    tx.disconnect();
                } catch (Exception e3) {
                    Log2.warn(logTag, "Couldn't close connection.", e3);
                }
                
                synchronized (lock) {
                    // Clears the delegate only if it was not replaced meanwhile, so a newer
                    // adapter is kept.
                    if (delegate == tx) {
                        delegate = null;
                        inUse = false;
                    }
                }
            
                // RelayTransceiver maps this to a TempError frame so the server can retry.
                throw new TagLostException2(e);
            }
        }
    }

    @Override
    public void disconnect() {
        
        // This is terminal: closed stays true, so any later transceive throws "Connection closed."
        // The delegate is disconnected while the lock is still held.
        synchronized (lock) {
            if (!opened) {
                return;
            }
            TimedTransceiver tx = inUse ? delegate : null;
            delegate = null;
            inUse = false;
            opened = false;
            closed = true;
            lock.notifyAll();
        
            if (tx != null) {
                tx.disconnect();
            }
        }
    }

    @Override
    public String describe() {
        TimedTransceiver current = delegate;
        return "recoverable->" + (current == null ? "<none>" : current.describe());
    }
    
    public boolean isConnected() {
        return (delegate != null);
    }
}
