/*
 * Roller shutter tile on the shared motorized handler. getTypeIDs lists both single shutters and
 * shutter groups while getTypeID returns null. It uses the rollershutter layout and reports a
 * popup whose extra setup adds nothing.
 */
package at.anext.xtouch.handlers;

import android.view.LayoutInflater;
import android.view.View;

import at.anext.nxi.NXObjDef;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class RollerShutterHandler extends AbstractMotorizedHandler {

    @Override
    public ID getTypeID() {
        return null;
    }
    
    @Override
    public ID[] getTypeIDs() {
        return new ID[] {
                ID.RollerShutter,
                ID.RollerShutterGroup
        };
    }
    
    @Override
    public int getLayoutID() {
        return R.layout.rollershutter;
    }

    @Override
    public boolean hasPopup() {
        return true;
    }
    
    @Override
    protected void setupPopup(NXObjDef def, View view, View root, LayoutInflater inflater) {
    }

}
