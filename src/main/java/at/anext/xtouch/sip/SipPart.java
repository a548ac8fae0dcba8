/*
 * Hosts the SIP side of the activity. It registers IncomingCallReceiver for a private broadcast
 * action and opens a SipManager profile whose PendingIntent sends that action, so incoming calls
 * reach the receiver. Account values come from preferences, with blanks replaced by the NXI
 * connection config. Registration callbacks turn into status messages that runnables post to the
 * content layout. pendingJobs tracks these runnables so destroy can cancel them, and the closing
 * flag stops new posts. Gateway UI methods post view changes to the main looper, and call methods
 * delegate to the manager or the receiver.
 */
package at.anext.xtouch.sip;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.anext.nxi.NXI;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SipPart implements SipGateway{

	public String sipAddress = null;
	private Activity activity;
	private LinearLayout contentLayout;
	private View message;

	public SipManager manager = null;
	public SipProfile sipProfile = null;
	public IncomingCallReceiver callReceiver = null;
	private SipRegListener sipRegListener;
	/**
	 * Must match both the receiver's filter and the action of the PendingIntent given to
	 * manager.open.
	 */
	private static final String ACTION_INCOMING_CALL = "xtouch.INCOMING_CALL2";
	private IntentFilter filter;
	private String password;
	private String domain;
	private String username;
	
	/**
	 * Written from registration callbacks and drained on the UI thread. Iterating a synchronized
	 * list needs its lock, as destroy does.
	 */
	private List<Runnable> pendingJobs = Collections.synchronizedList(new LinkedList<Runnable>());
	/**
	 * Only ever set to true, by closeLocalProfile. Once set, updateStatus and
	 * addContentLayoutRunnable post nothing.
	 */
	private boolean closing=false;

	/**
	 * Works only where the SIP API is supported. The receiver is registered before the profile is
	 * opened, so a broadcast from the PendingIntent already has a receiver. Any failure is logged
	 * and may leave manager null, in which case isCurrentlyActive reports false.
	 */
	public SipPart(Activity activity) {
		this.activity=activity;
		if (SipManager.isApiSupported(activity)) {
			if (callReceiver == null) {
				try {
					XLog.info("xtouch.sip", "CREATING CALL RECEIVER");
					filter = new IntentFilter();
					filter.addAction(ACTION_INCOMING_CALL);
					callReceiver = new IncomingCallReceiver();
					activity.registerReceiver(callReceiver, filter);
					if (manager == null) {
						XLog.info("xtouch.sip", "CREATING SIP MANAGER");
						manager = SipManager.newInstance(activity);
						initializeLocalProfile();
					}
				} catch (Exception exc) {
					XLog.warn("SIP:ERR", exc);
				}
			}
		}
	}
	/**
	 * Ends any current call, unregisters and clears the receiver, and then closes the profile by
	 * its URI. Manager itself is kept, so isCurrentlyActive stays true.
	 */
	private void closeLocalProfile() {
		closing=true;
		try {
			if (callReceiver != null) {
				XLog.info("xtouch.sip", "CLOSING CALL RECEIVER");
				callReceiver.endCall();
				activity.unregisterReceiver(callReceiver);
				callReceiver = null;
			}
		} catch (Exception ee) {
			XLog.warn(ee);
		}
		if (manager != null) {
			try {
				if (sipProfile != null) {
					XLog.info("xtouch.sip", "CLOSING PROFILE");
					sipRegListener = null;
					if (sipProfile.getUriString() != null) {
						manager.close(sipProfile.getUriString());
					}
					sipProfile = null;
				}
			} catch (Exception ee) {
				XLog.warn("SIP:Failed to close local profile.", ee);
			}
		}
	}
	/**
	 * Re-entry closes an existing profile first. Each blank setting, whether null or whitespace
	 * only, is replaced by the matching NXI config value. contentLayout must be found before any
	 * status is posted, because addContentLayoutRunnable uses it. If building or opening the
	 * profile throws, the status shows ConnectionError.
	 */
	private void initializeLocalProfile() {
		
		if (sipProfile != null) {
			closeLocalProfile();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		username = prefs.getString("sipUser", null);

		domain = prefs.getString("sipHost", null);
		password = prefs.getString("sipPass", null);
		
		// Fall back to the NXI connection settings
		if(domain==null || domain.trim().length()==0){
			domain=NXI.get().getConfig().getHost();
		}
		if(username==null || username.trim().length()==0){
			username=NXI.get().getConfig().getUsername();
		}
		if(password==null || password.trim().length()==0){
			password=NXI.get().getConfig().getPassword();
		}
		
		XLog.info("xtouch.sip", "############## Logging in to:" + domain + "-with user:"
				+ username + "- and Pass=***<<");
		contentLayout= (LinearLayout)activity.findViewById(R.id.contentLayout);
		try {
			XLog.info("xtouch.sip", "CREATING PROFILE");
			SipProfile.Builder builder = new SipProfile.Builder(username, domain);
			builder.setPassword(password);
			sipProfile = builder.build();
			Intent i = new Intent();
			i.setAction(ACTION_INCOMING_CALL);
			// manager.open sends this broadcast for incoming calls, and the receiver's filter
			// matches its action.
			PendingIntent pi = PendingIntent.getBroadcast(activity, 0, i, Intent.FILL_IN_DATA);
			sipRegListener = new SipRegListener();
			manager.open(sipProfile, pi, sipRegListener);
		} catch (Exception ee) {
			updateStatus(R.string.ConnectionError);
		}

	}
	 /**
	  * Maps each registration state to a status string shown in the content layout.
	  */
	 class SipRegListener implements SipRegistrationListener {
		public void onRegistering(String localProfileUri) {
			XLog.info("xtouch.sip", "onRegistering");
			updateStatus(R.string.Registering);
		}

		public void onRegistrationDone(String localProfileUri, long expiryTime) {
			XLog.info("xtouch.sip", "onRegistrationDone");
			updateStatus(R.string.Ready);
		}

		public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
			XLog.info("xtouch.sip", "onRegistrationFailed: " + localProfileUri + "  ErrCode=" + errorCode + "   ErrMsg="
					+ errorMessage);
			updateStatus(R.string.RegistrationFailed);
		}
	};
	/**
	 * Resolves the text on the calling thread and queues the view update.
	 */
	private void updateStatus(int textId) {
		// activity is null once destroy has run.
		if(closing){
			return;
		}
		String text = activity.getResources().getString(textId);
		addContentLayoutRunnable(new WriteStatusRunner(text));

	}
	/**
	 * The runnable stays in pendingJobs from posting until it runs, so destroy can remove anything
	 * still queued.
	 */
	private void addContentLayoutRunnable(Runnable run) {
		if(!closing){
			XLog.info("addContentLayoutRunnable Instance="+run.hashCode()+" adding to:"+contentLayout.hashCode());
			pendingJobs.add(run);
			contentLayout.post(run);
		}
		
	}
	class WriteStatusRunner implements Runnable {

		private String txt;
		public WriteStatusRunner(String txt) {
			this.txt = txt;
		}
		@Override
		public void run() {
			XLog.info("WriteStatusRunner executing Instance="+this.hashCode());
			// Removes itself before writing, so destroy never tries to cancel a runnable that has
			// already run.
			pendingJobs.remove(this);
			writeStatus(contentLayout, txt);
		}

	}
	/**
	 * A single message view is inflated once and reused. It is detached from its parent before
	 * being added again, because a view that already has a parent cannot be added, so each status
	 * replaces the previous one.
	 */
	private void writeStatus(final LinearLayout contentLayout, String text) {
		if (message == null && activity!=null) {
			message = activity.getLayoutInflater().inflate(R.layout.message, null);
		}
		if (message != null) {
			try{
				if (message.getParent() instanceof LinearLayout) {
					LinearLayout parent = (LinearLayout) message.getParent();
					parent.removeView(message);
				}
				Button textView = (Button) message.findViewById(R.id.text);
				textView.setText(text);
				ImageView icon = (ImageView) message.findViewById(R.id.image);
				icon.setImageResource(R.drawable.msg_phone);
				contentLayout.addView(message);
			}catch(Exception exc){
				XLog.warn(exc);
			}
			
		}
		
	}
	/**
	 * Closes the profile, cancels queued status runnables under the list's lock and then drops the
	 * activity. callReceiver is non-null here only if closeLocalProfile failed before clearing it.
	 */
	@Override
	public void destroy() {
		closeLocalProfile();
		if(contentLayout!=null){
			synchronized(pendingJobs){
				for(Runnable r:pendingJobs){
					contentLayout.removeCallbacks(r);
				}
			}
			pendingJobs.clear();
		}
		if(callReceiver!=null){
			activity.unregisterReceiver(callReceiver);
		}
		activity=null;
		
	}
	/**
	 * Views are looked up on the calling thread, and visibility changes run on the main looper.
	 * (true, false) shows the bar with answer and reject; (false, true) shows the bar with only
	 * end call; (false, false) hides the bar and shows the sliding drawer again.
	 */
	@Override
	public void updateSipBar(boolean toAnswer, boolean toEndCall) {
		final ImageButton answer = (ImageButton) activity.findViewById(R.id.answer);
		final ImageButton reject = (ImageButton) activity.findViewById(R.id.reject);
		final ImageButton endcall = (ImageButton) activity.findViewById(R.id.endcall);
		final View slide = activity.findViewById(R.id.slidingDrawer);
		final View sipbar = activity.findViewById(R.id.sipbar);

		final boolean visible = toAnswer || toEndCall;
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {

			public void run() {
				sipbar.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
				slide.setVisibility((visible) ? View.INVISIBLE : View.VISIBLE);

				if (toAnswer) {
					answer.setVisibility(View.VISIBLE);
					reject.setVisibility(View.VISIBLE);
				} else {
					answer.setVisibility(View.GONE);
					reject.setVisibility(View.GONE);
				}
				if (toEndCall) {
					endcall.setVisibility(View.VISIBLE);
					
				} else {
					endcall.setVisibility(View.GONE);
				}
			}
		});

		
	}
	@Override
	public void updateCallerTextView(boolean toAnswer, boolean toEndCall, String uri) {
		final TextView callTextView = (TextView) activity.findViewById(R.id.callTextView);
		// Drops the "sip:" prefix and keeps the text before "@", so "sip:door@host" gives "door".
		final String username = uri.replace("sip:", "").split("@")[0];
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {

			public void run() {
				// toAnswer wins over toEndCall: a ringing call shows "is calling" text, a
				// connected call shows the points text, and otherwise the view is hidden.
				if (toAnswer) {
					callTextView.setVisibility(View.VISIBLE);
					callTextView.setText(username + " " + activity.getString(R.string.IsCalling));
				} else if (toEndCall) {
					callTextView.setVisibility(View.VISIBLE);
					callTextView.setText(username + " " + activity.getString(R.string.points));

				} else {
					callTextView.setVisibility(View.GONE);
				}

			}
		});
		

	}
	@Override
	public SipAudioCall takeAudioCall(Intent intent, SipAudioCall.Listener callListener) throws SipException {
		return manager.takeAudioCall(intent, callListener);
		
	}
	/**
	 * True once the manager exists, including after closeLocalProfile, which keeps it.
	 */
	@Override
	public boolean isCurrentlyActive() {
		return manager!=null;
	}
	@Override
	public void endCall() {
		callReceiver.endCall();
	}
	@Override
	public String getUriString(){
		return sipProfile.getUriString();
	}
	@Override
	public SipAudioCall makeAudioCall(String uriString, String sipAddress, SipAudioCall.Listener callListener, int timeout)
			throws SipException {
		
		return manager.makeAudioCall(uriString,sipAddress,callListener,timeout);
	}
	@Override
	public String getUsername() {
		return username;
	}
	@Override
	public String getPassword() {
		return password;
	}
	@Override
	public String getDomain() {
		return domain;
	}

}
