/*
 * Shows a triple-width tile with a fling-to-unlock control and no status display. Unlocking writes
 * IN to the object and fades in the green view. Five seconds later, on the UI thread, it ends the
 * activity's current SIP call.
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

public class RepeaterHandler extends AbstractHandler {

    public RepeaterHandler() {
        super();
        width = WIDTH_TRIPLE;
    }

    /**
     * Left empty, so object updates change nothing on this tile.
     */
    @Override
    public void updateUI(NXObject nxObject, final View view) {
    }

    @Override
    public ID getTypeID() {
        return ID.Repeater;
    }

    @Override
    public int getLayoutID() {
        return R.layout.repeater;
    }

    @Override
    public void setupUI(final NXObjDef def, final View view) {
        final FlingToUnlockView unlock = (FlingToUnlockView) view.findViewById(R.id.unlock);
        final View green = view.findViewById(R.id.green);
        
        final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);        
        unlock.setOnUnlockListener(new FlingToUnlockView.OnUnlockListener() {            
            @Override
            public void unlocked() {
                NXI.get().doWriteObject(def.getUid(), "IN", null);
                green.startAnimation(animation);
                // end the call a few seconds after opening
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Waits on a separate thread so the UI stays responsive; an interrupt
                            // just ends the wait early.
                            Thread.sleep(5000);
                        }
                        catch (Exception ignore) {
                        }
                        // endCall is posted back to the view and held in queuedRunnables until it
                        // runs; any exception from it is logged.
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                queuedRunnables.remove(this);                                
                                try {
                                    activity.getSipGateway().endCall();
                                }
                                catch (Exception exc) {
                                    XLog.warn(exc);
                                }
                            }
                        };
                        queuedRunnables.add(run);
                        view.post(run);
                    }
                }.start();
            }
        });        
    }

}
