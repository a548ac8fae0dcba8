/*
 * Binds a quad-width color light with a hue bar on the main tile and a popup holding lightness and
 * saturation bars, an on/off toggle and a spectrum toggle. Each control writes to the object on
 * change, the bars through DelayedDimmer with the status keys H, V and S. updateUI mirrors the H,
 * V, S and SPECTRUM_STATE statuses back. The popup controls are fields that stay null until
 * setupPopup runs, so their updates are skipped before the popup has been opened.
 */
package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Hsv2RgbHandler extends AbstractHandler {

	/**
	 * Handed to the hue bar's DelayedDimmer; while it is set, updateUI leaves the hue and
	 * saturation bars untouched.
	 */
	private AtomicBoolean inTouch = new AtomicBoolean();
	
	
	public Hsv2RgbHandler() {
		this.width=WIDTH_QUAD;
	}

	
	@Override
	public ID getTypeID() {
		return ID.Hsv2Rgb;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.hsv2rgb;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		SeekBar dimmer = (SeekBar)root.findViewById(R.id.progress);
		dimmer.setMax(100);
		dimmer.setOnSeekBarChangeListener(new DelayedDimmer(def, "H", inTouch));
		
		ImageButton more = (ImageButton)root.findViewById(R.id.light);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the popup for this object by its name.
				openDialog(def.getName());
			}
		});
		
	}
	

	/**
	 * Set by setupPopup and reused by updateUI; they refer to the views of the most recently set
	 * up popup.
	 */
	private ToggleButton toggle,spectrum;
	private SeekBar lightness,saturation;
	
	@Override
	public void updateUI(NXObject obj, final View pView) {
		
		final NXStatus dimStatus = obj.getStatus("H");
		if(dimStatus != null){
			final SeekBar dimmer = (SeekBar)pView.findViewById(R.id.progress);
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
		
		
		final NXStatus lightnessStatus = obj.getStatus("V");
		if(lightnessStatus != null && toggle != null){
			// Any lightness above zero counts as on, e.g. V 0.4 checks the toggle while the bar
			// shows 0 after truncation.
			final boolean checked = lightnessStatus.doubleValue() > 0;
			final int val = (int) lightnessStatus.doubleValue();
			post(new Runnable() {
				@Override
				public void run() {
					toggle.setChecked(checked);
					lightness.setProgress(val);
				}
			});
		}
		
		final NXStatus spectrumStatus = obj.getStatus("SPECTRUM_STATE");
		if(spectrumStatus != null && spectrum != null){
			// A SPECTRUM_STATE of 0 checks the spectrum button; any other value unchecks it.
			final boolean checked = spectrumStatus.intValue() == 0;
			post(new Runnable() {
				@Override
				public void run() {
					spectrum.setChecked(checked);
				}
			});
		}
		
		final NXStatus saturationStatus = obj.getStatus("S");
		if(saturationStatus != null && saturation != null){
			final int val = (int) saturationStatus.doubleValue();
			post(new Runnable() {
				@Override
				public void run() {
					if(! inTouch.get()){
						saturation.setProgress(val);
					}
				}
			});
		}
	}



	@Override
	public int getPopupId() {
		return R.layout.hsv2rgb_popup;
	}



	@Override
	public void setupPopup(Dialog dialog, final NXObjDef def, Bundle args) {
		lightness = (SeekBar)dialog.findViewById(R.id.lightnessProgress);
		lightness.setMax(100);
		// Each initial value is read from NXCache; a missing object or status throws, is logged,
		// and leaves the control at its default.
		try{
			double val = NXCache.get().getObject(def.getUid()).getStatus("V").doubleValue();
			lightness.setProgress((int) val);
		}catch (Exception e) {
			XLog.warn(e);
		}
		lightness.setOnSeekBarChangeListener(new DelayedDimmer(def, "V"));
		
		saturation = (SeekBar)dialog.findViewById(R.id.saturationProgress);
		saturation.setMax(100);
		try{
			double val = NXCache.get().getObject(def.getUid()).getStatus("S").doubleValue();
			saturation.setProgress((int) val);
		}catch (Exception e) {
			XLog.warn(e);
		}
		saturation.setOnSeekBarChangeListener(new DelayedDimmer(def, "S"));
		
		
		spectrum = (ToggleButton)dialog.findViewById(R.id.toggleButton1);
		// Guarded like the bars: a missing object or status leaves the button unchecked.
		try{
			spectrum.setChecked(NXCache.get().getObject(def.getUid()).getStatus("SPECTRUM_STATE").intValue() == 0);
		}catch (Exception e) {
			XLog.warn(e);
		}
		spectrum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Checked sends START_ON and unchecked sends STOP_OFF, each with an empty
				// parameter map.
				String action = spectrum.isChecked() ? "START_ON" : "STOP_OFF";				
				NXI.get().doWriteObject(def.getUid(),action,map,null);				
			}
		});

		toggle = (ToggleButton)dialog.findViewById(R.id.toggleButton);
		try{
			toggle.setChecked(NXCache.get().getObject(def.getUid()).getStatus("V").doubleValue() > 0);
		}catch (Exception e) {
			XLog.warn(e);
		}
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				// The toggle's new state picks the ON or OFF action instead of sending a value
				// parameter.
				String action = toggle.isChecked() ? "ON" : "OFF";
				NXI.get().doWriteObject(def.getUid(),action,map,null);
			}
		});
		
	}
}
