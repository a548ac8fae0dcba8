/*
 * Renders JPEG frames from an ImageStream onto a SurfaceView, with one MjpegViewThread per
 * playback. setSource stores the stream and startPlayback starts a thread, which copies that
 * stream when it is built. While the surface exists, the thread fetches at most maxFPS frames a
 * second, decodes each, places it by displayMode and can overlay a frames-per-second label at
 * ovlPos. Surface callbacks keep surfaceDone and the display size current, and surfaceDestroyed
 * stops playback. Threads are named by sourceId so each one interrupts others for the same source;
 * on exit a thread closes its stream and calls the VideoCallback's finish.
 */
package at.anext.xtouch.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import at.anext.xtouch.XLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 
 * A view which works together with the {@link MjpegViewThread} to render mjpeg streams
 *
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback
{
	// do not wait longer than that for the surface to be available again 
	public static final long MAX_SURFACE_DONE_AWAIT_DURATION = 20000; // ms
	
	/**
	 * These are bit masks read in the render loop: bit 1 means upper and bit 8 means left, so 9 is
	 * upper-left, 3 upper-right, 12 lower-left and 6 lower-right.
	 */
	public final static int POSITION_UPPER_LEFT = 9;
	public final static int POSITION_UPPER_RIGHT = 3;
	public final static int POSITION_LOWER_LEFT = 12;
	public final static int POSITION_LOWER_RIGHT = 6;

	/**
	 * destRect compares displayMode for equality with these values; any other value makes it
	 * return null.
	 */
	public final static int SIZE_STANDARD = 1;
	public final static int SIZE_BEST_FIT = 4;
	public final static int SIZE_FULLSCREEN = 8;

	private ImageStream stream = null;
	private int overlayBackgroundColor, overlayTextColor;
	private Paint overlayPaint;
	
	private boolean showFps = true;
	/**
	 * True between surfaceCreated and surfaceDestroyed; the render thread draws only while it is
	 * set.
	 */
	private boolean surfaceDone = false;
	
	private MjpegViewThread thread;
	
	private Context context;

	private int ovlPos;
	private int dispWidth;
	private int dispHeight;
	private int displayMode;
	private String url;
	private String sourceId;
	private boolean running = false;
	private VideoCallback callback;

	
	public boolean isSourceSet() 
	{
		return stream != null;
	}

	/**
	 * The previous thread is not stopped here; if it has the same sourceId, the new thread
	 * interrupts it from its loop.
	 */
	public void setSource(ImageStream newSource) 
	{
		stream = newSource;
		startPlayback();
	}
	
	public void registerCallback(VideoCallback c)
	{
		this.callback = c;
	}

	public MjpegView(Context context) 
	{
		super(context);
		this.context = context;
		init();
	}

	private void init() 
	{
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(12);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
		overlayBackgroundColor = Color.BLACK;
		ovlPos = MjpegView.POSITION_LOWER_RIGHT;
		displayMode = MjpegView.SIZE_STANDARD;
		// Before layout these are 0; the real size arrives through surfaceChanged and
		// setSurfaceSize.
		dispWidth = getWidth();
		dispHeight = getHeight();
	}

	public void startPlayback() 
	{ 
		running = true;
		
		// The thread's stream field is initialized from the view's stream during construction, so
		// the source must be set before this line.
		thread = new MjpegViewThread(getHolder());
		thread.start();
	}

	/**
	 * stopMe only sets a flag and interrupts; it does not wait. Clearing the field at once means
	 * the ending thread sees it is no longer current and leaves running alone.
	 */
	public void stopPlayback() 
	{ 
		running = false;

		// The render thread may null the field in its finally block, so it is read once into a
		// local before the check.
		MjpegViewThread t = thread;
		if (t != null)
			t.stopMe();

		thread = null;
		stream = null;
	}

	public boolean isPlaying() 
	{
		return running; 
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		// With no thread, the size is dropped and dispWidth and dispHeight keep their old values.
		if (thread != null)
			thread.setSurfaceSize(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		surfaceDone = false;
		stopPlayback();
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{ 
		surfaceDone = true; 
	}

	public void showFps(boolean b) 
	{
		showFps = b;
	}

	public void setOverlayPaint(Paint p) 
	{
		overlayPaint = p; 
	}

	public void setOverlayTextColor(int c) 
	{
		overlayTextColor = c; 
	}

	public void setOverlayBackgroundColor(int c) 
	{ 
		overlayBackgroundColor = c; 
	}

	public void setOverlayPosition(int p) 
	{
		ovlPos = p;
	}

	public void setDisplayMode(int s) 
	{
		displayMode = s; 
	}

	public void setUrl(String vidurl) 
	{ 
		url = vidurl;
	}
	
	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public class MjpegViewThread extends Thread 
	{
		private SurfaceHolder mSurfaceHolder;
		// The source this thread reads and closes; a later setSource gives the next thread its own.
		private ImageStream stream = MjpegView.this.stream;
		private int frameCounter = 0;
		private long start;
		private Bitmap ovl;
		private volatile boolean mRun = true;
		/**
		 * 4 frames a second means 250 ms between frames.
		 */
		private int maxFPS = 4;

		public MjpegViewThread(SurfaceHolder surfaceHolder) 
		{
			mSurfaceHolder = surfaceHolder;
		}

		public void stopMe() 
		{
			mRun = false;
			interrupt();
		}

		/**
		 * Example, display 800x480 and bitmap 320x240: SIZE_STANDARD centers it at
		 * 240,120,560,360. SIZE_BEST_FIT first tries 800x600; 600 exceeds 480, so it uses 640x480
		 * at 80,0,720,480.
		 */
		private Rect destRect(int bmw,int bmh) 
		{
			int tempx;
			int tempy;
			Rect rect = null;
			
			if (displayMode == MjpegView.SIZE_STANDARD)
			{
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			else if (displayMode == MjpegView.SIZE_BEST_FIT)
			{
				float bmasp = (float) bmw / (float) bmh;
				
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				
				if (bmh > dispHeight)
				{
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			else if (displayMode == MjpegView.SIZE_FULLSCREEN)
				return new Rect(0,0,dispWidth, dispHeight); 
			
			return rect;
		}

		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder)
			{
				dispWidth = width;
				dispHeight = height;
			}
		}

		private Bitmap makeFpsOverlay(Paint p, String text) 
		{
			Rect b = new Rect();
			p.getTextBounds(text, 0, text.length(), b);
			// One pixel of padding on each side; the text is drawn at x = 1 - b.left and
			// vertically centered from the font's ascent and descent.
			int bwidth = b.width()+2;
			int bheight = b.height()+2;
			Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			p.setColor(overlayBackgroundColor);
			c.drawRect(0, 0, bwidth, bheight, p);
			p.setColor(overlayTextColor);
			c.drawText(text, -b.left+1,(bheight/2-((p.ascent()+p.descent())/2))+1, p);
			return bm;
		}

		public void run()
		{
			XLog.info("Video thread started for " + url);
			
	         // give it a name that can be matched against
			Thread.currentThread().setName("VIDEO_THREAD:" + sourceId);
	         
			// Start of the current one-second fps window.
			start = System.currentTimeMillis();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Canvas c = null;
			Paint p = new Paint();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			// Starting at now makes the first frame wait one full interval, 250 ms.
			long lastFrameTs = System.currentTimeMillis(); 
			// The 20 s surface timeout counts from here or from the last pass that found the
			// surface.
			long lastSurfaceDoneTs = System.currentTimeMillis();
			
			while (mRun) 
			{
				// only draw on maximum maxFPS
				try
				{ Thread.sleep(25);	}
				catch (Exception e)
				{ Thread.currentThread().interrupt(); }
				
				// check if other threads of the same type exist and if, interrupt them
				for (Thread t : Thread.getAllStackTraces().keySet())
				{
					// A thread with a null sourceId is named with the suffix "null", which never
					// equals null, so it interrupts no one.
					if (t != Thread.currentThread() && t.getName().startsWith("VIDEO_THREAD:"))
					{
						String otherThreadSourceId = t.getName().substring("VIDEO_THREAD:".length());
						
						if (otherThreadSourceId.equals(sourceId))
						{
							// interrupt other thread
							Log.i("x.touch", "Interrupting other thread for source " + sourceId);
							// The interrupt cuts that thread's sleeps short, and its loop then
							// sees the flag and ends.
							t.interrupt();
						}
					}
				}
				
				// Example: lastFrameTs 10000 and maxFPS 4 give 10250.
				long nextFrameTS = lastFrameTs + (1000 / maxFPS);

				if (nextFrameTS <= System.currentTimeMillis())
				{
					if (surfaceDone)
					{
						lastSurfaceDoneTs = System.currentTimeMillis();
						
						// if screen is off, also stop the video thread since no one is seeing it
						if (!pm.isScreenOn())
						{
							mRun = false;
							break;
						}
						
						try 
						{
							c = mSurfaceHolder.lockCanvas();
							// The lock is held across the fetch and the drawing, so setSurfaceSize
							// waits for the whole frame.
							synchronized (mSurfaceHolder) 
							{
								try 
								{
									// For IntervalImageStream this is a full HTTP request, so
									// request time also limits the frame rate.
									final byte[] data = stream.nextImage();
									
									// If the bytes cannot be decoded, bm is null and the next line
									// throws, which the catch below turns into the end of
									// playback.
									Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
									// Set after the image arrives, so the 250 ms interval counts
									// from receipt.
									lastFrameTs = System.currentTimeMillis();
									Rect destRect = destRect(bm.getWidth(),bm.getHeight());
									// Clears the areas outside destRect so letterbox bars do not
									// show old frames.
									c.drawColor(Color.BLACK);
									
									c.drawBitmap(bm, null, destRect, p);
									
									if (showFps) 
									{
										p.setXfermode(mode);
										
										if (ovl != null)
										{
											int height;
											
											if ((ovlPos & 1) == 1)
												height = destRect.top;
											else
												height = destRect.bottom - ovl.getHeight();
											
											int left;
											
											if ((ovlPos & 8) == 8)
											    left = destRect.left;
											else
												left = destRect.right - ovl.getWidth();
											
											// ovl holds the previous second's label, so nothing is
											// drawn during the first second.
											c.drawBitmap(ovl, left, height, null);
										}
										
										p.setXfermode(null);
										frameCounter++;
										
										// Once a second the count becomes the label; for example,
										// 4 frames gives "4fps", and counting starts over.
										if ((System.currentTimeMillis() - start) >= 1000) 
										{
											String fps = frameCounter +"fps";
											frameCounter = 0;
											start = System.currentTimeMillis();
											ovl = makeFpsOverlay(overlayPaint, fps);
										}
									}
								} 
								catch (Exception e)
								{
									// Any failure in fetch, decode or draw ends the loop, closes
									// the stream, stops playback and asks the owner through reset
									// to set up the video again.
									mRun = false;
									Log.e("x.touch", "err occured",e);
									
									try 
									{
										closeStream();
										stopPlayback();
										XLog.warn("video stream closed",e);
										callback.reset();	
									} 
									catch (Exception ee)
									{														
										XLog.error("Try Close",ee);
									}								
								}
							}
						} 
						finally 
						{ 
							// The canvas is posted even after a failure so the surface is not left
							// locked.
							if (c != null) mSurfaceHolder.unlockCanvasAndPost(c); 							
						}
					}
					else
					{
						XLog.info("Skipping video rendering because surface not done (yet?)");
						
						try
						{ Thread.sleep(50); }
						catch (Exception e)
						{ Thread.currentThread().interrupt(); }
						
						// The surface is checked every pass, about every 75 ms with both sleeps,
						// and the thread gives up 20000 ms after it was last seen.
						if (lastSurfaceDoneTs + MAX_SURFACE_DONE_AWAIT_DURATION < System.currentTimeMillis())
						{
							XLog.info("Turning off video because surface not done after " + MAX_SURFACE_DONE_AWAIT_DURATION + "ms");
							mRun = false;
						}
					}
				}
				else
				{
					// do not read from the stream because it would be polling
					// just let the thread sleep
					
					try
					{
						// This is the thread's own copy, null when playback started without a
						// source or after closeStream.
						if (stream == null)
						{
							mRun = false;
							break;
						}
						else if (Thread.currentThread().isInterrupted())
						{
							mRun = false;
							break;
						}
						// A real stream reads and drops a frame, keeping pace with a source that
						// delivers continuously; an interval stream just waits.
						if (stream.isRealStream())
						{
							stream.nextImage();
						}
						else
						{
							// Example: nextFrameTS 10250 and now 10100 give a 150 ms sleep.
							long diff = nextFrameTS - System.currentTimeMillis();
							
							if (diff > 0)
							{
								try
								{ Thread.sleep(diff); }
								catch (Exception e)
								{ Thread.currentThread().interrupt(); }
							}
						}
					}
					catch (IOException e) 
					{
						XLog.warn("IO-Exception", e);
						mRun = false;
						break;
					}
					
					// the interrupt check below only applies after a rendering attempt
					continue;
				}
				
				// The sleep catches restore the interrupt flag, so an interrupt from stopMe or
				// another thread for the same source ends the loop here.
				if (Thread.currentThread().isInterrupted())
					mRun = false;
					
			}
			
			// If callback is null, the exception is caught and logged below.
			try 
			{								
				closeStream();
				callback.finish();
				
				XLog.info("video stream closed " + mRun);
				
			} 		
			catch (Exception e)
			{
				XLog.warn("ex while closing thread ", e);
			}	
			finally
			{
				// Only the view's current thread clears the field and the running flag; a newer one keeps both.
				if (thread == this)
				{
					// Resets only when this thread is still the view's current one.
					thread = null;
					running = false;
				}
			}
			
			System.gc();
		} // end of run()

		/**
		 * Errors from close are ignored; the thread's own reference is always cleared, so a second
		 * call does nothing.
		 */
		private void closeStream() 
		{
			if (stream != null)
			{
				try
				{ stream.close(); }
				catch (Exception e)
				{}
					
				// the view keeps a newer source that setSource has put in meanwhile
				if (MjpegView.this.stream == stream)
					MjpegView.this.stream = null;
				stream = null;				
			}			
		}
	}
}
