package at.anext.xtouch;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets the framework's own TabHost run. Robolectric's default TabHost shadow keeps the tabs in a
 * list and puts no tab views into the TabWidget, which the page screen reads.
 */
@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
