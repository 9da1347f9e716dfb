/*
 * Watches NFC adapter state broadcasts and keeps a status notification in step with them. When NFC
 * turns off, a notification linking to the NFC settings is posted; when it turns on, that
 * notification is cancelled. register is the only way to create a receiver, and it attaches a new
 * instance to the given context for ACTION_ADAPTER_STATE_CHANGED. After every such broadcast the
 * supplied NfcStatusProvider is told to refresh, so its published state follows the adapter.
 */
package net.dalsalix.mc.ble2;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import net.dalsalix.app.R;
import net.dalsalix.mc.ui.MainWebViewActivity;
import net.dalsalix.mc.util.Log2;

/**
 * Shows a notification when NFC is switched off
 */
@TargetApi(18)
public class NfcStateReceiver extends BroadcastReceiver {
	private static final String TAG = "ai";
	private static final String CHANNEL_ID = "nfc_state";

	private Context context;
	private NfcStatusProvider stateListener;
	private NotificationManager notificationManager;

	private NfcStateReceiver(Context context, NfcStatusProvider stateListener) {
		Log2.info(TAG, "Create NFC-State Broadcast Receiver");
		this.context = context;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.stateListener = stateListener;
	}

	@TargetApi(18)
	public static void register(Context context, NfcStatusProvider stateListener) {
		// The adapter-state action exists only from API 18, and a device without the NFC feature
		// has no adapter to report, so in either case no receiver is registered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log2.debug(TAG, "API Level is lower 18. ACTION_ADAPTER_STATE_CHANGED not available. Don't create NFC-State Broadcast Receiver");
			return;
		}


		if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			Log2.debug(TAG, "Device does not support NFC. Don't create NFC-State Broadcast Receiver");
			return;
		}


		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
		context.registerReceiver(new NfcStateReceiver(context, stateListener), filter);
	}

	private boolean isAirplaneModeOn() {
		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private void cancelNotification() {
		// Uses id 0, the same id showNfcDisabledNotification posts with, so only that notification
		// is removed.
		notificationManager.cancel(0);
	}

	private void showNfcDisabledNotification() {
		// No notification while airplane mode is on
		if(isAirplaneModeOn()) {
			return;
		}

		Intent intent;
		// ACTION_NFC_SETTINGS exists from API 16; older devices fall back to the general wireless
		// settings screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			intent = new Intent(Settings.ACTION_NFC_SETTINGS);
		else
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Puts the declared parent activities of MainWebViewActivity beneath the settings screen,
		// so backing out of settings returns into the app.
		stackBuilder.addParentStack(MainWebViewActivity.class);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// on each call. FLAG_IMMUTABLE is required from API 31.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// From API 26 a notification shows only on a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.notification_nfc_disabled_title), NotificationManager.IMPORTANCE_DEFAULT));

		// The builder must use CHANNEL_ID, the channel created just above; that channel is named
		// after the notification title.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentTitle(context.getString(R.string.notification_nfc_disabled_title))
				.setContentText(context.getString(R.string.notification_nfc_disabled_subtitle))
				.setSubText(context.getString(R.string.notification_nfc_disabled_description))
				.setTicker(context.getString(R.string.notification_nfc_disabled_ticker))
				.setContentIntent(pendingIntent);
		// Posting again with id 0 replaces an earlier notification rather than adding a second
		// one.
		notificationManager.notify(0, builder.build());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
			return;
		}

		// A broadcast without the extra counts as STATE_OFF and so posts the notification;
		// STATE_TURNING_ON and STATE_TURNING_OFF change nothing here.
		final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
		switch (state) {
			case NfcAdapter.STATE_OFF:
				showNfcDisabledNotification();
				break;

			case NfcAdapter.STATE_ON:
				cancelNotification();
				break;

			case NfcAdapter.STATE_TURNING_ON:
				break;
		}

		// Runs for every adapter-state broadcast, transitional states included.
		this.stateListener.refreshState();
	}
}
