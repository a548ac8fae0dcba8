/*
 * Displays an analogue sensor's VALUE status with its unit on a double-width, read-only tile;
 * setupUI adds no listeners.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.TextView;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class AnalogueSensorHandler extends AbstractHandler{

	public AnalogueSensorHandler() {
		width = WIDTH_DOUBLE;
	}

	public void updateUI(NXObject obj, View view) {

		final NXStatus analogueOut = obj.getStatus("VALUE");
		
		if (analogueOut!= null) {
			
			final TextView text = (TextView)view.findViewById(R.id.text);
			
			post(new Runnable() {
				
				public void run() {
					// Formats the same way as the actuator tile: the double as text, a space, then
					// the unit.
					text.setText(new StringBuilder(String.valueOf(analogueOut.doubleValue())).append(" ").append(analogueOut.getUnit()).toString());
				}
			});
			
		}
	}

	@Override
	public void setupUI(NXObjDef def, View view) {
		
	}
	

	public ID getTypeID() {
		return ID.AnalogueSensor;
	}

	@Override
	public int getLayoutID() {
		return R.layout.analoguesensor;
	}

}
