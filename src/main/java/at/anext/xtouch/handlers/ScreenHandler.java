package at.anext.xtouch.handlers;

import at.anext.xtouch.ID;
import at.anext.xtouch.R;

/*
 * A screen handler is the same as the AbstractMotorizedHandler but has 
 * a different ID and layout ID. 
 */
public class ScreenHandler extends AbstractMotorizedHandler {
	
	/**
	 * Registering under ID.Screen gives screen objects the motorized behaviour with their own
	 * layout.
	 */
	public ID getTypeID() {
		return ID.Screen;
	};
	
	public int getLayoutID() {
		return R.layout.screen;
	}
	
}
