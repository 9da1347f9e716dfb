/*
 * Async contract for cloud messages: a promised registration id, message and error event streams,
 * and unregistration.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.util.Subscribable;

public interface CloudMessaging {
  Promise<String> requestRegistrationId();
  Subscribable<CloudMessage> getMessageEvents();
  Subscribable<String> getErrorEvents();
  void unregister();
}
