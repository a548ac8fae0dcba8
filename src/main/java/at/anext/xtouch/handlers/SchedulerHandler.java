package at.anext.xtouch.handlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lists the trigger times parsed from the DEFINITION JSON and edits them with ADDTIME, SETTIME and
 * DELETETIME writes.
 */
public class SchedulerHandler extends AbstractHandler {

	/**
	 * Seven localized weekday names, Monday first. getDayString indexes into this array, so it
	 * stays empty until setupUI fills it.
	 */
	private String[] items = new String[0];
	private NXObjDef def;
	private Dialog dialog;

	public SchedulerHandler() {
		width = WIDTH_DOUBLE;
	}

	@Override
	public void updateUI(NXObject object, View layout) {
		// If the dialog is shown while we update the UI, close and reopen the
		// dialog.
		if (dialog != null && dialog.isShowing()) {
			// Reopens with the def saved by setupUI, so the rows are rebuilt from the current
			// cache.
			post(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					openDialog(def);
				}
			});

		}
	}

	@Override
	public ID getTypeID() {
		return ID.Scheduler;
	}

	@Override
	public int getLayoutID() {
		return R.layout.scheduler;
	}

	@Override
	public void setupPopup(Dialog dialog, final NXObjDef def, Bundle bundle) {

		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content);
		// Cleared first because the popup is rebuilt on every open and would otherwise show its
		// rows twice.
		content.removeAllViews();

		NXObject obj = NXCache.get().getObject(def.getUid());
		NXStatus statdef = obj.getStatus("DEFINITION");
		try {
			if (statdef != null) {
				String json = statdef.stringValue();
				// Entries are grouped by trigger name. HashMap order means the blocks appear in no
				// fixed order.
				HashMap<String, Collection<TimeDef>> result = new HashMap<String, Collection<TimeDef>>();
				JSONTokener tk = new JSONTokener(json);
				JSONArray arr = (JSONArray) tk.nextValue();

				// Create timedef arrays for each trigger in a HashMap
				for (int i = 0; i < arr.length(); i++) {
					JSONObject itm = arr.getJSONObject(i);
					String trigger = itm.getString("name");
					TimeDef tdef = new TimeDef();
					tdef.id = itm.getInt("id");
					tdef.time = itm.getString("time");

					// ignore advanced mode for the moment
					if (tdef.time.contains(",") || tdef.time.contains("-")) {
						// Times containing ',' or '-' are never shown or editable here.
						continue;
					}
					tdef.days = new boolean[7];

					// read the days, 1 is Sunday
					JSONArray days = itm.getJSONArray("days");
					// Day numbers run 1=Sunday to 7=Saturday and are mapped to index 0=Monday to
					// 6=Sunday. For example, day 2 goes to index 0 and day 1 to index 6. A number
					// outside 1..7 throws and ends parsing through the catch below.
					for (int d = 0; d < days.length(); d++) {
						int day = days.getInt(d);

						// shift arrays so that Monday is first
						if (day == 1) {
							tdef.days[6] = true;
						} else
							tdef.days[day - 2] = true;
					}
					
					Collection<TimeDef> list = result.get(trigger);
					if (list == null) {
						list = new LinkedList<TimeDef>();
						result.put(trigger, list);
					}
					list.add(tdef);
					
				}
				
				for (Map.Entry<String, Collection<TimeDef>> e: result.entrySet()) {
					addBlock(dialog, content, e.getKey(), e.getValue().toArray(new TimeDef[0]));
				}
			}
		} catch (Exception exc) {
			XLog.warn(exc);
		}
	}

	public int getPopupId() {
		return R.layout.scheduler_screen;
	}

	@Override
	public void setupUI(final NXObjDef def, View layout) {

		this.def = def;

		// Get the localized texts for the weekdays and save them in an array.
		items = new String[] { get(R.string.Monday), get(R.string.Tuesday),
				get(R.string.Wednesday), get(R.string.Thursday),
				get(R.string.Friday), get(R.string.Saturday),
				get(R.string.Sunday) };

		// If any of the items is clicked, open the popup to manage
		View.OnClickListener ol = new View.OnClickListener() {
			public void onClick(View v) {
				openDialog(SchedulerHandler.this.def);
			}
		};
		layout.setOnClickListener(ol);
		ImageButton btn = (ImageButton) layout.findViewById(R.id.edit);
		btn.setOnClickListener(ol);
	}
	
	private void openDialog(NXObjDef def) {
		Bundle args = new Bundle();
		// The bundle carries the inherited uid; def only supplies the title.
		args.putString("uid", uid);
		args.putString("title", def.getName());
		activity.showDialog(getDialogId(), args);
	}
	
	/*
	 * Shorthand for getResources().getString()
	 */
	private String get(int id) {
		return activity.getResources().getString(id);
	}

	/*
	 * Convert the boolean array into a string like mo,tu,we,su so it can be
	 * displayed in the popup
	 */
	private String getDayString(boolean[] days) {
		// Joins the first two characters of each selected localized name, for example "Mo,We".
		// Each name needs at least two characters.
		StringBuilder ret = new StringBuilder();
		boolean first = true;

		for (int i = 0; i < 7; i++) {
			if (days[i]) {
				if (first) {
					first = false;
				} else {
					ret.append(",");
				}
				// only take the first two letters
				ret.append(items[i].substring(0, 2));
			}
		}
		return ret.toString();
	}

	/*
	 * Generate the cron command for a time-weekday combination
	 */
	private String getCron(String time, boolean[] days) {
		// Expects "HH:mm" and ignores any seconds. For example, "12:00" with Monday to Friday
		// gives the URL-encoded form of "0 0 12 * * 2,3,4,5,6". htmlEncode leaves that unchanged
		// because it contains no <, >, & or quotes.
		StringBuilder ret = new StringBuilder();

		String[] ts = time.split(":");

		int hour = Integer.valueOf(ts[0]);
		int min = Integer.valueOf(ts[1]);

		// we have 0 as second and then the minutes as the first position and
		// then the hours
		ret.append("0%20" + min + "%20" + hour + "%20%2A%20%2A%20");

		// Set to true once the first day is written, so "%2C" separates only later days. With no
		// days selected, the output ends after the month field.
		boolean first = false;

		// now add the days
		for (int i = 0; i < 7; i++) {
			if (days[i]) {
				if (first)
					ret.append("%2C");
				else
					first = true;
				// Reverses the parse mapping: index 6 becomes 1 and index i becomes i + 2.
				if (i == 6)
					// Sunday is the last entry of the array, but cron expects 1
					ret.append("1");
				else
					ret.append(i + 2);
			}
		}

		return TextUtils.htmlEncode(ret.toString());
	}
	
	private void addBlock(final Dialog dialog, LinearLayout content, final String name, TimeDef... items) {
		// Add a block with multiple rows to schedule multiple times within the
		// same trigger
		LayoutInflater inflater = dialog.getLayoutInflater();

		View block = inflater.inflate(R.layout.scheduler_block, null);
		final LinearLayout blockContent = (LinearLayout) block
				.findViewById(R.id.blockContent);

		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 5, 10, 5);
		block.setLayoutParams(params);
		content.addView(block);

		TextView text = (TextView) block.findViewById(R.id.text);
		text.setText(name);
		
		// Kept so updateUI can dismiss and reopen this dialog while it is showing.
		this.dialog = dialog;
		
		// When the add button is clicked, add a new time.
		ImageButton btn = (ImageButton) block.findViewById(R.id.addButton);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> pars = new HashMap<String, String>();
				
				//New items are Mon-Fr at 12 o'clock
				String time = "12:00";			
				// Monday to Friday.
				boolean[] days = new boolean[] { true, true, true, true, true, false, false };
				pars.put("value", getCron(time, days));
				
				try {
					//the trigger has to be URLEncoded, otherwise the request fails
					pars.put("trigger", URLEncoder.encode(name, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, the trigger parameter is left out and ADDTIME is still
					// written.
					XLog.error("Can not encode: ", e);

				}
				
				NXI.get().doWriteObject(uid, "ADDTIME", pars, null);
				
				//dismiss the dialog and re-open it after a few 100ms
				dialog.cancel();
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						openDialog(def);
						
					}
				}, 600);
			}
		});
		
		// Rows go into blockContent; content is only used for the context of the pickers and
		// dialogs.
		for (TimeDef item: items)
			addRow(inflater, content, name, blockContent, item);
		
	}

	/**
	 * One schedule entry: its id for SETTIME and DELETETIME, the time text, and seven day flags
	 * with Monday at 0.
	 */
	private class TimeDef {
		int id;
		String time;
		boolean[] days;
	}
	
	/*
	 * Add a new row that displays the time for execution and the weekdays of a
	 * time. Time, Weekdays and the delete button are interactive.
	 */
	private void addRow(LayoutInflater inflater, final LinearLayout content, final String name,
			final LinearLayout blockContent, final TimeDef def) {

		final View row = inflater.inflate(R.layout.scheduler_row, null);
		blockContent.addView(row);

		// get the button that displays the time and set the text, but only get
		// the first 5 characters because we can have the seconds too.
		final Button time = (Button) row.findViewById(R.id.time);
		// substring needs at least five characters, so "07:30:00" shows "07:30"; a shorter
		// non-empty time throws.
		time.setText(def.time != null && def.time.length() > 0 ? def.time
				.substring(0, 5) : "");
		time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int hour = 12;
				int min = 0;

				// show a TimePickerDialog and update the time value
				CharSequence txt = time.getText();
				// Falls back to 12:00 when the button is empty; otherwise the text must be
				// "HH:mm".
				if (txt != null && txt.length() > 0) {
					String[] ts = txt.toString().split(":");
					hour = Integer.valueOf(ts[0]);
					min = Integer.valueOf(ts[1]);
				}

				TimePickerDialog timePickerDialog = new TimePickerDialog(
						content.getContext(), new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// Zero-padded so the button and getCron get "HH:mm"; for example,
								// 7 and 5 give "07:05".
								StringBuilder sb = new StringBuilder();
								if (hourOfDay < 10)
									sb.append("0");
								sb.append(hourOfDay);
								sb.append(":");
								if (minute < 10)
									sb.append("0");
								sb.append(minute);

								// write the new time and reload the scheduler
								time.setText(sb.toString());

								HashMap<String, String> pars = new HashMap<String, String>();
								// The day flags are sent unchanged; only the time differs.
								pars.put("value", getCron(time.getText()
										.toString(), def.days));
								pars.put("id", String.valueOf(def.id));

								NXI.get().doWriteObject(uid, "SETTIME", pars,
										null);
							}
						}, hour, min, true);

				timePickerDialog.show();
			}

		});

		// If the delete button is 'clicked', the line should be removed from
		// the display
		ImageButton deleteBtn = (ImageButton) row
				.findViewById(R.id.deleteButton);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Delete the time from the trigger definition and reload the
				// scheduler
				HashMap<String, String> pars = new HashMap<String, String>();
				pars.put("id", String.valueOf(def.id));
				// The row stays on screen until updateUI rebuilds the dialog while it is showing.
				NXI.get().doWriteObject(uid, "DELETETIME", pars, null);
			}
		});

		// Set the days in the first line of the text and start the dialog to
		// set the days when clicked
		final Button weekdays = (Button) row.findViewById(R.id.weekdays);

		weekdays.setText(getDayString(def.days));
		weekdays.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Load the current settings into the dialog
				final boolean[] copy = new boolean[7];
				System.arraycopy(def.days, 0, copy, 0, 7);

				AlertDialog.Builder ab = new AlertDialog.Builder(content
						.getContext());
				ab.setTitle(R.string.SetDays);
				ab.setMultiChoiceItems(items, copy,
						new DialogInterface.OnMultiChoiceClickListener() {

							// Empty on purpose; the dialog updates copy itself as boxes are
							// toggled.
							public void onClick(DialogInterface dialog,
									int whichButton, boolean isChecked) {
							}
						})
						.setPositiveButton(
								get(R.string.OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Without any weekday the cron would lack its
										// day-of-week field: the row keeps its days.
										if (getDayString(copy).length() == 0)
											return;
										// We have now set a new value, save it
										// in the weekdays array of the row
										System.arraycopy(copy, 0, def.days, 0,
												7);
										// Show it also in the first line of the
										// row
										weekdays.setText(getDayString(def.days));

										// write the updated settings and reload
										// the scheduler
										HashMap<String, String> pars = new HashMap<String, String>();
										pars.put(
												"value",
												getCron(time.getText()
														.toString(), def.days));
										pars.put("id",
												String.valueOf(def.id));
										NXI.get().doWriteObject(
												definition.getUid(),
												"SETTIME", pars, null);
									}
								})
						.setNegativeButton(get(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
				ab.show();
			}
		});
	}
}
