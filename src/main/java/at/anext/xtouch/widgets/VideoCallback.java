package at.anext.xtouch.widgets;

/**
 * 
 * A callback that gets called when video has ended 
 *
 */
public interface VideoCallback
{
	/**
	 * Is called when video has ended.
	 */
	public void finish();
	/**
	 * Is called when video needs to be resetted, e.g. when an exception occurs and should be reestablished.
	 */
	public void reset();
}
