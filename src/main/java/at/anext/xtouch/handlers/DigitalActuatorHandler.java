/*
 * Switching actuator for digital actuators and power outlets: a click on the toggle writes its
 * checked state as a SWITCH event, and POWER status updates move the toggle to match, posting only
 * when they differ.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ToggleButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

import java.util.HashMap;

public class DigitalActuatorHandler extends AbstractHandler {
	
	public DigitalActuatorHandler() {
		width=WIDTH_SINGLE;
	}
	
	@Override
	public void updateUI(NXObject obj, View v) {		
		final NXStatus powerStatus = obj.getStatus("POWER");
		if(powerStatus!=null){
			final ToggleButton toggle = (ToggleButton) v.findViewById(R.id.toggleButton);
			// Comparing first avoids posting when the toggle already shows the reported state.
			if(toggle.isChecked()!=powerStatus.booleanValue()){
				post(new Runnable() {
					
					@Override
					public void run() {
						toggle.setChecked(powerStatus.booleanValue());						
					}
				});
			}
		}
	}	
	
	@Override
	public ID[] getTypeIDs() {
		return new ID[] {ID.DigitalActuator ,ID.PowerOutlet,ID.PowerOutletGroup};
	}
	
	@Override
	public ID getTypeID() {
		return null;
	}
	
	@Override
	public int getLayoutID() {
		return R.layout.digitalactuator;
	}
	
	@Override
	public void setupUI(final NXObjDef def, View view) 
	{
		final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggleButton);
		toggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				// ToggleButton flips its checked state before the click listener runs, so this is
				// the new state, sent as "true" or "false".
				map.put("value", String.valueOf(toggle.isChecked()));
				NXI.get().doWriteObject(def.getUid(), "SWITCH", map, null);
			}
		});
	}
}
