package at.anext.xtouch.drag;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Runs a drag: the dragged view (a child of a {@link DragLayout}) follows the finger and is handed
 * to the drop target under the finger when it is released.
 */
public class DragController {

	public static final int DRAG_ACTION_MOVE = 0;

	private final List<DropTarget> dropTargets = new ArrayList<DropTarget>();
	private boolean dragging;
	// last touch point in the layer's coordinates, taken while no drag runs
	private float motionX;
	private float motionY;
	private View dragView;
	private DragSource dragSource;
	private Object dragInfo;
	// the dragged view's position at the start and the finger's offset inside it
	private int startX;
	private int startY;
	private float offsetX;
	private float offsetY;

	public DragController(Context context) {
	}

	public void addDropTarget(DropTarget target) {
		dropTargets.add(target);
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int action) {
		DragLayout.LayoutParams lp = (DragLayout.LayoutParams) v.getLayoutParams();
		dragView = v;
		dragSource = source;
		this.dragInfo = dragInfo;
		startX = lp.x;
		startY = lp.y;
		offsetX = motionX - lp.x;
		offsetY = motionY - lp.y;
		dragging = true;
		// the layer holding v takes the rest of the gesture; its scrolling parent must not
		ViewParent layer = v.getParent();
		if (layer != null && layer.getParent() != null) {
			layer.getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/** Called by the layer for every event; true while a drag runs. */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!dragging) {
			motionX = ev.getX();
			motionY = ev.getY();
			return false;
		}
		// an intercepted event does not reach onTouchEvent, so a release must end the drag here
		handle(ev);
		return true;
	}

	/** Called by the layer while it owns the events. */
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return false;
		}
		handle(ev);
		return true;
	}

	private void handle(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			move(Math.round(ev.getX() - offsetX), Math.round(ev.getY() - offsetY));
			break;
		case MotionEvent.ACTION_UP:
			drop(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			move(startX, startY);
			endDrag(null, false);
			break;
		}
	}

	private void move(int x, int y) {
		DragLayout.LayoutParams lp = (DragLayout.LayoutParams) dragView.getLayoutParams();
		lp.x = x;
		lp.y = y;
		dragView.requestLayout();
	}

	private void drop(MotionEvent ev) {
		int rawX = (int) ev.getRawX();
		int rawY = (int) ev.getRawY();
		int[] loc = new int[2];
		for (DropTarget target : dropTargets) {
			target.getLocationOnScreen(loc);
			if (rawX >= loc[0] && rawX < loc[0] + target.getWidth()
					&& rawY >= loc[1] && rawY < loc[1] + target.getHeight()) {
				target.onDrop(dragSource, Math.round(rawX - offsetX) - loc[0], Math.round(rawY - offsetY) - loc[1], dragInfo);
				endDrag((View) target, true);
				return;
			}
		}
		move(startX, startY);
		endDrag(null, false);
	}

	private void endDrag(View target, boolean success) {
		dragging = false;
		DragSource source = dragSource;
		dragView = null;
		dragSource = null;
		dragInfo = null;
		source.onDropCompleted(target, success);
	}
}
