/*
 * Fetches one image per call by executing the same stored GET request with the given client and
 * returning the whole response body as bytes. Because isRealStream is false, MjpegView's thread
 * sleeps between frames instead of reading ahead. close is empty.
 */
package at.anext.xtouch.widgets;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A non real-time image stream, which gives feedback in intervals. 
 *
 */
public class IntervalImageStream implements ImageStream
{
	private DefaultHttpClient cl;
	private HttpGet get;
	
	public IntervalImageStream(DefaultHttpClient cl, HttpGet get)
	{
		this.cl = cl;
		this.get = get;
	}
	
	@Override
	public boolean isRealStream()
	{
		return false;
	}

	@Override
	public byte[] nextImage() throws IOException
	{
		HttpResponse res = cl.execute(get);
        return EntityUtils.toByteArray(res.getEntity());
	}

	@Override
	public void close() throws IOException
	{}
}
