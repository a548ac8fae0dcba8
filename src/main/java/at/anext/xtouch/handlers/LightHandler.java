/*
 * Binds a single-width on/off light, used for both lights and light groups, to its object.
 * Clicking the toggle writes SWITCH with the new state, and updateUI copies the POWER status back
 * onto the toggle, logging each step under the x.touch tag.
 */
package at.anext.xtouch.handlers;

import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

import java.util.HashMap;

public class LightHandler extends AbstractHandler {

	public LightHandler() {
		this.width=WIDTH_SINGLE;
	}
	
	@Override
	public ID[] getTypeIDs() {
		return new ID[]{
				ID.Light,
				ID.LightGroup
		};
	}
	
	@Override
	public ID getTypeID() {
		//Not used at all
		return null;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.light;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		Log.i("x.touch", "Light - setupUI");
		final ToggleButton toggle = (ToggleButton)root.findViewById(R.id.toggleButton);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				// The value parameter carries the checked state as "true" or "false".
				map.put("value", String.valueOf(toggle.isChecked()));
				NXI.get().doWriteObject(def.getUid(),"SWITCH",map,null);
			}
		});
	}
	
	@Override
	public void updateUI(NXObject obj, final View root) {
		final NXStatus status = obj.getStatus("POWER");
		
		Log.i("x.touch", "Light - updateUI - PowerStatus=" + status);
		
		if(status != null){
			final ToggleButton toggle = (ToggleButton)root.findViewById(R.id.toggleButton);
			
			Log.i("x.touch", "Light status is now " + status.booleanValue() + " - CurrentStatus=" + toggle.isChecked() + " Widget=" + toggle);
			
			
			// Only a differing state is posted, so an update that already matches the toggle, such
			// as after the user's own click has changed it, causes no work.
			if(toggle.isChecked() != status.booleanValue()){
				Log.i("x.touch", "Posting light status change to " + status.booleanValue());
				post(new Runnable() {
					@Override
					public void run() {
						Log.i("x.touch", "Setting light status of light (toggle=" + toggle + ") to " + status.booleanValue());
						
						toggle.setChecked(status.booleanValue());
						// Forces a redraw after the state change.
						toggle.invalidate();
					}
				});
			}
		}
	}
	

}
