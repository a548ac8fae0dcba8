package at.anext.xtouch.widgets;

import java.io.IOException;

public interface ImageStream
{
	/**
	 * Returns true if the image stream is an really-open stream, false if not (like in a polling
	 * interval environment).
	 */
	public boolean isRealStream();
	
	/**
	 * Returns the encoded bytes of one frame; MjpegView decodes them with BitmapFactory.
	 */
	public byte[] nextImage() throws IOException;
	
	public void close() throws IOException;
}
