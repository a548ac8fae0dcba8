/*
 * Shows the latest message of a message object and keeps each shown text in a map keyed by message
 * id. updateUI reads the TEXT status with its id, flag, timestamp and severity attributes: flag 2
 * deletes that id, and otherwise a non-empty text is shown with an icon and time and then stored.
 * setupPopup lists the stored texts.
 */
package at.anext.xtouch.handlers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageNodeHandler extends AbstractHandler {

	private SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	/**
	 * Keyed by message id; a repeated id replaces its text, and the map lives as long as this
	 * handler.
	 */
	private HashMap<Integer, String> messages = new HashMap<Integer, String>();
	
	public MessageNodeHandler() {
		this.width=450;
		this.height = 230;
	}
	
	@Override
	public ID getTypeID() {
		return ID.MessageNode;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.messagenode;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		
	}

	@Override
	public void updateUI(NXObject obj, final View root) {
		final TextView textView = (TextView) root.findViewById(R.id.text);
		final TextView timeView = (TextView) root.findViewById(R.id.time);
		final ImageButton imageView = (ImageButton) root
				.findViewById(R.id.image);

		NXStatus msgStatus = obj.getStatus("TEXT");
		
		XLog.info("blah - msgStatus=" + msgStatus);

		if (msgStatus != null) {
			try {
				// A missing or non-numeric id throws to the outer catch, so the message is only
				// logged and neither shown nor stored.
				int _id = Integer.valueOf( msgStatus.get("id").value );
				try{
					String _flag = msgStatus.get("flag").value;		
					if("2".equals(_flag)){ //hardcoded flag value that removes the message
						messages.remove(_id);					
						XLog.info("removed message with id=" + _id + ". Current count=" + messages.size());
						// Removal returns before any view change, so the tile keeps showing its
						// last text.
						return;
					}
				} catch (Exception e) {	}
				
				final String text = msgStatus.stringValue();
				if (text.length() != 0) {

					long _ts = System.currentTimeMillis();
					try {
						_ts = Long.valueOf(msgStatus.get("timestamp").value);
					} catch (Exception e2) {	}
					final long ts = _ts;
					

					double _severity = 20;
					try {
						_severity = Double.valueOf(msgStatus.get("severity").value);
					} catch (Exception e2) {	}
					final double severity = _severity;
					
					// Severity defaults to 20 and only values above it pick the warning icon, e.g.
					// 30 warns while 20 or a missing severity shows info.
					final int icon = severity > 20 ? R.drawable.msg_warn : R.drawable.msg_info;					

					post(new Runnable() {
						@Override
						public void run() {
							imageView.setBackgroundResource(icon);
							textView.setText(text);
							format.setTimeZone(NXI.serverTimeZone);
							timeView.setText(format.format(ts));
						}
					});
					
					messages.put(_id, text);
				}

			} catch (Exception e) {
				XLog.warn(e);
			}

		}
	}


	@Override
	public int getPopupId() {
		return R.layout.message_list_popup;
	}


	@Override
	public void setupPopup(Dialog dialog, final NXObjDef def, Bundle args) {
		// With no stored messages the list gets no adapter; entry order follows the map's
		// iteration, not the message time.
		if(messages.size() > 0){
			ListView list = (ListView)dialog.findViewById(R.id.messageList);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, new ArrayList(messages.values()));
			list.setAdapter(adapter);			
		}
		
	}
}
