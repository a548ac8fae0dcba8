package at.anext.xtouch.handlers;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import at.anext.nxi.NXCache;
import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import at.anext.xtouch.activities.SimpleTabPageActivity;
import at.anext.xtouch.widgets.ImageStream;
import at.anext.xtouch.widgets.MjpegView;
import at.anext.xtouch.widgets.VideoCallback;

/** Job 36: the camera tile shows the frames of the controller's MJPEG stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CameraTest.Surface.class, CameraTest.Video.class })
public class CameraTest {

	/**
	 * The window system's surface, which Robolectric does not make: a canvas over a bitmap. The page's
	 * other SurfaceView (the media tile's VideoView) takes it too, as shadows of one class must share a type.
	 */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(bitmap);
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Implements(VideoView.class)
	public static class Video extends Surface {
	}

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	@Test
	public void cameraShowsStreamFrames() {
		SimpleTabPageActivity page = panel.loginToPage();
		View tab = page.tabHost.getTabWidget().getChildTabViewAt(3); // Media
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		tab.performClick();
		FrameLayout frame = Panel.await(() -> panel.tile("camera1")).findViewById(R.id.surfaceFrame);
		// the tile opens the stream 1.5 s after its page became active
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MjpegView video = Panel.await(() -> frame.getChildCount() > 0 ? (MjpegView) frame.getChildAt(0) : null);
		assertTrue(video.isPlaying());
		assertTrue(panel.controller.requests().contains("/files/cam.mjpg"));

		// the surface appears: frames are decoded and drawn on it (the stand-in's frames are grey)
		video.surfaceCreated(video.getHolder());
		video.surfaceChanged(video.getHolder(), 0, 64, 48);
		Bitmap surface = ((Surface) Shadow.extract(video)).bitmap;
		// each frame is drawn over a black fill, so wait for a grey pixel rather than the first one drawn
		Panel.await(() -> {
			int pixel = surface.getPixel(32, 24);
			return Color.red(pixel) > 0x20 && Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8 ? pixel : null;
		});
	}

	/** A stream whose reads wait until the reading thread is interrupted. */
	static class Source implements ImageStream {
		final CountDownLatch reading = new CountDownLatch(1);
		volatile boolean closed;

		public boolean isRealStream() {
			return true;
		}

		public byte[] nextImage() throws IOException {
			reading.countDown();
			try {
				new CountDownLatch(1).await();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			return null;
		}

		public void close() {
			closed = true;
		}
	}

	/** A second source on the same view: the first thread ends on its own stream and leaves the new thread in place. */
	@Test
	public void secondSourceKeepsPlayingAndStops() throws Exception {
		MjpegView video = new MjpegView(RuntimeEnvironment.getApplication());
		BlockingQueue<Thread> ended = new LinkedBlockingQueue<>();
		video.registerCallback(new VideoCallback() {
			public void finish() {
				ended.add(Thread.currentThread());
			}

			public void reset() {
			}
		});
		video.setSourceId("cam");
		Source first = new Source(), second = new Source();
		video.setSource(first);
		assertTrue(first.reading.await(10, TimeUnit.SECONDS));

		// the new thread interrupts the old one, which is reading the first source
		video.setSource(second);
		Thread old = ended.poll(10, TimeUnit.SECONDS);
		assertNotNull(old);
		old.join(10000);
		assertTrue(first.closed);
		assertFalse(second.closed);
		assertTrue(video.isPlaying());

		video.stopPlayback();
		assertNotNull(ended.poll(10, TimeUnit.SECONDS));
		assertTrue(second.closed);
	}

	@Test
	public void cameraStopsRetryingWhenItsPageIsLeft() throws Exception {
		// a camera that drops every connection; it counts the tries
		ServerSocket camera = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AtomicInteger tries = new AtomicInteger();
		Thread t = new Thread(() -> {
			try {
				while (true) {
					camera.accept().close();
					tries.incrementAndGet();
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		panel.loginToPage();
		panel.controller.setStatus("camera1", "ipchanged", "value", "http://127.0.0.1:" + camera.getLocalPort() + "/cam");
		Panel.await(() -> NXCache.get().getObject("camera1").getStatus("ipchanged").stringValue().endsWith("/cam") ? true : null);
		panel.tapTab("p_media");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Panel.await(() -> tries.get() >= 2 ? true : null); // it retries every second
		panel.tapTab("p_living");
		int left = tries.get();
		for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		camera.close();
		assertTrue(tries.get() <= left + 1); // at most a try under way when the page was left
	}
}
