package at.anext.xtouch.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.anext.xtouch.activities.LoginPreferences;

/**
 * Broadcast receiver that starts the panel's launcher activity after boot.
 */
public class AutoStart extends BroadcastReceiver {

	/**
	 * On BOOT_COMPLETED starts LoginPreferences in a new task.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			context.startActivity(new Intent(context, LoginPreferences.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
