/*
 * Shows and adjusts the target temperature of a heating object. updateUI mirrors the TARGETVALUE
 * status into the tile text. setupUI wires the two buttons to incTargetValue, which reads the
 * cached TARGETVALUE and writes it back shifted by half a step. setupPopup fills the popup with
 * the current and target values.
 */
package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.util.HashMap;

public class RoomTempHandler extends AbstractHandler {	 
	
	@Override
	public void updateUI(NXObject object, View layout) {
		NXStatus stat = object.getStatus("TARGETVALUE");
		if (stat != null) {
			final String myUnit = stat.getUnit();
			final double val = stat.doubleValue();
			final TextView text = (TextView) layout.findViewById(R.id.text);
			// The value and unit are read into finals before posting, so the posted Runnable only
			// sets the text and does not read the status object again.
			post(new Runnable() {

				public void run() {
					if (text != null)
						text.setText(val + " " + myUnit);
				}
			});
		}
	}

	@Override 
	public ID[] getTypeIDs() {
		return new ID[] {ID.HeatingLogic, ID.ConituousHeatingLogic};
	};
	
	public ID getTypeID() {
		return ID.HeatingLogic;
	};
	
	@Override
	public int getPopupId() {
		return R.layout.roomtemp_popup;
	}
	
	public int getLayoutID() {
		return R.layout.roomtemp;
	}

	@Override
	public void setupUI(final NXObjDef def, View layout) {
		ImageButton dec = (ImageButton)layout.findViewById(R.id.decrement);
		dec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				incTargetValue(def, -0.5);
			}
			
		});		
		ImageButton inc = (ImageButton)layout.findViewById(R.id.increment);
		inc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				incTargetValue(def, 0.5);
			}
			
		});		
	}

	/**
	 * Works from the cached status value, not from the text shown. With TARGETVALUE 21.0 and inc
	 * 0.5, the written "value" parameter is "21.5". Nothing is written if the object or its status
	 * is absent from the cache.
	 */
	private void incTargetValue(NXObjDef def, double inc) {
		NXCache cache = NXCache.get();
		NXObject obj = cache.getObject(def.getUid());
		if (obj != null) {
			NXStatus stat = obj.getStatus("TARGETVALUE");
			if (stat != null) {
				double value = stat.doubleValue();
				HashMap<String, String> pars = new HashMap<String, String>();
				pars.put("value", String.valueOf(value + inc));
				NXI.get().doWriteObject(def.getUid(), "TARGETVALUE", pars, null);
			}
		}		
	}	
	
	@Override
	public void setupPopup(Dialog popup, NXObjDef def, Bundle args) {
		try
		{
			// A missing object or status makes the dereferences below throw; the catch logs it and
			// leaves the popup texts as they were.
			NXObject obj = NXCache.get().getObject(def.getUid());
			
			TextView current = (TextView)popup.findViewById(R.id.currentTemperature);
			TextView target = (TextView)popup.findViewById(R.id.targetTemperature);
			NXStatus curStat = obj.getStatus("CURRENTVALUE");
			NXStatus tarStat = obj.getStatus("TARGETVALUE");
			String curUnit = curStat.getUnit();
			String tarUnit = tarStat.getUnit();
			current.setText(curStat.doubleValue() + " " + curUnit);
			target.setText(tarStat.doubleValue() + " " + tarUnit);
		}
		catch (Exception exc) {
			XLog.warn(exc);
		}
	}	
	
}
