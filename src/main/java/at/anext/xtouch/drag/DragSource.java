package at.anext.xtouch.drag;

import android.view.View;

/**
 * Interface defining an entity from which drags can originate.
 */
public interface DragSource {

	/**
	 * Sets the drag controller.
	 * @param dragger the controller handling drags of this source
	 */
    void setDragController(DragController dragger);

    /**
     * Callback called by DragController upon completion of the drop.
     *
     * @param target The object that has been dropped on.
     * @param success Indicates whether the drop was successful.
     */
    void onDropCompleted(View target, boolean success);
}
