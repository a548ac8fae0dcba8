/*
 * Binds a triple-width door opener widget. A fling-to-unlock gesture writes IN to the object,
 * fades in the green view and, five seconds later, ends the current SIP call through the
 * activity's gateway.
 */
package at.anext.xtouch.handlers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.widgets.FlingToUnlockView;

public class DoorOpenerHandler extends AbstractHandler {

	public DoorOpenerHandler() {
		this.width=WIDTH_TRIPLE;
	}
	
	@Override
	public ID getTypeID() {
		return ID.DoorOpenerHandler;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.dooropener;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		final FlingToUnlockView unlock = (FlingToUnlockView)root.findViewById(R.id.unlock);
		final View green = root.findViewById(R.id.green);
		final Animation animation = AnimationUtils.loadAnimation(root.getContext(), R.anim.fade_in);
		unlock.setOnUnlockListener(new FlingToUnlockView.OnUnlockListener() {
			public void unlocked() {
				NXI.get().doWriteObject(def.getUid(),"IN",null);
				green.startAnimation(animation);
				(new Thread(){ public void run() {
					try{Thread.sleep(5000);}catch (Exception ex) {}
					Runnable run = new Runnable() {
						public void run() {				
							// The runnable is kept in queuedRunnables until it runs and removes
							// itself; a failing endCall is only logged.
							queuedRunnables.remove(this);
							try{
								activity.getSipGateway().endCall();						
							}catch (Exception e) {
								XLog.warn(e);
							}
						}
					};
					queuedRunnables.add(run);
					root.post(run);							
				};}).start();
			}
		});
	}

	@Override
	public void updateUI(NXObject obj, final View root) {
		
	}
	

}
