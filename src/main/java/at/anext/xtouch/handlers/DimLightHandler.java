/*
 * Binds a quad-width dimmable light widget, used for both single lights and light groups, to its
 * object. setupUI wires a toggle that writes SWITCH and a 0–100 seek bar whose changes go through
 * a DelayedDimmer writing DIM. updateUI mirrors the POWER and VALUE statuses back onto those
 * controls, and the inTouch flag is shared between the dimmer listener and updateUI.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DimLightHandler extends AbstractHandler {

	/**
	 * Handed to the DelayedDimmer; while it is set, updateUI does not move the seek bar.
	 */
	private AtomicBoolean inTouch = new AtomicBoolean();
	
	public DimLightHandler() {
		this.width=WIDTH_QUAD;
	}

	@Override
	public ID[] getTypeIDs() {
		return new ID[]{
				ID.DimLight,
				ID.DimLightGroup
		};
	}
	
	@Override
	public ID getTypeID() {
		//Not used at all
		return null;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.dimlight;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		final ToggleButton toggle = (ToggleButton)root.findViewById(R.id.toggleButton);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				// The new checked state is sent as the text "true" or "false" under the key value.
				map.put("value", String.valueOf(toggle.isChecked()));
				NXI.get().doWriteObject(def.getUid(),"SWITCH",map,null);			
			}
		});
		SeekBar dimmer = (SeekBar)root.findViewById(R.id.dimmer);
		dimmer.setMax(100);
		dimmer.setOnSeekBarChangeListener(new DelayedDimmer(def, "DIM", inTouch));
	}
	
	@Override
	public void updateUI(NXObject obj, final View root) {
		final NXStatus switchStatus = obj.getStatus("POWER");
		
		if(switchStatus != null){
			final ToggleButton toggle = (ToggleButton)root.findViewById(R.id.toggleButton);
			// Posting only when the state differs avoids redundant view updates.
			if(toggle.isChecked() != switchStatus.booleanValue()){
				post(new Runnable() {
					@Override
					public void run() {
						toggle.setChecked(switchStatus.booleanValue());
					}
				});
			}
		}
		
		final NXStatus dimStatus = obj.getStatus("VALUE");
		if(dimStatus != null){
			final SeekBar dimmer = (SeekBar)root.findViewById(R.id.dimmer);
			// The status is truncated to the bar's integer range, e.g. 47.9 becomes 47, and the
			// result is compared before posting.
			final int val = (int) dimStatus.doubleValue();
			if(dimmer.getProgress() != val){
				post(new Runnable() {
					@Override
					public void run() {
						if(! inTouch.get()){
							dimmer.setProgress(val);
						}
					}
				});
			}
		}
		
		
	}
	

}
