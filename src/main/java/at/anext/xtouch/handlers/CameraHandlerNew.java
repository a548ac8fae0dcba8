/*
 * Shows a camera picture for one object, fetched over HTTP. updateUI takes the url from the
 * "ipchanged" status, makes a relative path absolute with the NXI host and port, then restarts
 * through setActive. setActive tears down the current view, reader and pending StartJob, raises
 * runId and, when active with a url, schedules a StartJob that fires after 1.5 seconds. StartJob
 * calls runVideo, which starts a StreamReader on the UI thread. The reader picks an interval
 * stream or an MJPEG stream from the response and puts a new MjpegView into the frame. runId and
 * the startJob identity check keep stale timers, readers and retries from starting a second
 * stream.
 */
package at.anext.xtouch.handlers;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import at.anext.nxi.NXConfig;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.activities.SimpleTabPageActivity;
import at.anext.xtouch.widgets.ImageStream;
import at.anext.xtouch.widgets.IntervalImageStream;
import at.anext.xtouch.widgets.MjpegImageStream;
import at.anext.xtouch.widgets.MjpegView;
import at.anext.xtouch.widgets.VideoCallback;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CameraHandlerNew extends AbstractHandler implements VideoCallback {	
	
	private MjpegView mv;
	/**
	 * Bumped on every setActive that passes its guard; readers carry the value they were started
	 * with and retry only while it still matches.
	 */
	private AtomicInteger runId = new AtomicInteger(1);
	private String url;
	private StreamReader reader;
	private StartJob startJob;	
	private View mView;
	/**
	 * Views this handler has added to the surface frame, so they can be removed later without
	 * touching the frame's other children.
	 */
	private List<View> registeredViews = new LinkedList<View>();
	
	public CameraHandlerNew() {
		width=570;
		height=460;
	}
	
	@Override
	public void prepare(SimpleTabPageActivity activity, String uid) {
		super.prepare(activity, uid);
		if(uid==null){
			throw new IllegalArgumentException("Uid for camerahandler must not be null");
		}		
	}
	
	@Override
	public synchronized void setActive(boolean isActive)
	{
		// If nothing happened so far and we are not
		// active and nothing is initiated - why should
		// we do anything?
		if(isActive || super.isActive())
		{
			// The new state is stored first, so reset and later guards see it even when no start
			// gets scheduled.
			super.setActive(isActive);
			Log.i("x.touch", "CameraHandlerNew HashCode=" + hashCode() + 
					" Uid: " + url + " setActive: " + isActive + " currentlyActive="
					+ super.isActive() );
			if(mv!=null)
			{
				mv.stopPlayback();
				mv=null;
			}
			if(reader!=null)
			{
				reader.cancel(true);
				reader=null;				
			}
			// A new run id stops the retries of readers started before
			runId.incrementAndGet();
			// Cancelling the pending timer keeps an earlier, not yet fired start from running
			// alongside the new one.
			if(startJob!=null)
			{
				startJob.cancel();
				startJob=null;				
			}
			// And run the video if we should after 1,5sec
			if(isActive&&url!=null&&url.length()>0)
			{				
				// Interval and total are both 1500 ms, so the timer acts as a single delay whose
				// only effect is onFinish.
				startJob=new StartJob(1500,1500);
				XLog.info("Scheduling startjob: " + startJob.hashCode() );
				startJob.start();
			}
			
		}
	}
	
	@Override
	public void updateUI(NXObject obj, View view) {
		NXStatus status = obj.getStatus("ipchanged");
		if(status != null)
		{			
			url=status.stringValue();
		}
		if(url!=null&&url.startsWith("/")) //relative URL
		{
			NXConfig cfg = NXI.get().getConfig();
			url="http://" + cfg.getHost() + ":" + cfg.getPort()+url;			
		}
		// Inactive handlers skip the first call, so every update leaves the handler active and
		// schedules a start when a url is known.
		setActive(false);
		setActive(true);
	}
	
	private void runVideo()
	{
		// The id is captured now so that the posted runnable can see whether a setActive happened
		// between scheduling and running.
		final int runIdint=runId.get();
		XLog.info("runVideo called for runId=" + runIdint);
		
		Runnable run=new Runnable() {
			
			@Override
			public void run() {
				// If in between a new run task was scheduled -> return
				if(runIdint!=runId.get())
				{
					XLog.info("Skipping run because url is null empty. URL=" + url);
					return;
				}
				// The reader is created and executed on the UI thread and stored so that the next
				// setActive can cancel it.
				reader = new StreamReader();
				try {
					reader.execute(url,""+runIdint);
				} catch (Exception exc) {
					XLog.warn(exc);
				}	
			}
		};
		// Post to the UI thread when called from another thread,
		// otherwise run directly
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			// AsyncTask must be executed on the UI thread, so calls from the update thread or from
			// a reader's retry are posted there.
			activity.runOnUiThread(run);
		}
		else
		{	
			run.run();
		}
	}
	
	@Override
	public ID getTypeID() {
		return ID.Camera;
	}
	
	@Override
	public int getLayoutID() {
		return R.layout.camera;
	}

	@Override
	public void setupUI(NXObjDef def, View view) {
		Log.i("x.touch", "CamHandlerNew-setupUI - view=" + view );
		this.mView=view;		
	}

	@Override
	public void reset() {
		if(super.isActive())
		{
			// While active, the stream is restarted on the UI thread; setActive(true) tears down
			// the old view and reader first.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setActive(true);					
				}
			});
		}		
	}

	@Override
	public void finish() {
	}
	
	class StartJob extends CountDownTimer
	{

		public StartJob(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {		

		}

		@Override
		public void onFinish() {
			XLog.info("StartJob "+this.hashCode()+" onFinish()" );
			synchronized (CameraHandlerNew.this) {				
				// A replaced timer may already have its onFinish queued; only the job still held
				// in startJob may start the video.
				if(startJob==this)
				{				
					runVideo();
				}
				else
				{
					XLog.info("Cannot runVideo because startJob does not match");	
				}
			}
		}		
	};
	
	private class StreamReader extends AsyncTask<String,Void,ImageStream> {
				
		public StreamReader() {			
		}
		
		@Override
		protected ImageStream doInBackground(String... params) {
			
			XLog.info("Creating stream - params[0]="+params[0]+ " url="+url+" runid=" + params[1]);			
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);	        
	        HttpParams http_params = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(http_params, 3000);
	        HttpConnectionParams.setSoTimeout(http_params,3000);
	        httpclient.setParams(http_params);
	        
	        ImageStream is=null;
	        
	        try {
				HttpGet request = new HttpGet(URI.create(params[0]));
				HttpResponse response = httpclient.execute(request);
				
				// An "Interval" header selects the interval stream, which takes the client and
				// request; the first response body is consumed and discarded, not read as frames.
				Header intHeader = response.getLastHeader("Interval");
				if(intHeader!=null)
				{
					response.getEntity().consumeContent();
					is=new IntervalImageStream(httpclient, request);
				}
				else
				{
					is = new MjpegImageStream(response.getEntity().getContent());
				}				  
	        } catch (Exception e) {
	        	XLog.warn(e);
	            try {
                    // Wait one second before retrying
	            	Thread.sleep(1000);	            	
				} catch (Exception exc) {
				}
	            // A retry runs only if no setActive happened during the one-second wait; runVideo
	            // then posts the new reader to the UI thread.
	            if(Integer.parseInt(params[1]) == runId.get())	{
	            	XLog.info("Restarting because of connection error");
					runVideo();
				}	            
	        }
			// On failure this is null, and onPostExecute then leaves the frame unchanged.
			return is;
			
		}
		@Override
		protected void onPostExecute(ImageStream result) {
			XLog.info("CamHdlrNew - StreamReader - onPostExecute. Result=" + result );
			if(result!=null){
				FrameLayout frame = (FrameLayout)mView.findViewById(R.id.surfaceFrame);
				// Views from earlier runs are removed, so after this step the frame holds only the
				// new view from this handler.
				for (View v : registeredViews) {
					frame.removeView(v);
				}
				registeredViews.clear();
				mv = new MjpegView(mView.getContext());
				mv.setUrl(url);
				mv.setSource(result);
				mv.setSourceId(uid);
				mv.registerCallback(CameraHandlerNew.this);
				frame.addView(mv);
				registeredViews.add(mv);
				mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
				mv.showFps(true);
				mView.invalidate();
				frame.invalidate();
				mv.invalidate();				
			}
		}
	}	
}
