/*
 * Asks the server for message entries of a message-pot object: after registration it sends a
 * request from border id 0, and on each UI update it reads the id from the object's MESSAGE status
 * and sends a request from that id. Both paths go through load, which writes a GETFOLLOWING
 * command.
 */
package at.anext.xtouch.handlers;

import android.view.View;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.XLog;

import java.util.HashMap;

public class MessagePotHandler extends AbstractMessageHandler {
	
	@Override
	public ID getTypeID() {
		return ID.MessagePot;
	}
	
	@Override
	protected NXStatus getMessageStatus(NXObject obj) {
		return obj.getStatus("MESSAGE");
	}

	@Override
	public void updateUI(NXObject obj, View view) {
		super.updateUI(obj,view);
		
		// Any exception from reading the status or sending the request is logged instead of
		// reaching the caller.
		try {
			NXStatus status = getMessageStatus(obj);
			int id = status.intValueFor("id");
			load(obj.getUid(),id);
			
		} catch (Exception e) {
			XLog.warn(e);
		}
		
	}

	@Override
	public void postRegister() {
		// Uses the inherited uid, starting from border 0 before any status has been seen.
		load(uid,0);
	}
	
	private void load(String uid, int id) {
		XLog.debug("message pot load: "+id);
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("borderid", String.valueOf(id));
		// Limits each request to a single entry.
		attributes.put("count", "1");
		NXI.get().doWriteObject(uid, "GETFOLLOWING", attributes, null);
	}

}
