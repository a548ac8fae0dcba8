package at.anext.xtouch.widgets;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 36 rests on these rules: a frame is found by its part's Content-Length, else by the JPEG markers. */
public class MjpegImageStreamTest {

	@Test
	public void readsFramesByLengthOrMarkersThenEnds() throws Exception {
		// the first frame holds an end marker before its end: only its Content-Length finds the whole frame
		byte[] first = { (byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9, 2, (byte) 0xFF, (byte) 0xD9 };
		byte[] second = { (byte) 0xFF, (byte) 0xD8, 3, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 8\r\n\r\n".getBytes("ISO-8859-1"));
		body.write(first);
		body.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("ISO-8859-1"));
		body.write(second);
		body.write("\r\n".getBytes("ISO-8859-1"));

		MjpegImageStream stream = new MjpegImageStream(new ByteArrayInputStream(body.toByteArray()));
		assertArrayEquals(first, stream.nextImage());
		assertArrayEquals(second, stream.nextImage());
		try {
			stream.nextImage();
			fail("no end of stream");
		} catch (IOException expected) {
		}
	}
}
