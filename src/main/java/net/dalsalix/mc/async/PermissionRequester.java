/*
 * Wraps an Activity to check and request runtime permissions and to start activities for results,
 * keeping one listener per request code in two SparseArrays. The activity's result callbacks must
 * be passed to onActivityResult and onRequestPermissionResult, which look up the listener by
 * request code and call it; codes with no listener are ignored. requestPermissionAsync registers a
 * self-removing listener before issuing the request and exposes the outcome as a Promise.
 * checkPermissionAsync builds on it and skips the request when the permission is already granted.
 */
package net.dalsalix.mc.async;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.util.Holder;

public class PermissionRequester {
	/**
	 * Keyed by request code; a later put for the same code replaces the earlier listener.
	 */
	private SparseArray<ActivityResultListener> activityResultListeners = new SparseArray<>();

	public interface ActivityResultListener {
		void onActivityResult(PermissionRequester permissionRequester, int resultCode, Intent data);
	}

	private Activity context;
	public Activity getContext() { return context; }


	public PermissionRequester(Activity context) {
		this.context = context;
	}

	public boolean hasPermission(String permission) {
		int hasWrite = ContextCompat.checkSelfPermission(context, permission);
		return hasWrite == PackageManager.PERMISSION_GRANTED;
	}

	private SparseArray<PermissionResultListener> permissionResultListeners = new SparseArray<>();

	public interface PermissionResultListener {
		void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultListener l = activityResultListeners.get(requestCode);
		if (l != null)
			l.onActivityResult(this, resultCode, data);
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionResultListener l = this.permissionResultListeners.get(requestCode);
		if (l != null) {
			l.onRequestPermissionResult(requestCode, permissions, grantResults);
		}
	}


	public void requestPermissions(String permission, int requestCode) {
		ActivityCompat.requestPermissions(this.context, new String[]{permission}, requestCode);
	}


	public boolean shouldShowRequestPermissionRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
	}

	public void setOnActivityResultListener(int requestCode, ActivityResultListener l) {
		activityResultListeners.put(requestCode, l);
	}

	public void setOnPermissionResultListener(int requestCode, PermissionResultListener l) {
		permissionResultListeners.put(requestCode, l);
	}


	public void startActivityForResult(Intent intent, int requestCode) {
		this.context.startActivityForResult(intent, requestCode);
	}


	public Promise<Void> checkPermissionAsync(final String permission, final int requestCode, final boolean showExplanationAgain) {
		final PermissionRequester self = this;
		// The grant check runs now, when this method is called, not later when the chain
		// continues.
		return Async.completedWith(hasPermission(permission))
				.thenCompose(hasPermission -> {
					if (hasPermission)
						return Async.completedWith(null);
					else {
						// With showExplanationAgain false and a rationale due, the chain fails
						// with ShowPermissionRationale instead of asking again; with true this
						// check is skipped and the request is always made.
						if (!showExplanationAgain) {
							boolean mustShowExplanation = shouldShowRequestPermissionRationale(permission);
							if (mustShowExplanation) {
								throw new ServiceException(new TkErrorDescriptor(
										"ShowPermissionRationale",
										"has to inform user about needed permission", null));
							}
						}
						return self.requestPermissionAsync(permission, requestCode);
					}
				});
	}

	public Promise<Void> requestPermissionAsync(final String permission, final int requestCode) {
		final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();

		final Holder<PermissionResultListener> permissionResultListenerHolder = new Holder<>();

		final PermissionRequester self = this;
		// Kept in a holder so the finally block can compare the map entry against this very
		// listener.
		permissionResultListenerHolder.value = (reqCode, permissions, grantResults) -> {
			if (requestCode != reqCode) return;
			try {
				// An empty grant array is treated as a cancelled request. Only the first entry is
				// checked, since exactly one permission was requested. tryFail and tryComplete
				// make a repeated result return false instead of throwing.
				if (grantResults.length == 0) {
					completion.tryFail(new ServiceException(new TkErrorDescriptor(
							"GenericError", "Request permission was canceled", null)));
				} else if (permissions[0].equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					completion.tryComplete(null);
				} else {
					// After a denial, whether a rationale is due decides between the
					// ShowPermissionRationale and PermissionDenied failure codes.
					boolean mustShowExplanation = shouldShowRequestPermissionRationale(permission);
					if (mustShowExplanation) {
						completion.tryFail(new ServiceException(new TkErrorDescriptor(
								"ShowPermissionRationale",
								"has to inform user about needed permission", null)));
					} else {
						completion.tryFail(new ServiceException(new TkErrorDescriptor(
								"PermissionDenied",
								"user denied requested permission", null)));
					}
				}
			} catch (Exception e) {
				completion.tryFail(e);
			} finally {
				// The listener is removed once a result arrives, and only if the map still holds
				// this one, so a newer listener under the same code is kept.
				if (self.permissionResultListeners.get(requestCode) == permissionResultListenerHolder.value)
					self.permissionResultListeners.remove(requestCode);
			}
		};

		// Put before the request is issued so that a result arriving quickly finds the listener.
		this.permissionResultListeners.put(requestCode, permissionResultListenerHolder.value);

		requestPermissions(permission, requestCode);

		return completion.getTask();
	}
}
