package at.anext.xtouch.handlers;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXStatus;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.activities.SimpleTabPageActivity;
import at.anext.xtouch.widgets.ImageStream;
import at.anext.xtouch.widgets.MjpegImageStream;
import at.anext.xtouch.widgets.MjpegView;
import at.anext.xtouch.widgets.VideoCallback;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Plays a camera stream into the layout's surface frame. Every setActive call increments runId,
 * and background work compares its own id with it to know when it is stale.
 */
public class CameraHandler extends AbstractHandler implements VideoCallback {	
	
	private MjpegView mv;
	private AtomicInteger runId = new AtomicInteger(1);
	private String url;
	private boolean currentlyActive;
	private StreamReader reader;
	private View mView;
	
	public CameraHandler() {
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
		if(isActive || currentlyActive || mv!=null||reader!=null)
		{
			
			Log.i("x.touch", "CameraHandler Uid: " + url + " setActive: " + isActive + " currentlyActive="
					+ currentlyActive + " mv=" + mv + " reader=" + reader + "  -- HashCode=" + hashCode());
			// Playback and any pending reader are torn down on every call, also when activating,
			// so a start always begins from a clean state.
			currentlyActive=isActive;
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
			
			// Always increase the run id so old reads and callbacks
			// may be no longer executed
			runId.incrementAndGet();
			// And run the video if we should.
			if(isActive)
			{
				// runVideo snapshots the id that was just incremented; readers still holding an
				// older id skip showing their stream and stop retrying.
				XLog.info("Starting! RunID="+runId.get());
				runVideo();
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
		// While active, every update restarts the video through setActive, which stops the old
		// stream first, so a url delivered by "ipchanged" takes effect. Without that status the
		// previous url is kept.
		if(currentlyActive)
		{
			setActive(true);
		}
	}
	
	private void runVideo()
	{
		// If setActive increments runId before the runnable executes, the runnable sees the
		// mismatch and returns.
		final int runIdint=runId.get();

		XLog.info("runVideo called for runId=" + runIdint);
		
		Runnable run=new Runnable() {
			
			@Override
			public void run() {
				// If in between a new run task was scheduled -> return
				if(runIdint!=runId.get())
				{
					XLog.info("Skipping start because runid does not match");
					return;
				}
				// A null or empty url starts nothing; only a later updateUI or setActive tries
				// again.
				if(url==null||url.length()<=0){
					XLog.info("Skipping run because url is null empty. URL=" + url);
					return;
				}
				try {
					if(url.length()>0){
						reader = new StreamReader();
						reader.execute(url,""+runIdint);
					}	
				} catch (Exception exc) {
					XLog.warn(exc);
				}	
			}
		};
		// Post to the UI thread when called from another thread,
		// otherwise run directly
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			// AsyncTask must be created and executed on the UI thread, so calls from the update
			// thread or from a reader's retry are posted there.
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
		this.mView=view;
	}
	
	
	
	
	
	/**
	 * params[0] is the stream url, params[1] is the run id as a decimal string.
	 */
	private class StreamReader extends AsyncTask<String,Void,ImageStream> {
		
		
		public StreamReader() {
			
		}
		
		@Override
		protected ImageStream doInBackground(String... params) {
			
			System.out.println("Creating stream - params[0]="+params[0]+ " url="+url+" runid=" + params[1]);
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
	        
	        HttpParams http_params = new BasicHttpParams();
	        // 3000 ms for connect and for reads, so a camera that does not answer lands in the
	        // retry branch within about 3 s.
	        HttpConnectionParams.setConnectionTimeout(http_params, 3000);
	        HttpConnectionParams.setSoTimeout(http_params,3000);
	        httpclient.setParams(http_params);
	        
	        ImageStream is=null;
	        
	        try {

	            HttpGet request = new HttpGet(URI.create(params[0]));

	            HttpResponse response = httpclient.execute(request);
	           
	            // Checked after the blocking execute, because setActive may have run meanwhile; a
	            // stale response is not turned into a stream.
	            if(Integer.parseInt(params[1]) == runId.get())	{
	            	is = new MjpegImageStream(response.getEntity().getContent());
	            }
	            else
	            {
	            	XLog.warn("Current run id ("+params[1]+") does not match Handler-Runid: "+runId.get()+" - skipping");
	            	// setActive has started the current run's reader; this one only closes its
	            	// connection.
	            	httpclient.getConnectionManager().shutdown();
	            }
				  
	        } catch (Exception e) {
	        	XLog.warn(e);
	            // Retries only while the run id is unchanged, so a deactivated or restarted
	            // handler stops this loop.
	            try {
                    // Wait one second before retrying
	            	Thread.sleep(1000);
				} catch (Exception exc) {
				}
	            if(Integer.parseInt(params[1]) == runId.get())	{
	            	XLog.info("Restarting because of connection error");
					runVideo();
				}
	            
	        }
			return is;
			
		}
		@Override
		protected void onPostExecute(ImageStream result) {
			// A null result (stale run or failed connect) leaves the view untouched.
			if(result!=null){
				FrameLayout frame = (FrameLayout)mView.findViewById(R.id.surfaceFrame);
				// The stopped views of earlier runs are removed first.
				frame.removeAllViews();
				mv = new MjpegView(mView.getContext());
				mv.setSource(result);
				mv.setSourceId(uid);
				mv.registerCallback(CameraHandler.this);
				frame.addView(mv);
				mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
				mv.showFps(true);
				mView.invalidate();
				frame.invalidate();
				mv.invalidate();
				
			}
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void finish() {
		// While active, finish restarts the stream with a fresh run id; otherwise it only tears
		// down.
		if(currentlyActive){
			this.setActive(false);
			this.setActive(true);
		}
		else
		{
			this.setActive(false);
		}
	}
}
