/*
 * Shows messages taken from an object's message status as rows in the activity's contentLayout,
 * keeping one inflated row per message id in idToMessageMap. updateUI creates or reuses a row and
 * posts the attach step to the layout's queue, or removes the row when the status flags the
 * message as deleted. Tapping a row opens a dialog whose Delete and Acknowledge buttons drop the
 * row and its map entry and write the matching command to the server. The drawer handle icon turns
 * white while rows exist and reverts when the dialog removes the last one. Subclasses choose which
 * status holds the message.
 */
package at.anext.xtouch.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public abstract class AbstractMessageHandler extends AbstractHandler{

	/**
	 * Shared by all instances; its time zone is set to the server's before each use in OnMsgClick.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat();

	/**
	 * Message id to row view; each handler has its own map, since clone creates a new instance.
	 */
	private HashMap<Integer,View> idToMessageMap = new HashMap<Integer,View>();

	@Override
	public void updateUI(NXObject obj, final View view) {

		NXStatus msgStatus = getMessageStatus(obj);

		try {

			if (msgStatus != null) {
				final String text = msgStatus.stringValue();
				
				// An empty message text leaves the layout unchanged.
				if (text.length() ==0)
					return;
				
				final int id = Integer.valueOf(msgStatus.get("id").value);
				
				try {
					// A status without a flag throws here, and the empty catch lets it continue as
					// a normal message.
					String flag = msgStatus.get("flag").value;
					
					if ("deleted".equals(flag)) {
						View msgView = idToMessageMap.remove(id);
						if (msgView!=null) {
							ViewParent parent = msgView.getParent();
							if (parent instanceof LinearLayout) {
								LinearLayout content = (LinearLayout)parent;
								content.removeView(msgView);
							}
						}
						return;
					}
						
				} catch(Exception exc) {}
				
				// A missing or unparseable timestamp falls back to the current time; severity
				// below uses the same pattern with a default of 20.0.
				long _ts = System.currentTimeMillis();
				try	{_ts = Long.valueOf(msgStatus.get("timestamp").value);} catch(Exception exc) {}
				final long ts = _ts; 

				double _severity = 20.0;
				
				try	{_severity = Double.valueOf(msgStatus.get("severity").value);} catch(Exception exc) {}
				
				// Example: severity 30 picks msg_warn, while 20 or a missing severity picks
				// msg_info.
				final int icon = _severity > 20.0 ? R.drawable.msg_warn : R.drawable.msg_info; 

				// Only state 1 adds the Acknowledge button to the row's dialog.
				final boolean toack = (msgStatus.intValueFor("state") == 1);
				
				final LinearLayout contentLayout = (LinearLayout) activity
						.findViewById(R.id.contentLayout);
				
				View _messageView;
				
				if (idToMessageMap.containsKey(id))
					_messageView = idToMessageMap.get(id);
				else {
					_messageView = activity.getLayoutInflater().inflate(
							R.layout.message, null);
					idToMessageMap.put(id, _messageView);
				}
				
				// A row already inside contentLayout is left as it is for this update, text
				// included.
				if (_messageView.getParent()!= contentLayout) {
					final View messageView = _messageView;
					
					contentLayout.post(new Runnable() {
	
						public void run() {
							
							try {
								
								// A message deleted after this was posted is not shown again.
								if (idToMessageMap.get(id) != messageView)
									return;

								// Detaches the row from a LinearLayout parent first, because a
								// view with a parent cannot be passed to addView.
								if (messageView.getParent() instanceof LinearLayout) {
									LinearLayout parent = (LinearLayout)messageView.getParent();
									parent.removeView(messageView);
								}

								// One listener serves the row, its text button and its icon, so a
								// tap on any of them opens the same dialog.
								OnMsgClick onClick = new OnMsgClick(toack, ts, id,
										contentLayout, messageView, text);
								messageView.setOnClickListener(onClick);

								Button textView = (Button) messageView
										.findViewById(R.id.text);
								textView.setText(text);
								textView.setOnClickListener(onClick);

								ImageView imageView = (ImageView) messageView.findViewById(R.id.image);
								imageView.setOnClickListener(onClick);
								imageView.setImageResource(icon);
								
								contentLayout.addView(messageView);

								if (idToMessageMap.size() > 0) {
									((ImageView) activity
											.findViewById(R.id.drawerHandle))
											.setImageResource(R.drawable.msg_thumb_white);
								}
							} catch(Exception exc) {
								XLog.warn(exc);
							}

						}
					});
				}
			}
		} catch (Exception exc) {
			XLog.warn(exc);

		}

	}

	protected abstract NXStatus getMessageStatus(NXObject obj);

	/**
	 * Zero makes hasView false, so message handlers get no tile of their own.
	 */
	@Override
	public int getLayoutID() {
		return 0;
	}

	/**
	 * Writes the command to this handler's uid with the message id and the username as parameters.
	 */
	private void writeMessageCommand(int id, String command) {

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", String.valueOf(id));
		parameters.put("username", NXI.get().getConfig().getUsername());

		NXI.get().doWriteObject(uid, command, parameters, null);
	}

	/**
	 * Keeps one message's values from the moment its row was attached, for the dialog shown on a
	 * tap.
	 */
	private final class OnMsgClick implements View.OnClickListener {
		private final boolean toack;
		private final int id;
		private final long ts;
		private final LinearLayout contentLayout;
		private final View message;
		private final String text;

		private OnMsgClick(boolean toack, long ts, int id,
				LinearLayout contentLayout, View message, String text) {
			this.toack = toack;
			this.id = id;
			this.ts = ts;
			this.contentLayout = contentLayout;
			this.message = message;
			this.text = text;
		}

		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					contentLayout.getContext());

			// Set on every click because the formatter is static and shared by all handlers.
			format.setTimeZone(NXI.serverTimeZone);

			builder.setTitle(format.format(ts));
			builder.setMessage(text);

			// Delete is always offered; it removes the row and map entry, sends DELETE, then
			// resets the drawer handle once no rows remain.
			builder.setPositiveButton(R.string.Delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							contentLayout.removeView(message);
							idToMessageMap.remove(id);

							writeMessageCommand(id, "DELETE");
							if (idToMessageMap.size() == 0) {
								((ImageView) activity
										.findViewById(R.id.drawerHandle))
										.setImageResource(R.drawable.msg_thumb);
							}
						}
					});
			// Acknowledge works like Delete but sends ACKNOWLEDGE.
			if (toack) {
				builder.setNeutralButton(R.string.Acknowledge,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								contentLayout.removeView(message);
								idToMessageMap.remove(id);

								writeMessageCommand(id, "ACKNOWLEDGE");
								if (idToMessageMap.size() == 0) {
									((ImageView) activity
											.findViewById(R.id.drawerHandle))
											.setImageResource(R.drawable.msg_thumb);
								}
							}
						});
			}
			builder.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// User cancelled the dialog
						}
					});

			builder.show();

		}
	}

	@Override
	public void setupUI(NXObjDef def, View view) {}

}
