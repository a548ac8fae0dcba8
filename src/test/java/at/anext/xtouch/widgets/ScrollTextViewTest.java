package at.anext.xtouch.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import at.anext.xtouch.Panel;

/** No tile's layout holds this view yet; its own ticker runs only on API 10 and lower, which the test sets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollTextViewTest {

	@Test
	public void longerTextScrollsAfterOneThatFits() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		ScrollTextView view = new ScrollTextView(activity);
		try {
			String longer = "a longer text than the width";
			view.setWidthHint((int) view.getPaint().measureText("short text"));
			view.setText("short");
			activity.setContentView(view);
			Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
			view.draw(canvas);
			// the first text fits: its ticker centres it and ends
			Panel.await(() -> (view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? view : null);

			view.setText(longer);
			view.draw(canvas);
			// after showing the whole text for 1.2 s the ticker drops its first letter
			Panel.await(() -> view.getText().toString().equals(longer.substring(1)) ? view : null);
		} finally {
			view.stopScroll();
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
