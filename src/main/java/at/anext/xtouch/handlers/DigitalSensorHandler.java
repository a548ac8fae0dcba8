/*
 * Shows a single-width LED image for a digital sensor object. setupUI wires nothing, and each
 * updateUI reads the STATE status and swaps the image background between the on and off drawables.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ImageView;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class DigitalSensorHandler extends AbstractHandler {

	public DigitalSensorHandler() {
		this.width=WIDTH_SINGLE;
	}
	
	@Override
	public ID getTypeID() {
		return ID.DigitalSensor;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.digitalsensor;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
	}


	
	@Override
	public void updateUI(NXObject obj, final View root) {
		// A missing STATE leaves the image unchanged; true selects the on drawable and false the
		// off one.
		final NXStatus stateStatus = obj.getStatus("STATE");
		if(stateStatus != null){
			final ImageView toggle = (ImageView)root.findViewById(R.id.toggleView);
			post(new Runnable() {
				@Override
				public void run() {
					if(stateStatus.booleanValue()){
						toggle.setBackgroundResource(R.drawable.sensor_led_on);
					} else {
						toggle.setBackgroundResource(R.drawable.sensor_led_off);
					}				
				}
			});
		}
	}
	
	
}
