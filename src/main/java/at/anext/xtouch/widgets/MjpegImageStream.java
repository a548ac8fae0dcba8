package at.anext.xtouch.widgets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A real-time image stream reading the JPEG frames of a multipart MJPEG body. A frame is taken by
 * the part's Content-Length when the part gives one, else from the JPEG start to the end marker.
 */
public class MjpegImageStream implements ImageStream
{
	private static final String CONTENT_LENGTH = "content-length:";

	private DataInputStream in;

	public MjpegImageStream(InputStream in)
	{
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	@Override
	public boolean isRealStream()
	{
		return true;
	}

	@Override
	public byte[] nextImage() throws IOException
	{
		// Everything before the frame's start marker: boundary and part headers.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = read();
		int cur = read();
		while (prev != 0xFF || cur != 0xD8) {
			header.write(prev);
			prev = cur;
			cur = read();
		}
		int length = contentLength(header.toString("ISO-8859-1"));
		if (length > 2) {
			byte[] frame = new byte[length];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xD8;
			in.readFully(frame, 2, length - 2);
			return frame;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xFF);
		frame.write(0xD8);
		prev = cur;
		while (true) {
			cur = read();
			frame.write(cur);
			if (prev == 0xFF && cur == 0xD9)
				return frame.toByteArray();
			prev = cur;
		}
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	private int read() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("End of MJPEG stream");
		return b;
	}

	/**
	 * The last Content-Length in the headers, or -1 when there is none.
	 */
	private static int contentLength(String header)
	{
		int start = header.toLowerCase().lastIndexOf(CONTENT_LENGTH);
		if (start < 0)
			return -1;
		start += CONTENT_LENGTH.length();
		int end = header.indexOf('\n', start);
		try {
			return Integer.parseInt((end < 0 ? header.substring(start) : header.substring(start, end)).trim());
		} catch (NumberFormatException exc) {
			return -1;
		}
	}
}
