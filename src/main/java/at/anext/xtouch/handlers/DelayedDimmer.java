/*
 * Seek-bar listener that writes slider values to one object, throttled while dragging. Drag
 * changes are sent at most once per minDiff milliseconds, and the final value is always sent on
 * release. An optional shared flag tells others whether the user is touching the bar.
 */
package at.anext.xtouch.handlers;

import android.widget.SeekBar;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DelayedDimmer implements SeekBar.OnSeekBarChangeListener {
	private long last = 0;
	private final NXObjDef def;
	private String event;
	private AtomicBoolean inTouch;
	private long minDiff;

	DelayedDimmer(NXObjDef def, String event){
		this.def=def;
		this.event=event;
		// minDiff stays 0 here, so every user change sent later than the millisecond of the last
		// send goes out.
		this.inTouch=null;
	}
	DelayedDimmer(NXObjDef def, String event, AtomicBoolean inTouch){
		this.def=def;
		this.event=event;
		this.inTouch=inTouch;
		this.minDiff=600;
	}
	DelayedDimmer(NXObjDef def, String event, AtomicBoolean inTouch, long minDiff){
		this(def,event,inTouch);
		this.minDiff=minDiff;		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(inTouch!=null){
			inTouch.set(false);
		}
		send(seekBar.getProgress());
		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(inTouch!=null){
			inTouch.set(true);
		}
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		long now=System.currentTimeMillis();
		long diff=now-last;		
		// With minDiff 600: a change at 0 ms is sent, since last starts at 0, one at 300 ms is
		// dropped, and one at 700 ms is sent; changes made by code are never sent.
		if(fromUser&&diff>minDiff){
			send(progress);
			last=now;
		}		
	}
	/**
	 * Subclasses may override this to format the value; by default it is the plain integer text.
	 */
	protected String getProgress(int progress)
	{
		return String.valueOf(progress);
	}
	private void send(int progress)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("value", getProgress(progress));
		NXI.get().doWriteObject(def.getUid(), event, map, null);
	}
}
