/*
 * Uses the motorized handler with the sunblind layout; getTypeID yields null, and getTypeIDs lists
 * both the single and group sun-blind types.
 */
package at.anext.xtouch.handlers;

import at.anext.xtouch.ID;
import at.anext.xtouch.R;

public class SunblindHandler extends AbstractMotorizedHandler {

    @Override
    public ID getTypeID() {
        return null;
    }

    @Override
    public ID[] getTypeIDs() {
        return new ID[]{ID.SunBlind, ID.SunBlindGroup};
    }

    @Override
    public int getLayoutID() {
        return R.layout.sunblind;
    }

}
