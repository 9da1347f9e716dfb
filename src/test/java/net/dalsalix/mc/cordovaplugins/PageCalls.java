package net.dalsalix.mc.cordovaplugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

/**
 * Calls plugins as the page's cordova.exec does (PluginManager.exec) and reads the replies the page
 * would poll from Cordova's native-to-JS queue (no JS runs under Robolectric).
 */
final class PageCalls {

    /** One reply: Cordova's status ordinal (1 OK, 7 invalid action, 9 error), keepCallback, payload as encoded. */
    static final class Reply {
        final int status;
        final boolean keep;
        final String payload;

        Reply(int status, boolean keep, String payload) {
            this.status = status;
            this.keep = keep;
            this.payload = payload;
        }
    }

    private final PluginManager plugins;
    private final NativeToJsMessageQueue queue;
    private final Map<String, ArrayDeque<Reply>> inbox = new HashMap<>();
    private int nextId;

    PageCalls(CordovaActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView view = (CordovaWebView) appView.get(activity);
        plugins = view.getPluginManager();
        Field messages = view.getClass().getDeclaredField("nativeToJsMessageQueue");
        messages.setAccessible(true);
        queue = (NativeToJsMessageQueue) messages.get(view);
        queue.setBridgeMode(0); // the polling mode: replies wait in the queue for the page
    }

    String exec(String feature, String action, String jsonArgs) {
        String callbackId = feature + (nextId++);
        plugins.exec(feature, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** The next reply to the call, notifications included. */
    Reply next(String callbackId) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ArrayDeque<Reply> replies = inbox.get(callbackId);
            if (replies != null && !replies.isEmpty()) {
                return replies.poll();
            }
            shadowOf(Looper.getMainLooper()).idle();
            String encoded = queue.popAndEncode(false);
            if (encoded != null) {
                decode(encoded);
            } else {
                Thread.sleep(5);
            }
        }
        throw new AssertionError("no reply to " + callbackId);
    }

    /** The final reply to the call, after any notifications. */
    Reply result(String callbackId) throws Exception {
        Reply reply = next(callbackId);
        while (reply.keep) {
            reply = next(callbackId);
        }
        return reply;
    }

    /** Messages as "length message", each "S|F keep status callbackId payload". */
    private void decode(String encoded) {
        int at = 0;
        while (at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            String[] parts = message.split(" ", 3);
            inbox.computeIfAbsent(parts[1], k -> new ArrayDeque<>()).add(new Reply(
                    Integer.parseInt(parts[0].substring(2)), parts[0].charAt(1) == '1', parts[2]));
        }
    }
}
