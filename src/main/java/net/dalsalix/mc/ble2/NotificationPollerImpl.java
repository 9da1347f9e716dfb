/*
 * Polls the server for key-related notifications and applies them to the local crypt artifact
 * store. poll first waits for pending logons, then goes through every user. For each user it
 * fetches the notification list for the user's mobile id, acts on each notification by type, and
 * reports each one back to the server as completed or not. Failures are logged and absorbed per
 * notification and per user, so one bad item does not stop the rest. pendingPolls maps a user id
 * to its running fetch, so overlapping requests for the same user share one promise.
 */
package net.dalsalix.mc.ble2;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Notification;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;

public class NotificationPollerImpl implements NotificationPoller {

	private final static String TAG = "ak";

	private final ApiUrls endpointProvider;
	private final RequestSender requestClient;
	private final ClockOffset keyStore;
	private final UserSession userManager;
	private final CryptArtifactsRepository artifactStore;
	private final Map<String, Promise<Void>> pendingPolls;

	public NotificationPollerImpl(
		RequestSender requestClient,
	    ApiUrls endpointProvider,
	    ClockOffset keyStore,
	    UserSession userManager,
	    CryptArtifactsRepository artifactStore) {

		this.requestClient = requestClient;
		this.endpointProvider = endpointProvider;
		this.keyStore = keyStore;
		this.userManager = userManager;
		this.artifactStore = artifactStore;
		this.pendingPolls = new HashMap<String, Promise<Void>>();
	}

	@Override
	public Promise<Void> poll() {
		CancellationToken ct = NoCancellation.token;

		// getUsers is read only after the pending logons have finished.
		return Async.invokeDirect(() -> pollUsers(ct)).thenCompose(this::pollAllUsers);
	}

	/**
	 * Fetch and process all notifications for the given user. A poll already running for the user is reused.
	 */
	public Promise<Void> fetchNotifications(User r) {
		CancellationToken ct = NoCancellation.token;

		// The entry is removed in finallyDo whether the fetch succeeds or fails, so a later call
		// starts a fresh request.
		if (pendingPolls.containsKey(r.getId())) {
			return pendingPolls.get(r.getId());
		}

		String url = endpointProvider.notificationsUrl(r.getMobileId());
		Type t = new TypeToken<ArrayList<Notification>>() {}.getType();

		Promise<Void> pendingPoll =
			this.requestClient.sendRequest(url, RestRequest.HttpMethod.GET, null, t, ct)
			.thenCompose(notifications -> {
				return processNotifications(r, (ArrayList)notifications, ct);
			})
			.finallyDo(() -> {
				removePendingPoll(r);
			});

		pendingPolls.put(r.getId(), pendingPoll);

		return pendingPoll;
	}




	private void removePendingPoll(User r) {
		pendingPolls.remove(r.getId());
	}

	/**
	 * recover turns a failed fetch into a logged null, and fromValue then yields
	 * LoopControl.Continue, so forEachAsync moves on to the next user.
	 */
	private Promise pollUser(User r) {
		return fetchNotifications(r)
			.recover(ex -> reportPollFailure(r, ex))
			.fromValue(LoopControl.Continue);
	}

	private Promise pollAllUsers(Void v) {
		return Async.forEachAsync(userManager.getUsers(), this::pollUser);
	}

	private Promise<Void> pollUsers(CancellationToken ct) {
		return userManager.waitForPendingLogons(ct);
	}


	private Promise processNotifications(User r, List<Notification> notifications, CancellationToken ct) {
		// Holders let the lambdas below update the pass counter and the list to work on.
		Holder<Integer> retryCount = new Holder<Integer>(0);
		Holder<List<Notification>> toProcess = new Holder<List<Notification>>(notifications);

		return Async.fromCallableDefault(() -> {
			// Each pass starts a new list that collects the notifications whose processing failed
			// in that pass.
			final List<Notification> failed = new ArrayList<Notification>();

			return Async.forEachAsync(toProcess.value, (Notification ntf) -> {
				return processNotification(r.getId(), r.getMobileId(), ntf, ct)
					.recover(ex -> reportNotificationFailure(ntf, failed, ex))
					.fromValue(LoopControl.Continue);
			})
			.thenCompose((v) -> {
				// Example: a first pass with two failures raises the count to 1, makes the two
				// failed notifications the new toProcess, and returns Continue after a 10000 ms
				// delay. On the second pass the count reaches 2, so Break is returned whatever
				// failed.
				retryCount.value++;
				if (retryCount.value < 2 && !failed.isEmpty()) {
					toProcess.value = failed;
					return Async.delay(10000).fromValue(LoopControl.Continue);
				} else {
					return Async.completedWith(LoopControl.Break);
				}
			});
		});
	}

	private static Void reportNotificationFailure(Notification n, List<Notification> failed, Exception ex) {
		Log2.warn(TAG, "Couldn't process notification "+n.getId()+".", ex);
		failed.add(n);
		return null;
	}

	private static Void reportPollFailure(User r, Exception ex) {
		Log2.warn(TAG, "Couldn't poll for notification for user "+r.getId()+".", ex);
		return null;
	}


	private Promise<Void> processNotification(String userId, String mobileId, Notification ntf, CancellationToken ct) {
		try {
			Promise<Boolean> action = null;
			Notification.NotificationType type = ntf.getNotificationType();

			if (type == null) {
				Log2.warn(TAG, "unknown notification type: "+type);
			}
			else {
				switch (type) {
					case DeleteKey:
						// DeleteKey removes the matching local key and skips the server query, so
						// it reports completed.
						action = deleteCryptArtifacts(userId, mobileId, ntf.getLockId(), ntf.getMobileKeyId(), true, false, ct);
						break;
					case RenewKey:
						// A "soft" renewal keeps the local key and only queries the server; a hard
						// renewal removes the key first and then queries.
						boolean isRenewSoft = getBooleanProperty(ntf.getProps(), "soft", false);
						action = deleteCryptArtifacts(userId, mobileId, ntf.getLockId(), ntf.getMobileKeyId(), !isRenewSoft, true, ct);
						break;
					case UpdateRcl:
						action = deleteArtifacts(userId, mobileId, ntf.getLockId(), ct);
						break;
					case UpdatePushRecords:
						action = deleteAllArtifacts(mobileId, ntf.getLockId(), ct);
						break;
					default:
						Log2.warn(TAG, "unknown notification type: "+type);
						break;
				}
			}

			if (action == null) {
				// Unknown types are still reported back to the server, marked as not completed.
				action = Async.completedWith(false);
			}

			// The completed flag from the action goes into the completion URL sent with DELETE, so
			// the server learns whether the change took effect.
			return action.thenCompose(completed -> {
				String completedUrl = endpointProvider.notificationCompletedUrl(mobileId, ntf.getId(), completed);
				return requestClient.sendRequest(completedUrl, RestRequest.HttpMethod.DELETE, null, null, ct).toVoid();
			})
			.handle(res -> {
				try {
					res.get();
				}
				catch (Exception ex) {
					Log2.error(TAG, "Couldn't process notification.", ex);
					throw new RuntimeException(ex);
				}
				return null;
			});
		}
		catch (Exception ex) {
			// Catches exceptions thrown synchronously while the chain is built and returns them as
			// a failed promise.
			Log2.error(TAG, "Couldn't process notification.", ex);
			return Async.failed(ex);
		}
	}

	/**
	 * Example: Boolean.TRUE and the string "TRUE" give true, while "yes" or the number 1 give
	 * false, since parseBoolean accepts only "true" ignoring case. A missing map or key gives the
	 * default.
	 */
	private static boolean getBooleanProperty(Map<String,Object> props, String name, boolean defaultValue) {
		if (props == null) {
			return defaultValue;
		}

		Object raw = props.get(name);
		if (raw == null) {
			return defaultValue;
		}

		if (raw instanceof Boolean) {
			return (Boolean)raw;
		}
		else {
			return Boolean.parseBoolean(raw.toString());
		}
	}

	private Promise<Boolean> deleteCryptArtifacts(String userId, String mobileId, String lockId, String cryptArtifactsId, boolean locallyDelete, boolean queryFromServer, CancellationToken ct) {
		// Removes the local key only when the notification names no key id or names the currently
		// valid one, so a notification about an older key leaves a newer one in place.
		if (locallyDelete) {
			CryptArtifacts current = this.artifactStore.getValidCryptArtifacts(userId, mobileId, lockId);
			if (current != null) {
				String currentId = current.getId();
				if (cryptArtifactsId == null || cryptArtifactsId.equals(currentId)) {
					this.artifactStore.removeCryptArtifacts(userId, mobileId, lockId, cryptArtifactsId);
				}
			}
		}

		if (queryFromServer) {
			return this.artifactStore
				.queryCryptArtifacts(userId, mobileId, lockId, null, null, ct)
				.then((QueryCryptArtifactsResult res) -> {
					CryptArtifacts current = this.artifactStore.getValidCryptArtifacts(userId, mobileId, lockId);
					// The result is false only when, after the query, the key with the notified id
					// is still the valid one; a null id therefore always gives true.
					return !(current != null && cryptArtifactsId != null && cryptArtifactsId.equals(current.getId()));
				});
		}
		else {
			// Without a query there is nothing to confirm, so the action counts as completed.
			return Async.completedWith(true);
		}
	}

	private Promise<Boolean> deleteArtifacts(String userId, String mobileId, String lockId, CancellationToken ct) {
		// UpdateRcl refreshes the revocation list for the lock and reports completed once that
		// succeeds.
		return this.artifactStore
			.updateRevocationList(userId, mobileId, lockId, ct)
			.then((Void v) -> true);
	}

	private Promise<Boolean> deleteAllArtifacts(String userId, String lockId, CancellationToken ct) {
		// UpdatePushRecords refreshes the push packages for the lock and reports completed once
		// that succeeds.
		return this.artifactStore
			.updatePushPackages(userId, lockId, ct)
			.then((Void v) -> true);
	}
}
