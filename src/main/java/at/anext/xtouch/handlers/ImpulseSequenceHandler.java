/*
 * Binds a double-width impulse sequence widget. The next and back buttons write TRIGGER and
 * STEP_BACK to the object, and each update moves a progress bar to the position status.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class ImpulseSequenceHandler extends AbstractHandler {

	public ImpulseSequenceHandler() {
		this.width=WIDTH_DOUBLE;
	}
	
	@Override
	public ID getTypeID() {
		return ID.ImpulseSequence;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.impulsesequence;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		ImageButton next = (ImageButton)root.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NXI.get().doWriteObject(def.getUid(),"TRIGGER",null);
			}
		});
		ImageButton back = (ImageButton)root.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NXI.get().doWriteObject(def.getUid(),"STEP_BACK",null);
			}
		});

	}
	
	@Override
	public void updateUI(NXObject obj, final View root) {
		final NXStatus pos = obj.getStatus("position");
		if(pos != null){
			final ProgressBar pb = (ProgressBar)root.findViewById(R.id.impulseprogress);
			// The value is read now and truncated inside the runnable, e.g. 2.9 shows as 2; a
			// missing position leaves the bar where it is.
			final double value = pos.doubleValue();
			
			post(new Runnable() {
				@Override
				public void run() {
					pb.setProgress((int)value);
				}
			});
		}
	}
	

}
