/*
 * Binds a single-width button that starts another Android app. The target package and class are
 * looked up from the cached object's PACKAGE and CLASS statuses each time the button is clicked,
 * not at setup.
 */
package at.anext.xtouch.handlers;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

public class LaunchAndroidAppHandler extends AbstractHandler {

	public LaunchAndroidAppHandler() {
		this.width=WIDTH_SINGLE;
	}
	
	@Override
	public ID getTypeID() {
		return ID.LaunchAndroidApp;
	}	
	
	@Override
	public int getLayoutID() {
		return R.layout.launchandroidapp;
	}

	@Override
	public void setupUI(final NXObjDef def, final View root) {
		Button start = (Button)root.findViewById(R.id.startapp);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NXObject obj = NXCache.get().getObject(def.getUid());
				if(obj != null){
					// A missing status or an activity that cannot be found throws here and is only
					// logged, so nothing is started.
					try {
						NXStatus pkg = obj.getStatus("PACKAGE");
						NXStatus cls = obj.getStatus("CLASS");
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.setComponent(new ComponentName(pkg.stringValue(), cls.stringValue()));
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(i);
					}catch (Exception e) {
						XLog.warn(e);
					}
				}
			}
		});
	}
	
	@Override
	public void updateUI(NXObject obj, final View root) {
		
	}	

}
