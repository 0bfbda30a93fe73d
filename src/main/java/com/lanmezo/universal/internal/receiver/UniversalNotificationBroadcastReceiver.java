/*
 * Receives the broadcasts from a notification's accept or deny button and passes the attached
 * GuestReady to the agent manager. Action.createPendingIntent puts the action's name and the data
 * into the intent as extras, and onReceive reads them back, maps the name to an Action and calls
 * accept or deny. Nothing happens when the intent has no action name, has an unknown name, or
 * carries data that is not a GuestReady.
 */
package com.lanmezo.universal.internal.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.fcm.messages.GuestReady;

import java.util.Objects;

public class UniversalNotificationBroadcastReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {

		final String actionName = intent.getStringExtra(Action.EXTRA_ACTION);
		if (actionName == null) {
			return;
		}

		Action action;
		try {
			// valueOf throws for a name that matches no constant, so an intent with a bad name is
			// logged and dropped instead of crashing the receiver.
			action = Action.valueOf(actionName);
		} catch (IllegalArgumentException e) {
			UniversalSdk.getLogger().warn("Unknown action: " + actionName);
			return;
		}

		final Parcelable data = intent.getParcelableExtra(Action.EXTRA_DATA);
		switch (action) {

			case GUEST_READY_ACCEPT:
				if (data instanceof GuestReady) {
					UniversalSdk.getAgentManager().accept((GuestReady) data);
				}
				break;

			case GUEST_READY_DENY:
				if (data instanceof GuestReady) {
					UniversalSdk.getAgentManager().deny((GuestReady) data);
				}
				break;

		}

	}

	public enum Action {

		GUEST_READY_ACCEPT,
		GUEST_READY_DENY;

		/**
		 * createPendingIntent writes these keys and onReceive reads them, so both sides must use
		 * the same keys.
		 */
		private static final String EXTRA_ACTION = "extra_action";
		private static final String EXTRA_DATA = "extra_data";

		public PendingIntent createPendingIntent(Context context, Parcelable input) {
			Intent intent = new Intent(context, UniversalNotificationBroadcastReceiver.class);
			intent.putExtra(EXTRA_ACTION, this.name());
			intent.putExtra(EXTRA_DATA, input);
			// The request code comes from the action name and the data, so each notification's
			// button has its own PendingIntent that carries its own GuestReady, and FLAG_ONE_SHOT
			// allows one send of that button only.
			return PendingIntent.getBroadcast(context,
				Objects.hash(this.name(), input), intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		}

	}

}
