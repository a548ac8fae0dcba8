/*
 * Lays out the tiles of an absolute page and acts as both source and target of tile drags. Once a
 * DragController is set, it receives every touch event. A drop expects dragInfo to be an Object[]
 * of the tile's NXObjDef and its view. The drop moves the view to the new pixel position and
 * stores that position in the definition in dip.
 */
package at.anext.xtouch.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import at.anext.nxi.NXObjDef;
import at.anext.xtouch.XLog;

/**
 * The layout of an absolute page: source and drop target of tile drags. While a drag runs it hands
 * its touch events to the {@link DragController}.
 */
public class DragLayer extends DragLayout implements DragSource, DropTarget {

	private DragController dragController;

	public DragLayer(Context context, int minHeight) {
		super(context);
		setMinimumHeight(minHeight);
	}

	/**
	 * Rounds to the nearest pixel: 11 dip at density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public static int convertDipToPix(int dip, float density) {
		return (int) (dip * density + 0.5f);
	}

	public static float convertPixToDip(int px, float density) {
		return px / density;
	}

	@Override
	public void setDragController(DragController dragger) {
		dragController = dragger;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no controller set, the layer neither intercepts nor consumes touches, so its
		// children get them as in a plain ViewGroup.
		return dragController != null && dragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return dragController != null && dragController.onTouchEvent(ev);
	}

	@Override
	public void onDrop(DragSource source, int x, int y, Object dragInfo) {
		Object[] info = (Object[]) dragInfo;
		NXObjDef def = (NXObjDef) info[0];
		View v = (View) info[1];
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.x = x;
		lp.y = y;
		v.requestLayout();
		float density = getResources().getDisplayMetrics().density;
		// The definition keeps dip, rounded: x = 100 px at density 1.5 gives 66.67, stored as 67.
		def.left = Math.round(convertPixToDip(x, density));
		def.top = Math.round(convertPixToDip(y, density));
		XLog.info("dropped " + def.getUid() + " at " + def.left + "," + def.top);
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
	}
}
