/*
 * Opens a lock by code: a tap on the item or its open button shows a masked numeric input, and Ok
 * writes the entered digits as "value" of a CODE event. Cancel sends nothing. updateUI colours the
 * open button on the UI thread from the STATE status.
 */
package at.anext.xtouch.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;

import java.util.HashMap;

public class CodeLockHandler extends AbstractHandler {
	
	public CodeLockHandler() {
		width=WIDTH_SINGLE;
	}
	
	@Override
	public ID getTypeID() {
		return ID.CodeLockHandler;
	}

	@Override
	public int getLayoutID() {
		return R.layout.codelock;
	}
	
	@Override
	public void setupUI(final NXObjDef def, View view)
	{
		// One listener serves both the whole item view and the open button, so either tap opens
		// the same dialog.
		View.OnClickListener l = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setMessage(R.string.enterPassword);
				
				final EditText input = new EditText(activity);
				// Number input together with the password transformation gives a digit keypad with
				// the entered code hidden.
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setTransformationMethod(PasswordTransformationMethod.getInstance());
				dialog.setView(input);
			
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	String value=input.getText().toString();			    	
				    	HashMap<String, String> map = new HashMap<String, String>();			    	
				    	map.put("value", value);				    	
				    	// The text is sent as typed; an empty entry is sent as an empty value.
				    	NXI.get().doWriteObject(def.getUid(), "CODE", map, null);
				  }
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    
			  }}).create().show();
				
			}
		};
		view.setOnClickListener(l);
		ImageButton button = (ImageButton) view.findViewById(R.id.open);
		button.setOnClickListener(l);
	}
	
	@Override
	public void updateUI(NXObject obj, View view)
	{	
		final NXStatus state = obj.getStatus("STATE");
		if(state!=null)
		{
			final ImageButton imageButton = (ImageButton) view.findViewById(R.id.open);
			post(new Runnable() {
				@Override
				public void run() 
				{
					// State 0 restores the normal button drawable, 1 and 2 set solid colours, and
					// any other value leaves the button as it is.
					switch(state.intValue())
					{
						case 0://initial
							imageButton.setBackgroundResource(R.drawable.custom_button);
							break;

						case 1://Access granted
							imageButton.setBackgroundColor(Color.parseColor("#669900"));
							break;
						case 2:
							imageButton.setBackgroundColor(Color.parseColor("#CC0000"));
							break;
					}
				}
			});
		}
	}
}
