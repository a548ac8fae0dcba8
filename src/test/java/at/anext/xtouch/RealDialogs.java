/*
 * Sends Activity's managed dialog calls past the shadow to the framework's own code, using
 * Robolectric's reflector to reach the real methods. Each override forwards its arguments
 * unchanged. showDialog with args thus reaches onCreateDialog(id, args), and the dialogs the
 * handlers build open in tests.
 */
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
 * Lets the framework's own managed dialogs run. Robolectric's default Activity shadow answers
 * showDialog(id, args) with onCreateDialog(id), so the handlers' popups (onCreateDialog(id, args))
 * never open.
 */
@Implements(Activity.class)
public class RealDialogs extends ShadowActivity {

	/**
	 * Injected by Robolectric: the activity this shadow belongs to.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	protected void showDialog(int id) {
		reflector(Real.class, activity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
