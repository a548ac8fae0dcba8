package at.anext.xtouch.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that currently ignores every broadcast.
 */
public class AutoStart extends BroadcastReceiver {

	/**
	 * Returns at once; neither the context nor the intent is read.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
