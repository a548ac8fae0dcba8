/*
 * Handles blinds and blinds groups: it reuses the motorized-handler base, picks the blinds layout
 * and popup, and wires the popup's two buttons to single blade-step writes.
 */
package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class BlindsHandler extends AbstractMotorizedHandler {

	/**
	 * Returns null because this handler serves more than one type, which getTypeIDs lists instead.
	 */
	@Override
	public ID getTypeID() {
		return null;
	}
	
	@Override
	public ID[] getTypeIDs() {
		return new ID[]{ID.Blinds,ID.BlindsGroup};
	}

	@Override
	public int getLayoutID() {
		return R.layout.blinds;
	}
	
	@Override
	public int getPopupId() {
		return R.layout.blinds_popup;
	}
	
	@Override
	protected boolean popupOnLongPressed() {
		return false;
	}

	@Override
	public void setupPopup(Dialog dialog, final NXObjDef def, Bundle bundle) {
		ImageButton up = (ImageButton)dialog.findViewById(R.id.up);
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click sends one step command with the value "1" and no callback, so a press
				// moves the blade by a single step.
				NXI.get().doWriteObject(def.getUid(), "BLADESTEPUP", "1", null);
				
			}
		});
		ImageButton down = (ImageButton)dialog.findViewById(R.id.down);
		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NXI.get().doWriteObject(def.getUid(), "BLADESTEPDOWN", "1", null);
				
			}
		});
	}
}
