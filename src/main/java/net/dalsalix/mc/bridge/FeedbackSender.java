/*
 * Sends user feedback asynchronously and reports whether a log can be attached.
 */
package net.dalsalix.mc.bridge;

import net.dalsalix.mc.async.Promise;

public interface FeedbackSender {
    Promise<Void> sendFeedback(String email, String subject, String message, boolean attachLog);
    boolean canAttachLog();
}
