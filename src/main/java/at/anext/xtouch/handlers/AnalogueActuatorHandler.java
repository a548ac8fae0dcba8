/*
 * Shows an analogue actuator's VALUE status with its unit on a double-width tile, and lets the
 * user set it by typing a number in a dialog. A tap on the tile or on its text opens the dialog,
 * and Ok writes SET with the typed text as the value parameter.
 */
package at.anext.xtouch.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

import java.util.HashMap;

public class AnalogueActuatorHandler extends AbstractHandler {
	
	public AnalogueActuatorHandler() {
		// Set in the constructor, so every clone made through newInstance also gets 180 dip, twice
		// WIDTH_SINGLE.
		width = WIDTH_DOUBLE;		
	}

	@Override
	public ID getTypeID() {
		return ID.AnalogueActuatorHandler;
	}

	@Override
	public int getLayoutID() {
		return R.layout.analogueactuator;
	}

	public void setupUI(final NXObjDef def,View view) {
				
		View.OnClickListener listener = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage(R.string.enterValue);
				
				final EditText input = new EditText(activity);
				// The number input type limits the keyboard to digits; the entered text is sent as
				// typed, without parsing.
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String value = input.getText().toString();
					
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("value", value);								

					NXI.get().doWriteObject(def.getUid(), "SET", parameters, null);

					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    // Canceled.
					}
				});
				
				
				AlertDialog alertDialog = alert.create();
				alertDialog.show();	
			}
		};
		
		view.setOnClickListener(listener);
		
		TextView text = (TextView) view.findViewById(R.id.text);
		// The text view gets the same listener, so tapping the text also opens the dialog.
		text.setOnClickListener(listener);
		
	}


	public void updateUI(NXObject obj, View view) {

		final NXStatus analogueOut = obj.getStatus("VALUE");

		if (analogueOut != null) {
			final TextView text = (TextView) view.findViewById(R.id.text);

			post(new Runnable() {

				public void run() {
					// Example: value 21.5 with unit "V" shows "21.5 V"; a whole value such as 20
					// shows as "20.0".
					text.setText( new StringBuilder(String.valueOf(analogueOut
							.doubleValue())).append(" ")
							.append(analogueOut.getUnit()).toString());
				}
			});

		}

	}

}
