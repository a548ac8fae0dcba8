package at.anext.xtouch.widgets;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No job's screen holds this view yet: a drag on its child, locked and then unlocked. */
@RunWith(RobolectricTestRunner.class)
public class LockableScrollViewTest {

	@Test
	public void lockedViewDoesNotScrollOnDragOverChild() {
		LockableScrollView scroll = new LockableScrollView(RuntimeEnvironment.getApplication());
		View child = new View(scroll.getContext());
		child.setClickable(true);
		child.setMinimumHeight(1000);
		scroll.addView(child);
		scroll.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 100);

		scroll.setIsScrollable(false);
		drag(scroll);
		assertEquals(0, scroll.getScrollY());

		scroll.setIsScrollable(true);
		drag(scroll);
		assertTrue(scroll.getScrollY() > 0);
	}

	private static void drag(View view) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 50, 90 - Math.min(i, 2) * 40, 0));
		}
	}
}
