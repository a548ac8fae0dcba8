package at.anext.xtouch;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets the framework's own managed dialogs run: Activity.showDialog(int, Bundle) calls
 * onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), where Robolectric's default
 * calls onCreateDialog(int), which the page screen leaves null, so no handler popup would open.
 * Dismiss and remove go with it (they find the dialogs that showDialog keeps).
 */
@Implements(Activity.class)
public class RealShowDialog extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDirect.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
