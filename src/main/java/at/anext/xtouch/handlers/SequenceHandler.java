/*
 * Shows a sequence object's progress and starts or stops it. updateUI turns the "position" status
 * into the progress bar and the toggle state. setupUI hides the bar at first and lets the toggle
 * send START or STOP for the object.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class SequenceHandler extends AbstractHandler {

	public SequenceHandler() {
		width = WIDTH_SINGLE;
	}

	@Override
	public void updateUI(NXObject object, View layout) {
		NXStatus position = object.getStatus("position");
		if (position != null) {
			final ProgressBar progressBar = (ProgressBar) layout
					.findViewById(R.id.progress);
			final ToggleButton start = (ToggleButton) layout
					.findViewById(R.id.start);
			final double value = position.doubleValue();
			post(new Runnable() {

				@Override
				public void run() {
					if (progressBar != null) {
						// The cast truncates, so 42.7 shows as 42. At exactly 0 or 100 the bar is
						// hidden and the toggle unchecked.
						progressBar.setProgress((int) value);
						// Do not show the progress bar when the sequence in on
						// the begin or get finished
						progressBar.setVisibility(value > 0 && value < 100 ? View.VISIBLE
								: View.INVISIBLE);
					}
					if (start != null)
						start.setChecked(value > 0 && value < 100);
				}
			});
		}
	}

	@Override
	public ID getTypeID() {
		return ID.Sequence;
	};

	@Override
	public int getLayoutID() {
		return R.layout.sequence;
	}

    @Override
    public void setupUI(final NXObjDef def, View layout) {
    	((ProgressBar) layout.findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
        final ToggleButton start = (ToggleButton)layout.findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        // isChecked already holds the state after the click, so unchecking sends STOP and
		        // checking sends START.
		        if(!start.isChecked())
		            NXI.get().doWriteObject(def.getUid(), "STOP", null);
		        else
		            NXI.get().doWriteObject(def.getUid(), "START", null);				
			}
        });
    }	
}
