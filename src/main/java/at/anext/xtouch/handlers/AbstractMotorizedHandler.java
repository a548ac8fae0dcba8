/*
 * Drives a motorized object's tile. updateUI shows the POS status in a progress bar and the
 * STATUS_UP and STATUS_DOWN statuses in the up and down toggles. setupUI makes those toggles write
 * UP, DOWN or STOP to the object. View changes in updateUI are posted to the host view's queue.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.R;

public abstract class AbstractMotorizedHandler extends AbstractHandler{

	@Override
	public void updateUI(NXObject obj, View view) {
		
		final NXStatus progress = obj.getStatus("POS");
		
		if (progress!= null) {			
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
			int pos = (int)progress.doubleValue();
			// Positions below 7 display as 7; e.g. POS 3.6 truncates to 3 and shows 7, while 42.9
			// shows 42.
			final int val = (pos>=7) ? pos : 7;
			
			// Posts only when the bar would change, so repeated equal positions queue nothing.
			if (progressBar.getProgress()!=val) {
				post(new Runnable() {
					
					public void run() {
						progressBar.setProgress(val);
					}
				});
			}
		}
		
		final NXStatus downStatus = obj.getStatus("STATUS_DOWN");
		final NXStatus upStatus = obj.getStatus("STATUS_UP");
		
		// Both statuses must be present before either toggle is updated.
		if (downStatus!=null && upStatus!=null) {
			final ToggleButton up = (ToggleButton)view.findViewById(R.id.up);
			final ToggleButton down = (ToggleButton)view.findViewById(R.id.down);
			
			post(new Runnable() {
				
				public void run() {
					if (down!=null)
						down.setChecked( downStatus.booleanValue() );						
					
					if (up!= null)
						up.setChecked( upStatus.booleanValue() );
				}
			});
		}
	}

	@Override
	public void setupUI(final NXObjDef def, View view) {
		
		final ToggleButton up = (ToggleButton) view.findViewById(R.id.up);
		final ToggleButton down = (ToggleButton) view.findViewById(R.id.down);

		up.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The toggle has already flipped when onClick runs, so unchecked means it was on
				// before and the press writes STOP.
				if (!up.isChecked())
					NXI.get().doWriteObject(def.getUid(), "STOP", null);
				else
					NXI.get().doWriteObject(def.getUid(), "UP", null);

			}
		});

		down.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (!down.isChecked())
					NXI.get().doWriteObject(def.getUid(), "STOP", null);
				else
					NXI.get().doWriteObject(def.getUid(), "DOWN", null);

			}
		});

	}

}
