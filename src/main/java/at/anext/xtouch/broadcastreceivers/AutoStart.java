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
	 * Called for BOOT_COMPLETED (the manifest's filter); starts LoginPreferences in a new task.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startActivity(new Intent(context, LoginPreferences.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
