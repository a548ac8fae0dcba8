/*
 * Curtain handler: the motorized base updates the common controls, then this class shows the POS
 * status on a progress bar raised to a minimum of 7.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.widget.ProgressBar;

import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class CurtainHandler extends AbstractMotorizedHandler {

	@Override
	public void updateUI(NXObject obj, View v) {
		super.updateUI(obj, v);
				
		final NXStatus progress = obj.getStatus("POS");
		if(progress!=null)
		{
			final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progress2);
			// The fraction is dropped; for example POS 3.9 gives 3, which the next step raises to
			// 7.
			int p = (int)progress.doubleValue();
			if(p<7){ // minimum displayed position
				p=7;
			}
			// The UI is posted to only when the value changes.
			if(progressBar.getProgress()!=p){
				final int pp=p;
				post(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(pp);						
					}
				});				
			}
		}
	}
	
	@Override
	public ID getTypeID() {
		return null;
	}
	
	@Override
	public ID[] getTypeIDs() {
		return new ID[]{ID.Curtain,ID.CurtainGroup};
	}
	
	@Override
	public int getLayoutID() {		
		return R.layout.curtain;
	}
}
