/*
 * Shows one message as a dialog built from the message_popup layout, using the title, text and
 * flags read from the launching intent in onCreate. The Acknowledge and Delete buttons report back
 * to the server through writeMessageCommand. Delete also cancels the status-bar notification
 * stored under the typeid tag and the message id. Every button, and the optional countdown,
 * dismisses the dialog and finishes the activity, so the activity lasts only as long as its
 * dialog.
 */
package at.anext.xtouch.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.anext.nxi.NXI;
import at.anext.xtouch.R;

import java.util.HashMap;

/**
 * Activity to show Popups for a Message Actuator.
 * 
 */
public class MessagePopupActivity extends Activity {

	/**
	 * Object uid that commands are written to; the message id is sent as a parameter instead.
	 */
	private String uid;
	private int id;
	private String text;
	private String title;
    private String typeid;
    private boolean toack;
    /**
     * Seconds before the dialog closes by itself; 0 or less means no countdown is started.
     */
    private int time;
    private CountDownTimer cdt;
	/**
	 * Builds a Custom Dialog for the message.
	 */
	void openCustomDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View messagePopupView = inflater.inflate(R.layout.message_popup, null);
		builder.setView(messagePopupView);

		final Dialog dialog = builder.create();

		TextView txtview = (TextView) messagePopupView.findViewById(R.id.text);
		txtview.setText(text);

		Button ack_button = (Button) messagePopupView.findViewById(R.id.acknowledge);
		// Without the acknowledge flag the button is removed from the layout, so only Delete and
		// Close remain.
		if (!toack)
			ack_button.setVisibility(View.GONE);
		else
			ack_button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					MessagePopupActivity.this.writeMessageCommand(id, "ACKNOWLEDGE");
					dialog.dismiss();
                    finish();

				}
			});

		Button del_button = (Button) messagePopupView.findViewById(R.id.delete);
		del_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels by the tag and id pair, so it only matches a notification posted with
				// typeid as tag and id as number.
				notificationManager.cancel(typeid, id);
				MessagePopupActivity.this.writeMessageCommand(id, "DELETE");
				dialog.dismiss();
                finish();

			}
		});

		Button cancel_button = (Button) messagePopupView.findViewById(R.id.close);
		cancel_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				dialog.dismiss();
                finish();

			}
		});

		dialog.show();

		if (time > 0) {
            final TextView tv = (TextView) messagePopupView.findViewById(R.id.timeCounter);
            tv.setText(Integer.toString(time));
            // Example: durability 5 gives a 5000 ms timer ticking each second; the label starts at
            // "5" and each tick shows the whole seconds left, truncated, so 3999 ms shows 3.
            cdt = new CountDownTimer(time * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    tv.setText(Integer.toString((int)(millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    finish();
                }
            }.start();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		uid = getIntent().getStringExtra("uid");
		id = getIntent().getIntExtra("id", 0);
		text = getIntent().getStringExtra("text");
		title = getIntent().getStringExtra("title");
        typeid = getIntent().getStringExtra("typeid");
        toack = getIntent().getExtras().getBoolean("toack");
        // A missing extra defaults to 0, which skips the countdown in openCustomDialog.
        time = getIntent().getIntExtra("durability", 0);
		openCustomDialog();

	}

	@Override
	protected void onDestroy() {
		if (cdt != null) {
			// Stops the timer so onFinish cannot dismiss and finish again after the activity is
			// destroyed.
			cdt.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Tells the server that the current message was seen or deleted.
	 *
	 * @param id The message_id of the message.
	 * @param command The command to be sent. Either ACKNOWLEDGE or DELETE.
	 */
	private void writeMessageCommand(int id, String command) {

		// Sends the command to uid with the message id and the configured username as parameters.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", String.valueOf(id));
		parameters.put("username", NXI.get().getConfig().getUsername());

		NXI.get().doWriteObject(uid, command, parameters, null);
	}
}
