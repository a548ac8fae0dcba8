/*
 * Shows a fixed double-width error layout; it wires no controls and ignores status updates, so
 * only the layout and width come from this class.
 */
package at.anext.xtouch.handlers;

import android.view.View;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class ErrorHandler extends AbstractHandler {

	public ErrorHandler() {
		this.width=WIDTH_DOUBLE;
	}
	
	@Override
	public ID getTypeID() {
		return ID.ErrorHandler;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.errornode;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		
	}

	@Override
	public void updateUI(NXObject obj, final View root) {
		
	}	
}
