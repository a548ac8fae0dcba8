package at.anext.xtouch.drag;

/**
 * Interface defining an entity on which a drag can be dropped. The location and size are those of
 * the view that implements it.
 */
public interface DropTarget {

	/**
	 * Handles a drop.
	 * @param source the source the drag came from
	 * @param x new left of the dragged view, in the target's coordinates
	 * @param y new top of the dragged view, in the target's coordinates
	 * @param dragInfo the data given to {@link DragController#startDrag}
	 */
	void onDrop(DragSource source, int x, int y, Object dragInfo);

	void getLocationOnScreen(int[] location);

	int getWidth();

	int getHeight();
}
